package com.qualara.setup.component.services;

import java.io.InputStream;

/**
 * Writes one installed file; set on a <code>FileInstaller</code> to replace its default writer.
 */
public interface FileInstallerStrategy
{
    /**
     * @param   inPath          Absolute path of the file to be written.
     * @param   inInputStream   Content of the file.
     */
    void installFile(String inPath, InputStream inInputStream) throws Exception;
}
