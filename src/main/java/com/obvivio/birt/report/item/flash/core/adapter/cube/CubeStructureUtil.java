/*
 * Creates the four cube structure wrappers and recovers a wrapper from a stored element. Each
 * create method asks the module's element factory for a new extended item of the required
 * extension name. It may store a dimension or level reference on that item, then returns the
 * wrapper obtained through getReportItem. The new element is not placed anywhere; the edge and
 * dimension structures add its model handle to a content property themselves.
 */
package com.obvivio.birt.report.item.flash.core.adapter.cube;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.extension.ExtendedElementException;
import org.eclipse.birt.report.model.api.extension.IReportItem;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

/**
 * Utility class for creation and retrieval of cube structural report items
 * 
 */
public class CubeStructureUtil implements ICubeStructureConstants {

    /**
     * Returns a wrapper only for an ExtendedItemHandle whose extension name equals extensionName.
     * A null or non-extended element gives null before the name is checked, so a null name only
     * throws for extended items. A failure to instantiate the item is swallowed into null.
     */
    static IReportItem getReportItem(DesignElementHandle element,
            String extensionName) {
        if (!(element instanceof ExtendedItemHandle))
            return null;

        if (extensionName == null)
            throw new IllegalArgumentException("extension name can not be null"); //$NON-NLS-1$

        ExtendedItemHandle extendedItem = (ExtendedItemHandle) element;
        if (extensionName.equals(extendedItem.getExtensionName())) {
            try {
                return extendedItem.getReportItem();
            } catch (ExtendedElementException e) {
                return null;
            }
        }

        return null;
    }

    public static CubeQueryStructure createCubeQueryStructure(
            ModuleHandle module) throws SemanticException {
        // module is the only argument checked; a null module gives null.
        if (module == null)
            return null;

        // No element name is passed, only the extension name.
        ExtendedItemHandle extendedItem = module.getElementFactory()
                .newExtendedItem(null, CUBE_QUERY_STRUCTURE_EXTENSION_NAME);
        if (extendedItem != null) {
            // The cast relies on the factory mapping this extension name to CubeQueryStructure.
            return (CubeQueryStructure) CubeStructureUtil.getReportItem(
                    extendedItem, CUBE_QUERY_STRUCTURE_EXTENSION_NAME);
        }
        return null;
    }

    public static EdgeStructure createEdgeStructure(ModuleHandle module)
            throws SemanticException {
        if (module == null)
            return null;

        ExtendedItemHandle extendedItem = module.getElementFactory()
                .newExtendedItem(null, EDGE_STRUCTURE_EXTENSION_NAME);
        if (extendedItem != null) {
            return (EdgeStructure) CubeStructureUtil.getReportItem(
                    extendedItem, EDGE_STRUCTURE_EXTENSION_NAME);
        }
        return null;
    }

    public static DimensionStructure createDimensionStructure(
            ModuleHandle module, DimensionHandle dimension)
            throws SemanticException {
        if (module == null)
            return null;

        ExtendedItemHandle extendedItem = module.getElementFactory()
                .newExtendedItem(null, DIMENSION_STRUCTURE_EXTENSION_NAME);
        if (extendedItem != null) {
            // The dimension reference is stored before the wrapper is fetched, so the returned
            // structure already reports it. The dimension argument is not checked for null.
            extendedItem.setProperty(DimensionStructure.DIMENSION_PROP,
                    dimension);
            return (DimensionStructure) CubeStructureUtil.getReportItem(
                    extendedItem, DIMENSION_STRUCTURE_EXTENSION_NAME);
        }
        return null;
    }

    public static LevelStructure createLevelStructure(ModuleHandle module,
            LevelHandle level) throws SemanticException {
        if (module == null)
            return null;

        ExtendedItemHandle extendedItem = module.getElementFactory()
                .newExtendedItem(null, LEVEL_STRUCTURE_EXTENSION_NAME);
        if (extendedItem != null) {
            // Same pattern as the dimension case, storing the level reference under
            // LevelStructure.LEVEL_PROP before unwrapping.
            extendedItem.setProperty(LevelStructure.LEVEL_PROP,
                    level);
            return (LevelStructure) CubeStructureUtil.getReportItem(
                    extendedItem, LEVEL_STRUCTURE_EXTENSION_NAME);
        }
        return null;
    }

}
