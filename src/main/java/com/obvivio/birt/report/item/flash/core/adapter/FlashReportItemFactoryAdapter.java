/*
 * Model-side factory for the Flash extension: it wraps design elements whose extensionName is
 * "Flash" in a FlashReportItemAdapter and acts as its own message source, passing localized
 * lookups to Messages.
 */
package com.obvivio.birt.report.item.flash.core.adapter;

import com.obvivio.birt.report.item.flash.core.IFlashConstants;
import com.obvivio.birt.report.item.flash.core.i18n.Messages;
import com.ibm.icu.util.ULocale;

import java.util.Locale;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.extension.IMessages;
import org.eclipse.birt.report.model.api.extension.IReportItem;
import org.eclipse.birt.report.model.api.extension.ReportItemFactory;

public class FlashReportItemFactoryAdapter extends ReportItemFactory implements
		IMessages, IFlashConstants
{

	public IMessages getMessages( )
	{
		return this;
	}

	public IReportItem newReportItem( DesignElementHandle extendedItemHandle )
	{
		if ( extendedItemHandle == null )
		{
			return null;
		}

		// Any other extension name, including null, yields null, so only Flash items get an
		// adapter.
		String extensionName = extendedItemHandle.getStringProperty( "extensionName" );

		if ( BASE_FLASH_EXTENSION_NAME.equals( extensionName ) )
		{
			return new FlashReportItemAdapter( extendedItemHandle );
		}
		return null;
	}

	/**
	 * Converts the Java Locale to an ICU ULocale and reuses the ULocale overload, so both lookups
	 * end in Messages.getString.
	 */
	public String getMessage( String key, Locale locale )
	{
		return getMessage( key, ULocale.forLocale( locale ) );
	}

	public String getMessage( String key, ULocale locale )
	{
		return Messages.getString( key, locale );
	}
}
