package com.qualara.util.file;

import java.io.File;

/**
 * Renames files in a directory to the first free name made by adding a suffix.
 */
public class FileRenamer
{
    /**
     * @param   inDirectory     Directory of the files to rename.
     * @param   inSuffix        Suffix added to a file name, followed by 1, 2, ... when taken.
     */
    public FileRenamer(File inDirectory, String inSuffix)
    {
        fDirectory = inDirectory;
        fSuffix = inSuffix;
    }

    /**
     * @param   inFileName  Name of the file to rename.
     * @return  The new name, or <code>null</code> if the file cannot be renamed.
     */
    public String rename(String inFileName)
    {
        String newName = inFileName + fSuffix;
        for (int i = 1; new File(fDirectory, newName).exists(); i++)
            newName = inFileName + fSuffix + i;

        return new File(fDirectory, inFileName).renameTo(new File(fDirectory, newName)) ? newName : null;
    }

    /** Directory of the files to rename. */
    private File fDirectory;
    /** Suffix added to a file name. */
    private String fSuffix;
}
