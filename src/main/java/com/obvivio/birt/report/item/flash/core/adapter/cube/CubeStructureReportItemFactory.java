/*
 * Maps an extended item's extensionName property to the matching wrapper class. This lets the
 * report model obtain a CubeQueryStructure, EdgeStructure, DimensionStructure or LevelStructure
 * for a stored element. The factory also serves its own message lookups. A null handle or an
 * unknown name yields null.
 */
package com.obvivio.birt.report.item.flash.core.adapter.cube;

import com.obvivio.birt.report.item.flash.core.i18n.Messages;
import com.ibm.icu.util.ULocale;

import java.util.Locale;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.extension.IMessages;
import org.eclipse.birt.report.model.api.extension.IReportItem;
import org.eclipse.birt.report.model.api.extension.ReportItemFactory;

/**
 * Factory class to instantiate classes modelling extension report items that
 * are used to define structures for getting data from cube
 * 
 */
public class CubeStructureReportItemFactory extends ReportItemFactory implements
        IMessages, ICubeStructureConstants {

    /**
     * The factory is its own IMessages, so message lookups come back to the two getMessage methods
     * below.
     */
    public IMessages getMessages() {
        return this;
    }

    public IReportItem newReportItem(DesignElementHandle extendedItemHandle) {
        if (extendedItemHandle == null)
            return null;

        // Dispatch compares exact strings, so a name differing only in case matches no branch and
        // falls through to null.
        String extensionName = extendedItemHandle
                .getStringProperty("extensionName"); //$NON-NLS-1$
        if (CUBE_QUERY_STRUCTURE_EXTENSION_NAME.equals(extensionName)) {
            return new CubeQueryStructure(extendedItemHandle);
        } else if (EDGE_STRUCTURE_EXTENSION_NAME.equals(extensionName)) {
            return new EdgeStructure(extendedItemHandle);
        } else if (DIMENSION_STRUCTURE_EXTENSION_NAME.equals(extensionName)) {
            return new DimensionStructure(extendedItemHandle);
        } else if (LEVEL_STRUCTURE_EXTENSION_NAME.equals(extensionName)) {
            return new LevelStructure(extendedItemHandle);
        }
        return null;
    }

    /*
     * Converts the locale and delegates to the ULocale variant.
     */
    public String getMessage(String key, Locale locale) {
        return this.getMessage(key, ULocale.forLocale(locale));
    }

    public String getMessage(String key, ULocale locale) {
        // Text comes from the plugin's Messages bundle for the given key and ICU locale.
        return Messages.getString(key, locale);
    }

}
