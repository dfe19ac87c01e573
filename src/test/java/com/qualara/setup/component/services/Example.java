/*
 * Runs the component services end to end against an in-memory H2 database. setUpPlatform must come
 * first: it points the install directory at the second argument and binds the data source that
 * ConnectionFactory looks up. Then register adds PLUGIN_COMPONENT rows, and main installs the
 * first argument's folder, prints what Services reports and uninstalls. ServicesTest reuses these
 * helpers as its fixture.
 */
package com.qualara.setup.component.services;

import com.qualara.rdm.connection.ConnectionFactory;
import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Example: installs a folder as a component, asks Services about it, then uninstalls it.
 * Arguments: the source folder and the install folder.
 */
public class Example
{
    /**
     * This is the same id as VersionInfoBeanFactory.PLATFORM_ID, so the row registered under it
     * supplies the platform version.
     */
    public static final String PLATFORM_ID = "7F6ED7EB-4077-41FE-AC22-CE0FE56D83D2";
    public static final String GUID = "5B0C3E51-9A7D-4F2B-8C64-2D1E0F9A3B77";

    public static void main(String[] args) throws Exception
    {
        setUpPlatform(new File(args[1]));
        register(PLATFORM_ID, "platform", "1.0");
        register(GUID, "example", "2.1");

        File componentDirectory = Services.getComponentDirectory(GUID);
        FileInstaller fileInstaller = new FileInstaller(componentDirectory);
        System.out.println("installed: " + fileInstaller.install(new InputStreamManager(new File(args[0])), GUID));
        System.out.println("component directory: " + componentDirectory);
        System.out.println("version: " + Services.getVersion(GUID));
        System.out.println("platform version: " + Services.getVersionInfo().getVersion());
        System.out.println("licensed: " + Services.isLicensed(GUID));
        ClassLoader loader = Services.getContextClassLoader(GUID, "__lib", true);
        System.out.println("class loader: " + loader
            + (loader instanceof URLClassLoader ? " " + Arrays.asList(((URLClassLoader) loader).getURLs()) : ""));
        fileInstaller.uninstall(GUID);
        System.out.println("left in component directory: " + Arrays.asList(componentDirectory.list()));
    }

    /**
     * Does what the application server and the platform's installer would: sets the install
     * directory, binds an H2 data source under the JNDI name and runs the shipped schema.
     */
    static void setUpPlatform(File inInstallDirectory) throws Exception
    {
        System.setProperty("qualara.install.dir", inInstallDirectory.getAbsolutePath());
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after each connection closes;
        // without it, the table would vanish between execute calls.
        dataSource.setURL("jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1");
        new InitialContext().rebind(ConnectionFactory.DEFAULT_DATA_SOURCE, dataSource);
        // This wipes whatever an earlier run in the same JVM left, such as a prior test, before
        // the script recreates the table.
        execute("DROP ALL OBJECTS", null);
        execute("RUNSCRIPT FROM 'classpath:/plugin_component.sql'", null);
        // Values Services kept from the previous database are dropped, so they are read afresh
        // from this one.
        Services.clearCache();
    }

    /** Registers an installed component in the table. */
    static void register(String inPluginID, String inDirectory, String inVersion) throws Exception
    {
        execute("INSERT INTO PLUGIN_COMPONENT (PLUGIN_ID, DIRECTORY, VERSION) VALUES (?, ?, ?)",
            new String[] { inPluginID, inDirectory, inVersion });
    }

    static void execute(String inSql, String[] inParameters) throws Exception
    {
        Connection connection = ConnectionFactory.getConnectionProvider(null).getConnection();
        try
        {
            PreparedStatement statement = connection.prepareStatement(inSql);
            // A null array binds nothing; otherwise the i-th string fills placeholder i+1, because
            // JDBC counts parameters from one.
            for (int i = 0; inParameters != null && i < inParameters.length; i++)
                statement.setString(i + 1, inParameters[i]);
            statement.execute();
        }
        finally
        {
            // The connection is closed in finally, so a failing statement still releases it.
            connection.close();
        }
    }
}
