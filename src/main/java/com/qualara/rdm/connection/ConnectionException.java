package com.qualara.rdm.connection;

/**
 * Thrown when no database connection can be had.
 */
public class ConnectionException extends Exception
{
    public ConnectionException(String inMessage, Throwable inCause)
    {
        super(inMessage, inCause);
    }
}
