/*
 * Checks FileInstaller against a source tree that is rebuilt in a temporary folder for each test:
 * three files at depths zero to two, plus a __components/other.xml. Each install uses guid "guid"
 * and returns false when a file cannot be written. The tests check the guid.xml record, that
 * uninstall removes only installed files, how a reinstall treats changed target files, and that a
 * strategy takes over writing.
 */
package com.qualara.setup.component.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileInstallerTest
{
    @Rule
    public TemporaryFolder fTemporaryFolder = new TemporaryFolder();

    private File fSource;
    private File fTarget;

    @Before
    public void setUp() throws Exception
    {
        fSource = fTemporaryFolder.newFolder("source");
        fTarget = new File(fTemporaryFolder.getRoot(), "target");
        write(new File(fSource, "a.txt"), "a");
        write(new File(fSource, "sub/b.txt"), "b");
        write(new File(fSource, "sub/deeper/c.txt"), "c");
        // The source's own __components entry must not be copied; the first test checks that only
        // the new guid.xml appears there.
        write(new File(fSource, "__components/other.xml"), "x");
    }

    @Test
    public void installCopiesTheTreeAndRecordsIt() throws Exception
    {
        assertTrue(install(new FileInstaller(fTarget)));

        assertEquals("a", read(new File(fTarget, "a.txt")));
        assertEquals("c", read(new File(fTarget, "sub/deeper/c.txt")));
        assertTrue(new File(fTarget, "__components/guid.xml").isFile());
        assertFalse(new File(fTarget, "__components/other.xml").exists());

        // A target path holding a quote and braces must still install and get its
        // __components/guid.xml record.
        File quoted = new File(fTemporaryFolder.getRoot(), "it's {0}");
        assertTrue(new FileInstaller(quoted).install(new InputStreamManager(fSource), "guid"));
        assertTrue(new File(quoted, "__components/guid.xml").isFile());
    }

    @Test
    public void installGivesFalseWhenAFileCannotBeWritten() throws Exception
    {
        // A directory standing where a.txt should go makes that one file unwritable, so install
        // must return false instead of throwing.
        new File(fTarget, "a.txt").mkdirs();

        assertFalse(install(new FileInstaller(fTarget)));
    }

    @Test
    public void uninstallDeletesOnlyWhatItInstalled() throws Exception
    {
        FileInstaller fileInstaller = new FileInstaller(fTarget);
        install(fileInstaller);
        // This file was not installed, so uninstall must leave it even though its directory sub
        // was installed.
        write(new File(fTarget, "sub/mine.txt"), "mine");

        fileInstaller.uninstall("guid");
        // An unknown guid has no record; the call must return without throwing.
        fileInstaller.uninstall("unknown");

        assertFalse(new File(fTarget, "a.txt").exists());
        assertFalse(new File(fTarget, "sub/deeper").exists());
        assertFalse(new File(fTarget, "__components/guid.xml").exists());
        assertEquals("mine", read(new File(fTarget, "sub/mine.txt")));
    }

    @Test
    public void reinstallUninstallsKeepsOrRenamesExistingFiles() throws Exception
    {
        FileInstaller fileInstaller = new FileInstaller(fTarget);
        install(fileInstaller);
        new File(fSource, "sub/b.txt").delete();
        write(new File(fTarget, "a.txt"), "changed");
        // Reinstalling removes b.txt, which has gone from the source, and by default overwrites
        // the locally changed a.txt.
        install(fileInstaller);
        assertFalse(new File(fTarget, "sub/b.txt").exists());
        assertEquals("a", read(new File(fTarget, "a.txt")));

        write(new File(fTarget, "a.txt"), "changed");
        fileInstaller.setKeepExistingFiles(true);
        install(fileInstaller);
        assertEquals("changed", read(new File(fTarget, "a.txt")));

        write(new File(fTarget, "a.txt.keep"), "older");
        fileInstaller.setRenameExistingFiles(true);
        // Rename is turned on while keep is still set; the changed a.txt moves aside to
        // a.txt.keep1, because a.txt.keep is taken, and the fresh copy replaces it.
        install(fileInstaller);
        assertEquals("a", read(new File(fTarget, "a.txt")));
        assertEquals("older", read(new File(fTarget, "a.txt.keep")));
        assertEquals("changed", read(new File(fTarget, "a.txt.keep1")));
    }

    @Test
    public void installSendsEveryFileThroughTheStrategy() throws Exception
    {
        final List paths = new ArrayList();
        FileInstaller fileInstaller = new FileInstaller(fTarget);
        fileInstaller.setFileInstallerStrategy(new FileInstallerStrategy()
        {
            public void installFile(String inPath, InputStream inInputStream)
            {
                paths.add(inPath);
            }
        });

        assertTrue(install(fileInstaller));

        // Three, the source's plain files: neither __components/other.xml nor the guid.xml record
        // goes through the strategy.
        assertEquals(3, paths.size());
        assertTrue(paths.contains(new File(fTarget, "sub/deeper/c.txt").getAbsolutePath()));
        // The strategy wrote nothing, so no file appears in the target: it replaces the default
        // writer rather than running alongside it.
        assertFalse(new File(fTarget, "a.txt").exists());
    }

    private boolean install(FileInstaller inFileInstaller)
    {
        return inFileInstaller.install(new InputStreamManager(fSource), "guid");
    }

    private static void write(File inFile, String inText) throws Exception
    {
        inFile.getParentFile().mkdirs();
        Files.write(inFile.toPath(), inText.getBytes("UTF-8"));
    }

    private static String read(File inFile) throws Exception
    {
        return new String(Files.readAllBytes(inFile.toPath()), "UTF-8");
    }
}
