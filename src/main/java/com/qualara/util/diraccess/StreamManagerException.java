package com.qualara.util.diraccess;

/**
 * Thrown when an <code>InputStreamManager</code> cannot give a stream or a directory.
 */
public class StreamManagerException extends Exception
{
    public StreamManagerException(String inMessage, Throwable inCause)
    {
        super(inMessage, inCause);
    }
}
