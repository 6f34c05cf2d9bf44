/*
 * Wraps a design element handle and exposes the query layout stored in four named properties.
 * There is at most one row edge and one column edge, each held as the first content of its
 * property. There is also a list of measure items and a list of filter condition contents. Every
 * read and write goes straight to the wrapped handle, so the instance keeps no state beyond it.
 * Edges are recovered through the shared utility, so getRowEdge and getColumnEdge return null
 * until addRowEdge or addColumnEdge has attached one.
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
import org.eclipse.birt.report.model.api.olap.MeasureHandle;

/**
 * Structure to define a set of measures to be queried from cube. Also defines
 * mapping of queried data to logical dimensions of chart (row, column and
 * filter)
 * 
 */
public class CubeQueryStructure extends ReportItem implements
        ICubeStructureConstants {

    public static final String ROW_EDGE_PROP = "rowEdge"; //$NON-NLS-1$
    public static final String COLUMN_EDGE_PROP = "columnEdge"; //$NON-NLS-1$
    public static final String MEASURES_PROP = "measures"; //$NON-NLS-1$
    public static final String FILTER_PROP = "filter"; //$NON-NLS-1$

    /**
     * The extended item whose properties hold all of this structure's data; every accessor below
     * reads and writes through it.
     */
    private DesignElementHandle handle;

    public CubeQueryStructure(DesignElementHandle handle) {
        this.handle = handle;
    }

    public DesignElementHandle getModelHandle() {
        return this.handle;
    }

    /**
     * Only the first content is read. The result is null when the property is missing or empty, or
     * when its first content is not an extended item with the edge extension name.
     */
    private EdgeStructure getEdge(String propName) {
        PropertyHandle propHandle = this.handle.getPropertyHandle(propName);
        if (propHandle != null && propHandle.getContentCount() > 0)
            return (EdgeStructure) CubeStructureUtil
                    .getReportItem(propHandle.getContent(0),
                            EDGE_STRUCTURE_EXTENSION_NAME);
        return null;
    }

    public EdgeStructure getRowEdge() {
        return getEdge(ROW_EDGE_PROP);
    }

    public EdgeStructure getColumnEdge() {
        return getEdge(COLUMN_EDGE_PROP);
    }

    private EdgeStructure addEdge(String propName) throws SemanticException {
        PropertyHandle propHandle = this.handle.getPropertyHandle(propName);
        // A second edge is never added: a missing property, or one that already has content,
        // yields null and nothing is created.
        if (propHandle == null || propHandle.getContentCount() > 0)
            return null;
        // The edge is created in this element's module and then attached as the property's
        // content; if creation yields null, nothing is added and null is returned.
        EdgeStructure edge = CubeStructureUtil.createEdgeStructure(this.handle
                .getModuleHandle());
        if (edge != null)
            propHandle.add(edge.getModelHandle());
        return edge;
    }

    public EdgeStructure addRowEdge() throws SemanticException {
        return addEdge(ROW_EDGE_PROP);
    }

    public EdgeStructure addColumnEdge() throws SemanticException {
        return addEdge(COLUMN_EDGE_PROP);
    }

    public int getMeasureCount() {
        // Assumes the measures property exists, since getItems is called on it directly; a null
        // item list counts as zero measures.
        List list = handle.getPropertyHandle(MEASURES_PROP).getItems();
        return list == null ? 0 : list.size();
    }

    public MeasureHandle getMeasure(String name) {
        List list = handle.getPropertyHandle(MEASURES_PROP).getItems();
        if (list != null) {
            MeasureHandle measure;
            String cubeMeasureName;
            for (int i = 0; i < list.size(); i++) {
                measure = (MeasureHandle) list.get(i);
                if (measure != null) {
                    // Because && binds tighter than ||, this matches a non-null measure name equal
                    // to name, or a null measure name when name is also null. The first match in
                    // list order wins.
                    if ((cubeMeasureName = measure.getName()) != null
                            && cubeMeasureName.equals(name) || cubeMeasureName == null && name == null)
                        return measure;
                }
            }
        }
        return null;
    }

    public MeasureHandle getMeasure(int index) {
        List list = handle.getPropertyHandle(MEASURES_PROP).getItems();
        // There is no bounds check, so an index outside the list throws from List.get.
        if (list != null)
            return (MeasureHandle) list.get(index);
        return null;
    }

    public void addMeasure(MeasureHandle measureHandle)
            throws SemanticException {
        handle.getPropertyHandle(MEASURES_PROP).addItem(measureHandle);
    }

    public void removeMeasure(String name) throws SemanticException {
        List list = handle.getPropertyHandle(MEASURES_PROP).getItems();
        if (list != null) {
            MeasureHandle measure;
            String cubeMeasureName;
            for (int i = 0; i < list.size(); i++) {
                measure = (MeasureHandle) list.get(i);
                if (measure != null) {
                    if ((cubeMeasureName = measure.getName()) != null
                            && cubeMeasureName.equals(name) || cubeMeasureName == null && name == null) {
                        // Only the first matching measure is removed, by its position, and the
                        // loop stops; later measures with the same name stay.
                        handle.getPropertyHandle(MEASURES_PROP).removeItem(i);
                        return;
                    }
                }
            }
        }
    }

    public void removeMeasure(int index) throws SemanticException {
        handle.getPropertyHandle(MEASURES_PROP).removeItem(index);
    }

    public List<FilterConditionElementHandle> getFilters()
            throws ExtendedElementException {
        // A missing property yields Collections.emptyList, which cannot be modified. Otherwise a
        // new ArrayList is built from the contents in order.
        PropertyHandle ph = handle.getPropertyHandle(FILTER_PROP);
        if (ph == null)
            return Collections.emptyList();
        List<FilterConditionElementHandle> filters = new ArrayList<FilterConditionElementHandle>();
        for (int i = 0; i < ph.getContentCount(); i++) {
            // Each content is cast unchecked, so a content that is not a filter condition throws
            // ClassCastException.
            filters.add((FilterConditionElementHandle) ph.getContent(i));
        }
        return filters;
    }

    public void addFilter(FilterConditionElementHandle filter)
            throws SemanticException {
        PropertyHandle ph = handle.getPropertyHandle(FILTER_PROP);
        // A missing property or a null filter makes this a silent no-op rather than an error.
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
        ph.drop(filter);
    }

    public void removeFilter(int pos) throws SemanticException {
        PropertyHandle ph = handle.getPropertyHandle(FILTER_PROP);
        if (ph == null)
            return;
        // Drops by position; unlike removeMeasure(int), a missing property is tolerated here.
        ph.drop(pos);
    }

}
