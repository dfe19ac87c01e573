package com.qualara.rdm.connection;

import com.qualara.rdm.connection.internal.ConnectionProviderJNDI;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Looks up the platform's data source through JNDI.
 */
public class ConnectionFactory
{
    /** JNDI name of the platform's data source. */
    public static final String DEFAULT_DATA_SOURCE = "java:comp/env/jdbc/platform";

    /**
     * @param   inDataSourceName    JNDI name of the data source; <code>DEFAULT_DATA_SOURCE</code> when <code>null</code>.
     * @return  Provider of connections from that data source.
     * @throws  ConnectionException if the name cannot be looked up.
     */
    public static ConnectionProvider getConnectionProvider(String inDataSourceName) throws ConnectionException
    {
        String name = (inDataSourceName == null) ? DEFAULT_DATA_SOURCE : inDataSourceName;
        try
        {
            return new ConnectionProviderJNDI((DataSource) new InitialContext().lookup(name));
        }
        catch (NamingException e)
        {
            throw new ConnectionException("Cannot look up " + name, e);
        }
    }
}
