package com.qualara.setup.component.services;

import com.qualara.setup.component.installable.xml.InstallableApplication;
import com.qualara.setup.component.installable.xml.InstallableFileStream;
import com.qualara.util.diraccess.InputStreamManager;
import com.qualara.util.diraccess.StreamManagerException;
import com.qualara.util.file.FileRenamer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Installs and uninstalls a file stream into the directory given to the constructor.
 * The file stream comes from an input stream
 * managed by a <code>com.qualara.util.diraccess.InputStreamManager</code> object.
 */
public class FileInstaller
{
    /**
     * Creates a new instance of the FileInstaller class.
     *
     * @param   inToDirectory   Install component files in this directory.
     *                          If the directory does not exist, <code>FileInstaller</code> will create it.

     * @throws  IllegalArgumentException    if the <code>inToDirectory</code> parameter is null.
     */
    public FileInstaller(File inToDirectory)
    {
        if (inToDirectory == null)
            throw new IllegalArgumentException("Directory is null");

        inToDirectory.mkdirs();
        fRootDirectory = inToDirectory.getAbsolutePath();

        fComponentsDirectoryPath = fRootDirectory + File.separator + COMPONENTS;

        fComponentFileNamePattern = "'" + (fComponentsDirectoryPath + File.separator).replaceAll("'", "''") + "'{0}.xml";
    }

    /**
     * @param   keepExistingFiles   When <code>true</code>, will not replace an existing file.
     */
    public void setKeepExistingFiles(boolean keepExistingFiles)
    {
        fKeepExistingFiles = keepExistingFiles;
    }

    /**
     * @param   renameExistingFiles   When <code>true</code>, will rename an existing file.
     */
    public void setRenameExistingFiles(boolean renameExistingFiles)
    {
        fRenameExistingFiles = renameExistingFiles;
    }

    /**
     * Installs the input stream into the directory specified by the constructor.
     * If the returning flag is <code>true</code>, the overall process was successful.
     * If the returning flag is <code>false</code>, one or more files cannot be installed.
     *
     * @param inInputStreamManager  Input stream manager that holds files to be written.
     * @param inGuid    Component directory name.
     * @return  <code>true</code>, if the overall process was successful.
     */
    public boolean install(InputStreamManager inInputStreamManager, String inGuid)
    {
        boolean success = true;

        try
        {
            if (fLogger.isDebugEnabled())
                fLogger.debug("Started file stream installation process for " + inGuid + ".");

            ensureDirectory(fComponentsDirectoryPath);

            if (! fKeepExistingFiles) // problem: your component might be erased
            {
                fLogger.debug("Installing without uninstalling existing files");
                // Uninstall existing component.
                uninstall(inGuid);
            }
            
            // Installable application.
            InstallableApplication installableApplication = new InstallableApplication();
            installableApplication.setGuid(inGuid);

            // Installable file stream.
            InstallableFileStream installableFileStream = new InstallableFileStream();
            installableFileStream.setName(fRootDirectory);
            installableFileStream.setIsDirectory(true);
            installableApplication.setInstallableFileStream(installableFileStream);
            traverseHierarchy(installableFileStream, inInputStreamManager);
            saveApplicationFile(installableApplication);

            // Start the file stream installation process.
            Stack pathStack = new Stack();
            pathStack.push(fRootDirectory);
            installFileStreams(pathStack, installableFileStream, inInputStreamManager);
        }
        catch(Exception e)
        {
            success = false;
        }

        return success;
    }

    /**
     * Saves <code>XML</code> representaion of <code>InstallableFileStream</code>
     * in application <code>.xml</code> file in the <code>__components</code> sub-directory
     * under root directory specified by the constructor.
     *
     * @param inInstallableApplication  XML representation of the installed file stream.
     */
    private void saveApplicationFile(InstallableApplication inInstallableApplication)
    {
        try
        {
            // Advance the file output stream for writing.
            String applicationFileName = getAplicationFileName(inInstallableApplication.getGuid());
            FileOutputStream fileOutputStream = new FileOutputStream(applicationFileName);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF8");
            try
            {
                inInstallableApplication.marshal(outputStreamWriter);
            }
            finally
            {
                // Finish writing.
                outputStreamWriter.close();
            }
        }
        catch (Exception e)
        {
            if (fLogger.isEnabledFor(Priority.FATAL))
                fLogger.fatal(e.getMessage(), e);
            
            throw new IllegalStateException();
        }
    }

    /**
     * Creates a component <code>.xml</code> file name based on its <code>Guid</code>.
     *
     * @param inGuid    Name of the component directory.
     * @return  Component <code>.xml</code> file name, which is the same as its <code>Guid</code>.
     */
    private String getAplicationFileName(String inGuid)
    {
        return MessageFormat.format(fComponentFileNamePattern, inGuid);
    }

    /**
     * Constucts an absolute path file name.
     *
     * @param   inPathStack     Path stack used to build the path.
     * @param   inFileName      File name appended after the path stack.
     *
     * @return  Absolute path file name.
     */
    private String getFileStreamPath(Stack inPathStack, String inFileName)
    {
        StringBuffer stringBuffer = new StringBuffer();

        Iterator pathStackIter = inPathStack.iterator();

        while (pathStackIter.hasNext())
        {
            String directory = (String) pathStackIter.next();
            stringBuffer.append(directory);
            stringBuffer.append(File.separator);
        }
        stringBuffer.append(inFileName);

        return stringBuffer.toString();
    }

    /**
     * Installs all files and directories pointed by <code>inInstallableFileStream</code>.
     *
     * @param   inPathStack                 Path stack.
     * @param   inInstallableFileStream     Installable file stream.
     * @param   inInputStreamManager        Input stream manager.
     */
    private void installFileStreams(
        Stack                   inPathStack,
        InstallableFileStream   inInstallableFileStream,
        InputStreamManager      inInputStreamManager)
    {
        // Go thru the list of files and directories.
        for (int streamIndex = 0; streamIndex < inInstallableFileStream.getInstallableFileStreamCount(); streamIndex++)
        {
            InstallableFileStream installableFileStream = inInstallableFileStream.getInstallableFileStream(streamIndex);
            String name = installableFileStream.getName();

            // If not directory, write file.
            if (! installableFileStream.getIsDirectory())
            {
                try
                {
                    // Get input stream to be written.
                    InputStream inputStream = inInputStreamManager.getInputStream(name);
                    writeFile(getFileStreamPath(inPathStack, name), inputStream);
                }
                catch (StreamManagerException e)
                {
                    if (fLogger.isEnabledFor(Priority.FATAL))
                        fLogger.fatal(e.getMessage(), e);
                    
                    throw new IllegalStateException();
                }
            }
            // Else, install sub-directory.
            else
            {
                // Create directory if not exists of ensure it's present.
                ensureDirectory(getFileStreamPath(inPathStack, name));

                // Recursively install sub-files and sub-directory.
                inPathStack.push(name);
                try
                {
                    installFileStreams(inPathStack, installableFileStream, inInputStreamManager.getDirectory(name));
                }
                catch (StreamManagerException e)
                {
                    if (fLogger.isEnabledFor(Priority.FATAL))
                        fLogger.fatal(e.getMessage(), e);
                    
                    throw new IllegalStateException();
                }

                inPathStack.pop();
            }
        }
    }

    /**
     * Writes stream into a file.
     * @param   inPath          Path of the file to be written.
     * @param   inInputStream   Input stream to be written.
     */
    private void writeFile(String inPath, InputStream inInputStream)
    {
        try
        {
            FileInstallerStrategy fileInstallerStrategy = getFileInstallerStrategy();
            fileInstallerStrategy.installFile(inPath, inInputStream);
        }
        catch (Exception e)
        {
            if (fLogger.isEnabledFor(Priority.FATAL))
                fLogger.fatal(e.getMessage(), e);

            throw new IllegalStateException();
        }       
    }

    /**
     * Creates directory if does not exist.
     *
     * @param   inDirectory     Directory name.
     *
     * @throws IllegalStateException    if cannot create the directory.
     */
    private void ensureDirectory(String inDirectory)
    {
        File file = new File(inDirectory);

        // If exists.
        if (file.exists())
        {
            if (fLogger.isDebugEnabled())
                fLogger.debug(inDirectory + " already exists.");

            // Check if the exists file is a directory.
            if (! file.isDirectory())
            {
                if (fLogger.isEnabledFor(Priority.FATAL))
                    fLogger.fatal(inDirectory + " exists but it is not a directory.");

                throw new IllegalStateException();
            }
        }
        // If no, create it.
        else
        {
            if (! file.mkdir())
            {
                if (fLogger.isEnabledFor(Priority.FATAL))
                    fLogger.fatal("Cannot create " + inDirectory);

                throw new IllegalStateException();
            }
            else if (fLogger.isDebugEnabled())
                fLogger.debug(inDirectory + " created.");
        }
    }

    /**
     * Builds an XML representation of the file stream's directory tree
     * into <code>inInstallableFileStream</code>, skipping the <code>__components</code> directory.
     *
     * @param   inInstallableFileStream     Installable file stream that receives the tree.
     * @param   inInputStreamManager        Input stream manager.
     */
    private void traverseHierarchy(InstallableFileStream inInstallableFileStream, InputStreamManager inInputStreamManager)
    {
        // Add list of files.
        List files = inInputStreamManager.listFiles();
        Iterator fileIter = files.iterator();
        while (fileIter.hasNext())
        {
            String name = (String) fileIter.next();
            InstallableFileStream installableFileStream = new InstallableFileStream();
            installableFileStream.setIsDirectory(false);
            installableFileStream.setName(name);
            inInstallableFileStream.addInstallableFileStream(installableFileStream);
        }

        // Add list of directories and traverse each.
        List directories = inInputStreamManager.listDirs();
        Iterator directoryIter = directories.iterator();
        while (directoryIter.hasNext())
        {
            String name = (String) directoryIter.next();
            InstallableFileStream installableFileStream = new InstallableFileStream();
            installableFileStream.setIsDirectory(true);
            installableFileStream.setName(name);

            if (name.equals(COMPONENTS))
            {
                continue;
            }

            inInstallableFileStream.addInstallableFileStream(installableFileStream);
            try
            {
                InputStreamManager inputStreamManager = inInputStreamManager.getDirectory(name);
                traverseHierarchy(installableFileStream, inputStreamManager);
            }
            catch (StreamManagerException e)
            {
                if (fLogger.isEnabledFor(Priority.FATAL))
                    fLogger.fatal(e.getMessage(), e);
                
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Uninstalls a succesfully installed component.
     *
     * @param   inGuid  Component name.
     */
    public void uninstall(String inGuid)
    {
        if (fLogger.isDebugEnabled())
            fLogger.debug("Started file stream un-installation process for " + inGuid + ".");

        String applicationFileName = getAplicationFileName(inGuid);
        File applicationFile = new File(applicationFileName);
        // Check if the application file exists.
        if (applicationFile.exists())
        {
            try
            {
                // Advance the file input stream to load file stream
                FileInputStream fileInputStream = new FileInputStream(applicationFile);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF8");
                InstallableApplication installableApplication;
                try
                {
                    // Read XML representaion of the installed file stream.
                    installableApplication = InstallableApplication.unmarshal(inputStreamReader);
                }
                finally
                {
                    inputStreamReader.close();
                }

                // Get root installable file stream.
                InstallableFileStream installableFileStream = installableApplication.getInstallableFileStream();
                // If it has failed to be unmarshalled, do not do anything.
                if (installableFileStream != null)
                {
                    // Start uninstalling the file stream starting from the root directory.
                    Stack pathStack = new Stack();
                    pathStack.push(fRootDirectory);
                    uninstallFileStreams(pathStack, installableFileStream);
                }

                // Delete the application file.
                deleteFile(applicationFileName);
            }
            catch (Exception e)
            {
                if (fLogger.isEnabledFor(Priority.FATAL))
                    fLogger.fatal(e.getMessage(), e);
                
                throw new IllegalStateException();
            }
        }
        else if (fLogger.isDebugEnabled())
            fLogger.debug(applicationFileName + " not found.");
    }

    /**
     * Uninstalls all files and directories pointed by <code>inInstallableFileStream</code>.
     *
     * @param   inPathStack                 Path stack to make the path for the file to be deleted.
     * @param   inInstallableFileStream     Installable file stream.
     */
    private void uninstallFileStreams(
        Stack                   inPathStack,
        InstallableFileStream   inInstallableFileStream)
    {
        // Go thru the list of files and directories.
        for (int fileIndex = 0; fileIndex < inInstallableFileStream.getInstallableFileStreamCount(); fileIndex++)
        {
            InstallableFileStream installableFileStream = inInstallableFileStream.getInstallableFileStream(fileIndex);
            String name = installableFileStream.getName();
            
            // If file, delete it.
            if (! installableFileStream.getIsDirectory())
                deleteFile(getFileStreamPath(inPathStack, name));
            // Else, recursively delete files and sub-directories.
            else
            {
                inPathStack.push(name);
                uninstallFileStreams(inPathStack, installableFileStream);
                inPathStack.pop();

                // Remove top directory.
                String directoryPath = getFileStreamPath(inPathStack, name);
                if (isDirectoryEmpty(directoryPath))
                {
                    if (! name.equals(fRootDirectory))
                        deleteFile(directoryPath);
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if directory exists and is empty (contains no files).
     *
     * @param   inDirectoryPath     Absolute path directory name.
     * @return  <code>true</code> if directory exists and is empty (contains no files).
     */
    private boolean isDirectoryEmpty(String inDirectoryPath)
    {
        boolean empty = false;
        File directory = new File(inDirectoryPath);

        if (directory.exists())
        {
            if (directory.isDirectory())
            {
                empty = (directory.list().length == 0);
            }
        }

        return empty;
    }

    /**
     * Deletes a file if exists.
     *
     * @param   inFilePath     Absolute path file name.
     */
    private void deleteFile(String inFilePath)
    {
        File file = new File(inFilePath);
        if (file.exists())
        {
            boolean fileDeleted = file.delete();
            if (fLogger.isDebugEnabled())
            {
                if (fileDeleted)
                    fLogger.debug(inFilePath + " deleted.");
                else
                    fLogger.debug("Cannot delete " + inFilePath + ".");
            }
        }
        else if (fLogger.isDebugEnabled())
            fLogger.debug(inFilePath + " not found.");
    }

    /**
     * Hook called after installation; does nothing.
     */
    public void postInstall()
    {
    }

    /**
     * @return the configured FileInstallerStrategy, or a default one writing streams to files
     */
    private FileInstallerStrategy getFileInstallerStrategy()
    {
        return fFileInstallerStrategy == null ? new FileInstallerStrategy()
        {
            /**
             * @see com.qualara.setup.component.services.FileInstallerStrategy#installFile(String, InputStream)
             */
            public void installFile(String inPath, InputStream inInputStream) throws Exception
            {
                if (fLogger.isDebugEnabled())
                    fLogger.debug("Writing stream for " + inPath + "...");
                
                File file = new File(inPath);
                if (file.exists() && fKeepExistingFiles)
                {
                    if (! fRenameExistingFiles)
                    {
                        fLogger.debug("Skip installing " + file);
                        return;
                    }
                    else
                    {
                        if (fRenameExistingFiles)
                        {
                            FileRenamer fileRenamer = new FileRenamer(file.getParentFile(), ".keep");
                            String renamed = fileRenamer.rename(file.getName());
                            if (renamed != null)
                                fLogger.debug("Renamed existing file " + file + " to " + renamed);
                        }
                    }
                }
                
                FileOutputStream fileOutputStream = new FileOutputStream(inPath);
                try
                {
                    byte buff[] = new byte[BUFFER_SIZE];
                    int bytesRead;

                    while ((bytesRead = inInputStream.read(buff, 0, buff.length)) != -1)
                        fileOutputStream.write(buff, 0, bytesRead);

                    fileOutputStream.flush();
                }
                finally
                {
                    fileOutputStream.close();
                }
            }
        }
        :
        fFileInstallerStrategy;
    }
    
    public void setFileInstallerStrategy(FileInstallerStrategy inFileInstallerStrategy)
    {
        fFileInstallerStrategy = inFileInstallerStrategy;
    }

    /** Logger for the component **/
    private Logger fLogger = Logger.getLogger(getClass().getName());
    
    /** Path to the directory where data files will be installed. */
    private String  fRootDirectory;
    /** Path to the __components directory where component xml will be installed. */
    private String  fComponentsDirectoryPath;
    /** Name of the directory where XML representation of installed application will be stored. */
    private static final String COMPONENTS = "__components";
    /** Path pattern used to build component file name for each component. */
    private String  fComponentFileNamePattern;
    /** <code>true</code>, if needs to keep an existing file. */
    private boolean fKeepExistingFiles = false;
    /** <code>true</code>, if needs to rename an existing file. */
    private boolean fRenameExistingFiles = false;
    /** Default buffer size for writing. */
    private static final int BUFFER_SIZE = 1024;
    /** Custom file installer strategy; the default one is used when <code>null</code>. */
    private FileInstallerStrategy fFileInstallerStrategy = null;
}
