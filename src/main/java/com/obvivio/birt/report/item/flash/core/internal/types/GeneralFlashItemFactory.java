/*
 * Creates the report-item wrapper only for design elements whose extensionName property is
 * "GeneralFlash". A null handle or any other extension name returns null.
 */
package com.obvivio.birt.report.item.flash.core.internal.types;

import com.obvivio.birt.report.item.flash.core.adapter.FlashReportItemFactoryAdapter;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.extension.IReportItem;

/**
 * Factory for GeneralFlashItemHandle.
 */
public class GeneralFlashItemFactory extends FlashReportItemFactoryAdapter
		implements
			IGeneralFlashItemConstants {

	@Override
	public IReportItem newReportItem( DesignElementHandle extendedItemHandle ) {
		if ( extendedItemHandle == null )
			return null;

		String extensionName = extendedItemHandle
				.getStringProperty( "extensionName" ); //$NON-NLS-1$
		// Putting the constant first means a null property value falls through to the null return.
		if ( "GeneralFlash".equals( extensionName ) ) //$NON-NLS-1$
			return new GeneralFlashItemHandle( extendedItemHandle );

		return null;
	}

}
