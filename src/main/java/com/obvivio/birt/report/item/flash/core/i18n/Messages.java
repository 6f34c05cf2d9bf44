/*
 * Resolves localized strings from one ICU resource bundle, loaded once at class initialization for
 * the default locale through the class loader SecurityUtil gives for this class. Every lookup that
 * throws, such as one for a missing key, returns the key wrapped in exclamation marks instead, so
 * callers always get a string back. The variants with arguments run the lookup and the
 * MessageFormat substitution inside a privileged action. The variants with a locale reuse the
 * cached bundle for the default locale or for null, and load another bundle otherwise.
 */
package com.obvivio.birt.report.item.flash.core.i18n;

import com.obvivio.birt.report.item.flash.core.util.SecurityUtil;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * UI resource
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.obvivio.birt.report.item.flash.core.i18n.nls"; //$NON-NLS-1$
	private static final ResourceBundle RESOURCE_BUNDLE = UResourceBundle
			.getBundleInstance( BUNDLE_NAME, ULocale.getDefault( ).getName( ), SecurityUtil.getClassLoader( Messages.class ) );

	private Messages( ) {
	}

	/**
	 * @return the resource bundle object
	 */
	public static ResourceBundle getResourceBundle( ) {
		return RESOURCE_BUNDLE;
	}

	public static ResourceBundle getResourceBundle( ULocale locale ) {
		// Example: with default locale en_US, passing en_US or null returns the cached bundle,
		// while passing de_DE calls getBundleInstance again on every call.
		if ( ULocale.getDefault( ).equals( locale ) || locale == null )
			return RESOURCE_BUNDLE;
		else
			return UResourceBundle.getBundleInstance( BUNDLE_NAME, locale
					.getName( ), SecurityUtil.getClassLoader( Messages.class ) );
	}

	/**
	 * @param key
	 * @return string value of the requested key.
	 */
	public static String getString( String key ) {
		try {
			return RESOURCE_BUNDLE.getString( key );
		} catch ( Exception e ) {
			// Example: a missing key "title" comes back as "!title!", so the gap shows in the
			// output without failing the caller.
			return '!' + key + '!';
		}
	}

	public static String getString( String key, ULocale locale ) {
		try {
			// A null locale resolves to the default bundle, so a null locale never causes an error
			// here.
			return getResourceBundle( locale ).getString( key );
		} catch ( Exception e ) {
			return '!' + key + '!';
		}
	}

	/**
	 * Retrieves a string from resource bundle and formats it with the arguments.
	 * 
	 * @param key
	 *            The resource identifier
	 * @param arguments
	 *            The arguments to insert
	 * @return the formatted string
	 */
	public static String getString( final String key, final Object[] arguments ) {
		try {
			return AccessController
					.doPrivileged( new PrivilegedAction<String>( ) {

						public String run( ) {
							// MessageFormat treats apostrophes and braces in the bundle text as
							// syntax, so stored patterns must follow its quoting rules.
							return MessageFormat.format( RESOURCE_BUNDLE
									.getString( key ), arguments );
						}

					} );
		} catch ( Exception e ) {
			return '!' + key + '!';
		}
	}

	public static String getString( final String key, final Object argument ) {
		try {
			return AccessController
					.doPrivileged( new PrivilegedAction<String>( ) {

						public String run( ) {
							return MessageFormat.format( RESOURCE_BUNDLE
									.getString( key ), argument );
						}

					} );
		} catch ( Exception e ) {
			return '!' + key + '!';
		}
	}
}
