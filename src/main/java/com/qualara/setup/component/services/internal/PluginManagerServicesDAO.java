/*
 * Reads the PLUGIN_COMPONENT table through the default JNDI data source. Each public method opens
 * its own connection and closes it in a finally block, so no connection is shared between calls. A
 * failure to connect or to query is logged as fatal and rethrown as an unchecked
 * IllegalStateException, so callers declare no checked exceptions; a failure to close is only
 * logged as a warning.
 */
package com.qualara.setup.component.services.internal;

import com.qualara.rdm.connection.ConnectionException;
import com.qualara.rdm.connection.ConnectionFactory;
import com.qualara.setup.component.services.VersionInfoBean;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads the installed components from the <code>PLUGIN_COMPONENT</code> table.
 */
public class PluginManagerServicesDAO
{
    /**
     * @return  The platform's install directory: the system property <code>qualara.install.dir</code>,
     *          or the working directory.
     */
    public static String getInstallDir()
    {
        return System.getProperty("qualara.install.dir", System.getProperty("user.dir"));
    }

    /**
     * @return  Map of each plugin id to its directory under the install directory.
     */
    public Map getComponentDirectoryMap()
    {
        Map map = new HashMap();
        Connection connection = connect();
        try
        {
            ResultSet resultSet = connection.prepareStatement("SELECT PLUGIN_ID, DIRECTORY FROM PLUGIN_COMPONENT").executeQuery();
            // DIRECTORY values resolve under the install directory, so a row ('x', 'example') maps
            // x to <installDir>/example; if PLUGIN_ID repeated, HashMap.put would keep the row
            // returned last.
            while (resultSet.next())
                map.put(resultSet.getString(1), new File(getInstallDir(), resultSet.getString(2)));
        }
        catch (SQLException e)
        {
            throw fail(e);
        }
        finally
        {
            // This runs whether the query succeeded or threw, so the connection is released before
            // an IllegalStateException propagates.
            close(connection);
        }
        return map;
    }

    /**
     * @param   inPluginID  The plugin.
     * @return  Its version, or <code>null</code> if it is not in the table.
     */
    public VersionInfo getVersion(String inPluginID)
    {
        Connection connection = connect();
        try
        {
            PreparedStatement statement = connection.prepareStatement("SELECT VERSION FROM PLUGIN_COMPONENT WHERE PLUGIN_ID = ?");
            statement.setString(1, inPluginID);
            ResultSet resultSet = statement.executeQuery();
            // Only the first matching row is used; when no row matches, the result is null rather
            // than an exception.
            return resultSet.next() ? new VersionInfo(resultSet.getString(1)) : null;
        }
        catch (SQLException e)
        {
            throw fail(e);
        }
        finally
        {
            close(connection);
        }
    }

    private Connection connect()
    {
        try
        {
            return ConnectionFactory.getConnectionProvider(null).getConnection();
        }
        catch (ConnectionException e)
        {
            throw fail(e);
        }
    }

    private void close(Connection inConnection)
    {
        try
        {
            inConnection.close();
        }
        catch (SQLException e)
        {
            // A close failure is only logged, so it cannot replace the value being returned or the
            // exception already in flight.
            fLogger.warn(e.getMessage(), e);
        }
    }

    private IllegalStateException fail(Exception inException)
    {
        fLogger.fatal(inException.getMessage(), inException);
        // Only the message is carried over, not the cause, so the full stack trace is kept only in
        // the fatal log entry.
        return new IllegalStateException(inException.getMessage());
    }

    /**
     * Version of a component.
     */
    public static class VersionInfo extends VersionInfoBean
    {
        public VersionInfo(String inVersion)
        {
            super(inVersion);
        }
    }

    /** Logger for the DAO. */
    private Logger fLogger = Logger.getLogger(getClass().getName());
}
