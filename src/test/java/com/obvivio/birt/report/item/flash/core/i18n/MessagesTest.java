/*
 * Checks that message keys resolve through the bundle: English and German lookups both give the
 * base text, and an unknown key comes back as the key between exclamation marks, with or without a
 * locale. It also checks that BIRT's design metadata shows the CubeQueryStructure extension under
 * its resolved display name once the test engine has started.
 */
package com.obvivio.birt.report.item.flash.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.icu.util.ULocale;
import com.obvivio.birt.report.item.flash.core.BirtTestSupport;
import com.obvivio.birt.report.item.flash.core.internal.types.GeneralFlashItemFactory;

import java.util.Locale;

import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.junit.jupiter.api.Test;

public class MessagesTest
{

	@Test
	public void displayNamesResolveThroughTheBundle( ) throws Exception
	{
		assertEquals( "General Flash", Messages.getString( "GeneralFlash.displayName", ULocale.ENGLISH ) );
		// another locale falls back to the base bundle
		assertEquals( "General Flash", new GeneralFlashItemFactory( ).getMessage( "GeneralFlash.displayName", Locale.GERMAN ) );
		assertEquals( "!missing.key!", Messages.getString( "missing.key", ULocale.FRENCH ) );
		assertEquals( "!missing.key!", Messages.getString( "missing.key" ) );

		// BIRT reads plugin.xml's display name keys through the factories
		BirtTestSupport.engine( );
		assertEquals( "Cube Query Structure", new DesignEngine( new DesignConfig( ) ).getMetaData( )
				.getExtension( "CubeQueryStructure" )
				.getDisplayName( ) );
	}
}
