/*
 * Checked exception whose only state is the message given to its constructor.
 */
package com.dalvanix.vinviper.util;

public class InvalidVinException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidVinException(final String message)
    {
        super(message);
    }
}
