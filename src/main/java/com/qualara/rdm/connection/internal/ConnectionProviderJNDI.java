/*
 * Wraps a DataSource found through JNDI as a ConnectionProvider. Each getConnection call asks that
 * data source for a connection and turns any SQLException into a ConnectionException that keeps
 * the same message.
 */
package com.qualara.rdm.connection.internal;

import com.qualara.rdm.connection.ConnectionException;
import com.qualara.rdm.connection.ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Gives connections from a data source looked up through JNDI.
 */
public class ConnectionProviderJNDI implements ConnectionProvider
{
    public ConnectionProviderJNDI(DataSource inDataSource)
    {
        fDataSource = inDataSource;
    }

    public Connection getConnection() throws ConnectionException
    {
        try
        {
            return fDataSource.getConnection();
        }
        catch (SQLException e)
        {
            // The SQLException is kept as the cause, so callers can still reach its SQL state and
            // vendor code.
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /** The looked-up data source. */
    private DataSource fDataSource;
}
