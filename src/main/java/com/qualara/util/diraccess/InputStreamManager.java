package com.qualara.util.diraccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the files and sub-directories of a directory on disk, by name.
 */
public class InputStreamManager
{
    /**
     * @param   inDirectory     Directory whose files are given.
     */
    public InputStreamManager(File inDirectory)
    {
        fDirectory = inDirectory;
    }

    /**
     * @return  Names of the files in the directory.
     */
    public List listFiles()
    {
        return list(false);
    }

    /**
     * @return  Names of the sub-directories in the directory.
     */
    public List listDirs()
    {
        return list(true);
    }

    private List list(boolean inDirectories)
    {
        List names = new ArrayList();
        File[] files = fDirectory.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if (inDirectories ? files[i].isDirectory() : files[i].isFile())
                names.add(files[i].getName());
        }
        return names;
    }

    /**
     * @param   inName  Name of a file in the directory.
     * @return  Stream reading that file.
     */
    public InputStream getInputStream(String inName) throws StreamManagerException
    {
        try
        {
            return new FileInputStream(new File(fDirectory, inName));
        }
        catch (Exception e)
        {
            throw new StreamManagerException("Cannot read " + inName, e);
        }
    }

    /**
     * @param   inName  Name of a sub-directory.
     * @return  Manager of that sub-directory.
     */
    public InputStreamManager getDirectory(String inName) throws StreamManagerException
    {
        File directory = new File(fDirectory, inName);
        if (! directory.isDirectory())
            throw new StreamManagerException(directory + " is not a directory", null);

        return new InputStreamManager(directory);
    }

    /** Directory whose files are given. */
    private File fDirectory;
}
