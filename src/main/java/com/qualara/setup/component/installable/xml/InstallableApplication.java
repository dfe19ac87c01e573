package com.qualara.setup.component.installable.xml;

import java.io.Reader;
import java.io.Writer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * XML record of an installed component: its guid and the tree of its installed files.
 */
@XmlRootElement(name = "installableApplication")
@XmlAccessorType(XmlAccessType.FIELD)
public class InstallableApplication
{
    public String getGuid()
    {
        return fGuid;
    }

    public void setGuid(String inGuid)
    {
        fGuid = inGuid;
    }

    public InstallableFileStream getInstallableFileStream()
    {
        return fInstallableFileStream;
    }

    public void setInstallableFileStream(InstallableFileStream inInstallableFileStream)
    {
        fInstallableFileStream = inInstallableFileStream;
    }

    /**
     * Writes this record as XML.
     *
     * @param   inWriter    Writer receiving the XML.
     */
    public void marshal(Writer inWriter) throws JAXBException
    {
        Marshaller marshaller = JAXBContext.newInstance(InstallableApplication.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(this, inWriter);
    }

    /**
     * Reads a record written by <code>marshal</code>.
     *
     * @param   inReader    Reader of the XML.
     * @return  The record.
     */
    public static InstallableApplication unmarshal(Reader inReader) throws JAXBException
    {
        return (InstallableApplication) JAXBContext.newInstance(InstallableApplication.class).createUnmarshaller().unmarshal(inReader);
    }

    /** Guid of the component. */
    @XmlAttribute(name = "guid")
    private String fGuid;
    /** Root directory of the installed files. */
    @XmlElement(name = "installableFileStream")
    private InstallableFileStream fInstallableFileStream;
}
