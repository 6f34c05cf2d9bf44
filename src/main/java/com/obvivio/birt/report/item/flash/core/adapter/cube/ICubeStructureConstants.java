package com.obvivio.birt.report.item.flash.core.adapter.cube;

/**
 * constants for cube structural extension items
 * 
 */
public interface ICubeStructureConstants {

    /**
     * These strings must equal the extensionName values that the factory dispatches on and that
     * getReportItem compares against.
     */
    String CUBE_QUERY_STRUCTURE_EXTENSION_NAME = "CubeQueryStructure"; //$NON-NLS-1$
    String EDGE_STRUCTURE_EXTENSION_NAME = "EdgeStructure"; //$NON-NLS-1$
    String DIMENSION_STRUCTURE_EXTENSION_NAME = "DimensionStructure"; //$NON-NLS-1$
    String LEVEL_STRUCTURE_EXTENSION_NAME = "LevelStructure"; //$NON-NLS-1$
}
