/*
 * Supplies a chart's localized UI strings through one resource object per UI locale.
 * getResources(gc) takes the locale from the lock group, or 0 for no group, and the two-argument
 * overload resolves the object. It checks the group's own cache first, then a shared registry
 * under a lock, and creates an instance by reflection or by the plain constructor. The new object
 * is stored in the registry and attached to the group. getResourceData turns an index into a
 * string from addLocaleObj, or null.
 */
package chart;

import app.binary.FormatRegistry;
import app.binary.LocaleObject;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.binary.ResourceBase;

/**
 * A bundle of localized strings for Chart.
 */
public class ChartResources extends ResourceBase implements ResourceBase.UIClassGroup {
    /**
     * Resource key names grouped by use: format strings, chart element names, axis names, trend
     * line types, pivot field roles, undo labels and custom text and XML slots.
     */
    protected static final String[] resourceKeys = new String[] {
        "rscSeriesFormat",
        "rscPointFormat",
        "rscPointValueFormat",
        "rscMoveFormat",
        "rscResizeFormat",
        "rscDataLabelFormat",
        "rscTrendLineFormat",
        "rscTrendLineTipFormat",
        "rscErrorBarsFormat",

        "rscChart",
        "",
        "rscChartTitle",
        "rscLegend",
        "rscLegendItem",
        "rscDataLabel",
        "rscDropLines",
        "rscSeriesLines",
        "rscHighLowLines",
        "rscMajorGridLines",
        "rscMinorGridLines",
        "rscDataLabelLines",

        "rscValueAxis",
        "rscCategoryAxis",
        "rscCategoryLabels",
        "rscSeriesAxis",
        "rscTimeAxis",
        "rscAxisTitle",
        "",
        "rscDownBars",
        "rscInvalidData",
        "",
        "rscLinear",
        "rscPolynomial",
        "rscExponential",
        "rscLogarithmic",
        "rscPower",
        "rscMovingAverage",
        "",
        "rscFloor",
        "rscWalls",
        "rscOther",
        "",

        "rscPTFieldData",
        "rscPTFieldPage",
        "rscPTFieldSeries",

        "rscUndoFormatChart",
        "rscUndoClear",
        "rscUndoAddTrendLine",
        "rscUndoRemoveTrendLine",
        "rscUndoUnExplode",
        "rscUndoChangePosition",
        "rscUndoAutoLayout",
        "rscUndoReset",

        "rscCustomText0",
        "rscCustomText1",
        "rscCustomText2",
        "rscCustomText3",
        "rscCustomText4",
        "rscCustomText5",
        "rscCustomText6",
        "rscCustomText7",
        "rscCustomText8",
        "rscCustomText9",
        "rscCustomText10",
        "rscCustomText11",

        "rscCustomXML0",
        "rscCustomXML1",
        "rscCustomXML2",
        "rscCustomXML3",
        "rscCustomXML4",
        "rscCustomXML5",
        "rscCustomXML6",
        "rscCustomXML7",
        "rscCustomXML8",
        "rscCustomXML9",
        "rscCustomXML10",
        "rscCustomXML11"
    };
    protected static final String[] add = new String[] {
    };

    /**
     * Maps the caller's index through the inherited lookupIndex with a fixed flag value; a
     * negative result means no entry and returns null, otherwise the mapped index selects from
     * addLocaleObj.
     */
    @Override
    public String getResourceData(int index) {
        index = lookupIndex(index, 1073741824);
        if (index >= 0) {
            return addLocaleObj[index];
        }
        return null;
    }

    /**
     * String table read only by getResourceData, at the position lookupIndex returns, so its order
     * must match that mapping.
     */
    private static final String[] addLocaleObj = new String[] {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",

        "",
        "",
        "",

        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",

        ""
    };

    /**
     * Cache of instances by locale, shared across all lock groups; the lookup and add in
     * getResources both run inside a block synchronized on this object.
     */
    private static FormatRegistry createLocalizedInstance = new FormatRegistry(4);
    /**
     * Filled on the first cache miss so classForName runs once; the write happens inside the
     * synchronized block.
     */
    static Class resourcesClass;

    /**
     * Assigned once at class initialization; it identifies this type to the base constructor and
     * to the group's locale cache lookup.
     */
    private static int classId = nextClassId();
    public ChartResources() {
        super(classId);
    }

    /**
     * Get the ChartResources object containing resource data for the UI locale of gc (the default locale if gc is null).
     */
    public static ChartResources getResources(LockGroup gc) {
        // With no group the locale is 0, which the overload replaces with the default locale.
        return getResources(gc, gc != null ? gc.getUILocale() : 0);
    }

    /**
     * Get the ChartResources object containing resource data for the specified UI locale (the default locale if the
     * m_lcidUI parameter is 0).
     */
    public static ChartResources getResources(LockGroup gc, int m_lcidUI) {
        // Replacing 0 here means the cache lookups and the stored m_lcidUI use the default
        // locale's id rather than 0.
        if (m_lcidUI == 0) {
            m_lcidUI = LocaleUtil.getDefault();
        }

        ChartResources bf = null;
        // Checking the group's own cache first avoids taking the shared lock on repeat calls.
        LocaleObject wb = gc != null ? gc.getLocaleObj(classId, 0, m_lcidUI) : null;
        if (wb == null) {
            // Look up or create the shared instance for this locale, then attach it to gc
            synchronized (createLocalizedInstance) {
                wb = createLocalizedInstance.get(0, m_lcidUI);
                if (wb == null) {
                    try {
                        // Any Throwable from reflection, including the NoClassDefFoundError thrown
                        // by classForName, falls through to the plain constructor below.
                        bf = (ChartResources) createLocalizedInstance(resourcesClass == null ? (resourcesClass = classForName("")) : resourcesClass, m_lcidUI);
                    } catch (Throwable e) {
                        // The fallback is cached like a normal instance, so later requests for
                        // this locale reuse it instead of retrying reflection.
                        bf = new ChartResources();
                    }
                    // The locale is set before add so the cached object carries the id it was
                    // requested under.
                    bf.m_lcidUI = m_lcidUI;
                    createLocalizedInstance.add(bf);
                } else {
                    bf = (ChartResources) wb;
                }
            }
            // Attaching happens outside the lock; a call without a group only fills the shared
            // registry.
            if (gc != null) {
                gc.addLocaleObj(bf);
            }
        } else {
            bf = (ChartResources) wb;
        }

        return bf;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Wraps the checked exception as an error while keeping its cause; getResources
            // catches it and uses the fallback.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
