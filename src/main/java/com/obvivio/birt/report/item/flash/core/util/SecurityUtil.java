package com.obvivio.birt.report.item.flash.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Calls that need privileges or encoding.
 */
public class SecurityUtil
{

	private SecurityUtil( )
	{
	}

	/**
	 * Reads the class loader of the class in a privileged block.
	 */
	public static ClassLoader getClassLoader( final Class<?> clazz )
	{
		return AccessController.doPrivileged( new PrivilegedAction<ClassLoader>( ) {

			public ClassLoader run( )
			{
				return clazz.getClassLoader( );
			}
		} );
	}

	/**
	 * Form URL-encodes a value with the given charset.
	 */
	public static String encode( String value, String charset )
			throws UnsupportedEncodingException
	{
		return URLEncoder.encode( value, charset );
	}
}
