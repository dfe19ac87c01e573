package com.qualara.rdm.connection;

import java.sql.Connection;

/**
 * Gives connections to the platform's database.
 */
public interface ConnectionProvider
{
    Connection getConnection() throws ConnectionException;
}
