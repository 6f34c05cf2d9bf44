/*
 * Builds the item's data queries by handing its design handle to FlashReportItemQueryHelper, which
 * returns the base queries for the given parent using the data request session's model adaptor.
 */
package com.obvivio.birt.report.item.flash.core.adapter;

import com.obvivio.birt.report.item.flash.core.adapter.impl.FlashReportItemQueryHelper;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.report.engine.extension.ReportItemQueryBase;

/**
 * Creates the data queries for the Flash report item.
 *  
 */

public class FlashReportItemQueryAdapter extends ReportItemQueryBase
{

	public IDataQueryDefinition[] createReportQueries(
			IDataQueryDefinition parent ) throws BirtException
	{
		FlashReportItemQueryHelper helper = new FlashReportItemQueryHelper(
				modelHandle );
		return helper.createBaseQuery( parent,
				context.getDataRequestSession( ).getModelAdaptor( ) );
	}
}
