package com.qualara.setup.component.installable.xml;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * XML record of an installed file or directory, with the files and directories it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstallableFileStream
{
    public String getName()
    {
        return fName;
    }

    public void setName(String inName)
    {
        fName = inName;
    }

    public boolean getIsDirectory()
    {
        return fIsDirectory;
    }

    public void setIsDirectory(boolean inIsDirectory)
    {
        fIsDirectory = inIsDirectory;
    }

    public void addInstallableFileStream(InstallableFileStream inInstallableFileStream)
    {
        fInstallableFileStreams.add(inInstallableFileStream);
    }

    public InstallableFileStream getInstallableFileStream(int inIndex)
    {
        return (InstallableFileStream) fInstallableFileStreams.get(inIndex);
    }

    public int getInstallableFileStreamCount()
    {
        return fInstallableFileStreams.size();
    }

    /** File or directory name. */
    @XmlAttribute(name = "name")
    private String fName;
    /** <code>true</code>, if a directory. */
    @XmlAttribute(name = "isDirectory")
    private boolean fIsDirectory;
    /** Files and directories held by this directory. */
    @XmlElement(name = "installableFileStream", type = InstallableFileStream.class)
    private List fInstallableFileStreams = new ArrayList();
}
