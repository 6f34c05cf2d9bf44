/*
 * Wraps an extended item that references one cube level and keeps an ordered list of filter
 * conditions in its filter property. The level reference is read either resolved or as its stored
 * name. The filter methods mirror those of the query structure, treating a missing filter property
 * as empty or as a no-op.
 */
package com.obvivio.birt.report.item.flash.core.adapter.cube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.FilterConditionElementHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.extension.ExtendedElementException;
import org.eclipse.birt.report.model.api.extension.ReportItem;
import org.eclipse.birt.report.model.api.olap.LevelHandle;

/**
 * Structure to define a level of a cube dimension and the filters applicable on
 * it
 * 
 */
public class LevelStructure extends ReportItem implements
        ICubeStructureConstants {

    public static final String LEVEL_PROP = "level"; //$NON-NLS-1$
    public static final String FILTER_PROP = "filter"; //$NON-NLS-1$

    private DesignElementHandle handle;

    public LevelStructure(DesignElementHandle handle) {
        this.handle = handle;
    }

    public DesignElementHandle getModelHandle() {
        return this.handle;
    }

    public LevelHandle getCubeLevel() {
        // The cast assumes the property refers to a level element.
        return (LevelHandle) this.handle.getElementProperty(LEVEL_PROP);
    }

    public String getCubeLevelName() {
        // Gives the reference name without resolving it; DimensionStructure compares this value
        // when finding or removing levels by name.
        return this.handle.getStringProperty(LEVEL_PROP);
    }

    public List<FilterConditionElementHandle> getFilters()
            throws ExtendedElementException {
        PropertyHandle ph = handle.getPropertyHandle(FILTER_PROP);
        // A missing property yields an empty list that cannot be modified; otherwise a new list is
        // built from the contents in order.
        if (ph == null)
            return Collections.emptyList();
        List<FilterConditionElementHandle> filters = new ArrayList<FilterConditionElementHandle>();
        for (int i = 0; i < ph.getContentCount(); i++) {
            // Each content is cast unchecked, so a content of another type throws
            // ClassCastException.
            filters.add((FilterConditionElementHandle) ph.getContent(i));
        }
        return filters;
    }

    public void addFilter(FilterConditionElementHandle filter)
            throws SemanticException {
        PropertyHandle ph = handle.getPropertyHandle(FILTER_PROP);
        // A missing property or a null filter makes this a silent no-op.
        if (ph == null || filter == null)
            return;
        ph.add(filter);
    }

    public void addFilter(FilterConditionElementHandle filter, int newPos)
            throws SemanticException {
        PropertyHandle ph = handle.getPropertyHandle(FILTER_PROP);
        if (ph == null || filter == null)
            return;
        // newPos is the insertion position among the existing filter contents.
        ph.add(filter, newPos);
    }

    public void removeFilter(FilterConditionElementHandle filter)
            throws SemanticException {
        PropertyHandle ph = handle.getPropertyHandle(FILTER_PROP);
        if (ph == null || filter == null)
            return;
        // Drops the given filter content; a missing property or a null filter does nothing.
        ph.drop(filter);
    }

    public void removeFilter(int pos) throws SemanticException {
        PropertyHandle ph = handle.getPropertyHandle(FILTER_PROP);
        if (ph == null)
            return;
        // Removes the filter at position pos; only a missing property is guarded.
        ph.drop(pos);
    }
}
