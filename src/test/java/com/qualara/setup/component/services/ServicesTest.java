/*
 * Checks Services against the database that Example.setUpPlatform builds afresh for each test in a
 * temporary install directory, with the platform row at version 1.0 and the example row at 2.1 in
 * directory example. Rows added or changed after a first read stay unseen until clearCache.
 * Licence answers are checked both with the data source bound and with it unbound.
 */
package com.qualara.setup.component.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qualara.rdm.connection.ConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServicesTest
{
    @Rule
    public TemporaryFolder fTemporaryFolder = new TemporaryFolder();

    private File fInstallDirectory;

    @Before
    public void setUp() throws Exception
    {
        fInstallDirectory = fTemporaryFolder.getRoot();
        // This must run before register: it sets the install directory, binds the data source and
        // recreates the empty table.
        Example.setUpPlatform(fInstallDirectory);
        Example.register(Example.PLATFORM_ID, "platform", "1.0");
        Example.register(Example.GUID, "example", "2.1");
    }

    @Test
    public void componentDirectoryIsReadFromTheTableAndCreated() throws Exception
    {
        File directory = Services.getComponentDirectory(Example.GUID);

        assertEquals(new File(fInstallDirectory, "example"), directory);
        // The directory exists only because of the lookup; register merely inserts a row.
        assertTrue(directory.isDirectory());
        assertNull(Services.getComponentDirectory("unknown"));

        Example.register("late", "late", "1");
        // The result is null even though the row now exists, because the map was read before the
        // insert.
        assertNull(Services.getComponentDirectory("late"));
        Services.clearCache();
        assertEquals(new File(fInstallDirectory, "late"), Services.getComponentDirectory("late"));
    }

    @Test
    public void contextClassLoaderLoadsTheComponentsJars() throws Exception
    {
        String className = Example.class.getName();
        File lib = new File(fInstallDirectory, "example/__lib");
        lib.mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "example.jar")));
        // The jar holds a copy of Example's own class file, so the same class name is found both
        // in the jar and on the test classpath.
        jar.putNextEntry(new JarEntry(className.replace('.', '/') + ".class"));
        InputStream classFile = Example.class.getResourceAsStream("Example.class");
        jar.write(classFile.readAllBytes());
        classFile.close();
        jar.close();

        ClassLoader parentFirst = Services.getContextClassLoader(Example.GUID, "__lib");
        ClassLoader parentLast = Services.getContextClassLoader(Example.GUID, "__lib", true);

        assertSame(Services.class.getClassLoader(), parentFirst.getParent());
        // Parent-first loading returns the classpath's Example, not the jar's copy.
        assertSame(Example.class, parentFirst.loadClass(className));
        assertTrue(parentLast instanceof ContextClassLoader);
        // Parent-last loading defines the class from the jar, so its loader is the
        // ContextClassLoader itself.
        assertSame(parentLast, parentLast.loadClass(className).getClassLoader());
        assertSame(parentLast, Services.getContextClassLoader(Example.GUID, "__lib", true));
        // A missing jar directory yields the Services class loader itself rather than a new
        // loader.
        assertSame(Services.class.getClassLoader(), Services.getContextClassLoader(Example.GUID, "__missing"));
    }

    @Test
    public void platformDirectoryIsUnderTheInstallDirectory()
    {
        File directory = Services.getPlatformDirectory();

        assertEquals(new File(fInstallDirectory, "platform"), directory);
        assertTrue(directory.isDirectory());
    }

    @Test
    public void versionsAreReadFromTheTable() throws Exception
    {
        assertEquals("2.1", Services.getVersion(Example.GUID));
        assertNull(Services.getVersion("unknown"));
        assertEquals("1.0", Services.getVersionInfo().getVersion());

        Example.execute("UPDATE PLUGIN_COMPONENT SET VERSION = ? WHERE PLUGIN_ID = ?", new String[] { "1.1", Example.PLATFORM_ID });
        // The value is still 1.0 after the UPDATE, because the platform version was kept from the
        // first read.
        assertEquals("1.0", Services.getVersionInfo().getVersion());
        Services.clearCache();
        assertEquals("1.1", Services.getVersionInfo().getVersion());
    }

    @Test
    public void licenceIsRefusedUnderJndiAndGrantedWithoutADataSource() throws Exception
    {
        // While the data source is bound, every licence answer is a refusal.
        assertEquals(Boolean.FALSE, Services.isLicensed(Example.GUID));
        assertFalse(Services.isLicenseOK(Example.GUID));
        assertFalse(Services.anyLicense());

        InitialContext context = new InitialContext();
        DataSource dataSource = (DataSource) context.lookup(ConnectionFactory.DEFAULT_DATA_SOURCE);
        // With the JNDI name unbound the answers flip to granted; the finally block binds the same
        // data source again for later tests.
        context.unbind(ConnectionFactory.DEFAULT_DATA_SOURCE);
        try
        {
            assertEquals(Boolean.TRUE, Services.isLicensed(Example.GUID));
            assertTrue(Services.isLicenseOK(Example.GUID));
            assertTrue(Services.anyLicense());
        }
        finally
        {
            context.bind(ConnectionFactory.DEFAULT_DATA_SOURCE, dataSource);
        }
    }
}
