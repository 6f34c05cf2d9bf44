/*
 * Wraps an extended item that references one cube dimension and keeps an ordered list of level
 * structures in its levels property. Levels are created through the utility in this element's
 * module, then added or inserted as contents. Lookups by name compare against each level's stored
 * level reference name, and removal drops and clears the matching content. Name-based lookup and
 * removal both rebuild each wrapper through getLevel(int) as they scan.
 */
package com.obvivio.birt.report.item.flash.core.adapter.cube;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.extension.ReportItem;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

/**
 * structure to define a dimension of a cube. It also defines the cube levels
 * whose values are retrieved from cube.
 * 
 */
public class DimensionStructure extends ReportItem implements
        ICubeStructureConstants {

    public static final String DIMENSION_PROP = "dimension"; //$NON-NLS-1$
    public static final String LEVELS_PROP = "levels"; //$NON-NLS-1$

    private DesignElementHandle handle;

    public DimensionStructure(DesignElementHandle handle) {
        this.handle = handle;
    }

    public DesignElementHandle getModelHandle() {
        return this.handle;
    }

    /**
     * Resolves the dimension property to the referenced element; the cast assumes that element is
     * a dimension.
     */
    public DimensionHandle getCubeDimension() {
        return (DimensionHandle) this.handle
                .getElementProperty(DIMENSION_PROP);
    }
    
    /**
     * Reads the same property as a string, giving the reference name without resolving it;
     * EdgeStructure compares this value when finding or removing dimensions by name.
     */
    public String getCubeDimensionName() {
        return this.handle
                .getStringProperty(DIMENSION_PROP);
    }    

    public int getLevelCount() {
        // Assumes the levels property exists, since getContentCount is called on it directly.
        return this.handle.getPropertyHandle(LEVELS_PROP).getContentCount();
    }

    public LevelStructure getLevel(String name) {
        LevelStructure level;
        String cubeLevelName;
        for (int i = 0; i < getLevelCount(); i++) {
            level = getLevel(i);
            if (level != null) {
                // Matches a non-null level name equal to name, or a null level name when name is
                // null; the first in order wins. Contents that do not unwrap to a level structure
                // give null and are skipped.
                if ((cubeLevelName = level.getCubeLevelName()) != null
                        && cubeLevelName.equals(name) || cubeLevelName == null && name == null)
                    return level;
            }
        }
        return null;
    }

    public LevelStructure getLevel(int index) {
        // The content at index is unwrapped only if it is an extended item with the level
        // extension name; otherwise null is returned.
        DesignElementHandle element = handle.getPropertyHandle(LEVELS_PROP)
                .getContent(index);
        return (LevelStructure) CubeStructureUtil.getReportItem(element,
                LEVEL_STRUCTURE_EXTENSION_NAME);
    }

    public LevelStructure addLevel(LevelHandle levelHandle)
            throws SemanticException {
        LevelStructure level = CubeStructureUtil.createLevelStructure(handle
                .getModuleHandle(), levelHandle);
        if (level != null) {
            // If the utility returns null, nothing is added and null is returned.
            handle.getPropertyHandle(LEVELS_PROP).add(level.getModelHandle());
        }
        return level;
    }

    public LevelStructure insertLevel(LevelHandle levelHandle, int index)
            throws SemanticException {
        LevelStructure level = CubeStructureUtil.createLevelStructure(handle
                .getModuleHandle(), levelHandle);
        if (level != null) {
            // index is the insertion position among the existing level contents.
            handle.getPropertyHandle(LEVELS_PROP).add(level.getModelHandle(),
                    index);
        }
        return level;
    }

    public void removeLevel(String name) throws SemanticException {
        LevelStructure level;
        String cubeLevelName;
        for (int i = 0; i < getLevelCount(); i++) {
            level = getLevel(i);
            if (level != null) {
                if ((cubeLevelName = level.getCubeLevelName()) != null
                        && cubeLevelName.equals(name) || cubeLevelName == null && name == null) {
                    // Only the first match is dropped; the method returns at once, so later levels
                    // with the same name stay.
                    handle.getPropertyHandle(LEVELS_PROP)
                            .dropAndClear(i);
                    return;
                }
            }
        }
    }

    public void removeLevel(int index) throws SemanticException {
        handle.getPropertyHandle(LEVELS_PROP).dropAndClear(index);
    }
}
