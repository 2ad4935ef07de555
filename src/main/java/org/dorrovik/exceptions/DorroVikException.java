/*
 * Defines a checked exception type, created with or without a detail message.
 */
package org.dorrovik.exceptions;

public class DorroVikException extends Exception
{
	public DorroVikException()
	{
		super();
	}

	public DorroVikException( String detailMessage )
	{
		super( detailMessage );
	}
}
