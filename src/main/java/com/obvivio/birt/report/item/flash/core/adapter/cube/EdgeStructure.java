/*
 * Wraps an extended item whose dimensions property holds an ordered list of dimension structures
 * for one edge of the query. Dimensions are created through the utility in the edge's module, then
 * added or inserted as contents. They are found by the referenced dimension name and removed by
 * dropping and clearing the content.
 */
package com.obvivio.birt.report.item.flash.core.adapter.cube;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.extension.ReportItem;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;

/**
 * Structure to define axis like edge of a cube
 * 
 */
public class EdgeStructure extends ReportItem implements
        ICubeStructureConstants {

    public static final String DIMENSIONS_PROP = "dimensions"; //$NON-NLS-1$

    private DesignElementHandle handle;

    public EdgeStructure(DesignElementHandle handle) {
        this.handle = handle;
    }

    public DesignElementHandle getModelHandle() {
        return this.handle;
    }

    public int getDimensionCount() {
        // Assumes the dimensions property exists on the element.
        return handle.getPropertyHandle(DIMENSIONS_PROP).getContentCount();
    }

    public DimensionStructure getDimension(String name) {
        DimensionStructure dim;
        String cubeDimName;
        for (int i = 0; i < getDimensionCount(); i++) {
            dim = getDimension(i);
            if (dim != null) {
                // Precedence makes this match a non-null dimension name equal to name, or a null
                // dimension name when name is null. The first in content order wins, and contents
                // that are not dimension structures are skipped.
                if ((cubeDimName = dim.getCubeDimensionName()) != null
                        && cubeDimName.equals(name) || cubeDimName == null && name == null)
                    return dim;
            }
        }
        return null;
    }

    public DimensionStructure getDimension(int index) {
        DesignElementHandle element = handle
                .getPropertyHandle(DIMENSIONS_PROP).getContent(index);
        // Returns null when the content is not an extended item with the dimension extension name.
        return (DimensionStructure) CubeStructureUtil.getReportItem(element,
                DIMENSION_STRUCTURE_EXTENSION_NAME);
    }

    public DimensionStructure addDimension(DimensionHandle dimensionHandle)
            throws SemanticException {
        DimensionStructure dim = CubeStructureUtil.createDimensionStructure(
                this.handle.getModuleHandle(), dimensionHandle);
        if (dim != null) {
            // A null result from the utility leaves the property unchanged and is passed back to
            // the caller.
            handle.getPropertyHandle(DIMENSIONS_PROP).add(dim.getModelHandle());
        }
        return dim;
    }

    public DimensionStructure insertDimension(DimensionHandle dimensionHandle,
            int index) throws SemanticException {
        DimensionStructure dim = CubeStructureUtil.createDimensionStructure(
                this.handle.getModuleHandle(), dimensionHandle);
        if (dim != null) {
            // index is the insertion position among the existing dimension contents.
            handle.getPropertyHandle(DIMENSIONS_PROP).add(dim.getModelHandle(),
                    index);
        }
        return dim;
    }

    public void removeDimension(String name) throws SemanticException {
        DimensionStructure dim;
        String cubeDimName;
        for (int i = 0; i < getDimensionCount(); i++) {
            dim = getDimension(i);
            if (dim != null) {
                if ((cubeDimName = dim.getCubeDimensionName()) != null
                        && cubeDimName.equals(name) || cubeDimName == null && name == null) {
                    // The method returns right after dropping, so only the first dimension with
                    // this name is removed.
                    handle.getPropertyHandle(
                            DIMENSIONS_PROP).dropAndClear(i);
                    return;
                }
            }
        }
    }

    public void removeDimension(int index) throws SemanticException {
        handle.getPropertyHandle(DIMENSIONS_PROP).dropAndClear(index);
    }
}
