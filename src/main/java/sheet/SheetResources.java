/*
 * Supplies the sheet module's localized resources, one instance per UI locale, and looks up
 * resource data by index. getResources first tries the lock group's per-class cache, then a shared
 * registry guarded by its own monitor, and only then builds a new instance. It records the result
 * in both places so later calls for the same locale return the same object. The class id from
 * nextClassId keys this class's entries in the lock group and is passed to the base constructor.
 */
package sheet;

import app.binary.FormatRegistry;
import app.binary.LocaleObject;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.binary.ResourceBase;

public class SheetResources extends ResourceBase implements ResourceBase.UIClassGroup
{
    static                  Class   resourcesClass;
    /**
     * The empty strings fill slots without naming a key, so each real key keeps its position in
     * the sequence.
     */
    protected static final String[] resourceKeys =
    {
        "rscCorruptFile", "rscUnexpectedEOF", "rscUnsupportedExcelFeature", "", // Just placeholder
        "rscUnableToOverwrite",
        "rscUnsupportedOldFileFormat", "rscUnableToReadBook", "rscUnlocatedError", "rscUnlocatedErrorNoSource",
        "rscDuplicateSheetName",
        "rscDuplicateCodeName", "rscFreezePanesConflict", "rscLockedCells", "rscSheetIsProtected",
        "rscPartialMergedCell",
        "rscPartialArrayFormula", "rscNoMultipleSheets", "",        // Just placeholder
        "rscInsertShiftOffWorkbook", "rscOnlyOneArea", "rscPasteOverflowsSheet",
        "rscBadExtractRange", "rscReportPreviewException", "rscBookIsProtected", "",
        "rscValidationFailed",
        "rscOnlyOneCell", "rscLastSheet", "rscCopyPasteOverlap", "rscIllegalRange", "rscDuplicateObjectName",
        "rscErrorInvalidObjectType", "rscNoFormulaWithValidationRule", "rscValidationRuleFailed",
        "rscBadValidationRule",
        "rscInvalidSheetName",
        "rscInvalidCodeName", "rscNoSingleRowColumnSource", "rscMissingRowFieldName", "rscMissingColumnFieldName",
        "rscInvalidSourceReference", "rscMatrixScriptError", "rscBadOrMissingExcelTemplate", "rscOdaNotConfigured",
        "rscSheetsMustBeAdjacent",
        "rscCannotDeleteLastSheet",
        "rscAutoFillItems1", "rscAutoFillItems2", "rscAutoFillItems3", "rscAutoFillItems4", "rscAutoFillItems5",
        "rscAutoFillItems6", "rscAutoFillItems7", "rscAutoFillItems8", "rscAutoFillItems9", "rscAutoFillItems10",
        "rscAutoFillItems11", "rscAutoFillItems12",
        "rscUnsupportedSheetType",
        "rscUnsupportedVBModule",
        "rscUnsupportedMacroSheet",
        "rscHiddenFormat",
        "rscCaptionHeaderText",
        "rscConfirmClearSelectedCells", "rscCaptionClearSelectedCells",
        "rscConfirmClearSelectedObjects", "rscCaptionClearSelectedObjects",
        "rscCaptionCellText",
        "rscCopyFormatsOverlappingRanges", "rscCopyingFormatsNewCells",
        "rscCaptionFormatPainter",
        "rscSheetNamePrompt", "rscMoveSheet", "rscCopySheet", "rscInsertWorksheet", "rscRenameSheet",
        "rscNoScriptOnRootSection", "rscNoScriptOnLeafSection", "rscNoScriptOnMultipleSections",
        "rscNoSectionSelected",
        "rscAutoFilterAll", "rscAutoFilterTop10", "rscAutoFilterCustom", "rscAutoFilterBlanks", "rscAutoFilterNonBlanks",
        "rscObjButtonText", "rscObjCheckBoxText", "rscObjRadioButtonText",
        "rscDefaultPrintHeader", "rscDefaultPrintFooter",
        "rscUndoEdit", "rscUndoEntry", "rscUndoArrayFormulaEntry",
        "rscUndoRowHeight", "rscUndoColumnWidth", "rscUndoFillRange", "rscUndoFillDown", "rscUndoFillRight",
        "rscUndoCopyRange", "rscUndoMoveRange", "rscUndoClearRange",
        "rscUndoFormatCells",
        "rscUndoCreateObject", "rscUndoEditObject", "rscUndoDeleteObject",
        "rscUndoEditSection",
        "",
        "rscEditCopy", "rscEditPaste", "rscEditPasteSpecial",
        "rscRange", "rscHeader", "rscDetail", "rscFooter" ,
        "",
        "rscParameter"
    };

    protected static final String[] add =
    {
    };
    /**
     * Every entry is empty, and getResourceData returns one of these after mapping its index, so
     * it yields an empty string or null.
     */
    private static final String[] addLocaleObj =
    {
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "",
        "",
        "",
        "",
        "", "",
        "",
        "",
        "",
        "",
        "",
        "",
        "", "",
        "",
        "",
        "",
        "", "",
        "", "",
        "", "",
        "",
        "",
        "",
        "",
        "", "",
        "",
        "",
        "",
        "",
        "", "",
        "",
        "",
        "",
        "", "", "", "", "",
        "", "", "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "", "", "",
        "", "",
        "",
        "", "",
        "", "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", ""
    };
    /**
     * Assigned once when the class is initialized, it is both the base-class id and the key used
     * with the lock group's cache.
     */
    private static int resourceClass    = nextClassId();
    /**
     * A registry of created instances shared by all callers, also used as the lock for creating
     * them, so two threads cannot both build an instance for the same locale.
     */
    private static FormatRegistry createLocalizedInstance = new FormatRegistry(4);

    public String getResourceData(int i)
    {
        // A negative result from lookupIndex means there is no entry, which returns null instead
        // of indexing the array.
        i = lookupIndex(i,1073741824);
        return i >= 0 ? addLocaleObj[i] : null;
    }

    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError with the original kept as the
     * cause.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException notfoundexception)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(notfoundexception);
        }
    }


    public SheetResources()
    {
        super(resourceClass);
    }

    public static SheetResources getResources(LockGroup resLocker)
    {
        // With no lock group the locale is 0, which the two-argument form replaces with the
        // default locale.
        return getResources(resLocker,resLocker != null ? resLocker.getUILocale() : 0);
    }

    public static SheetResources getResources(LockGroup resLocker, int lcidUI)
    {
        if(lcidUI == 0)
            lcidUI = LocaleUtil.getDefault();

        LocaleObject    locObject   = null;
        // First level: the lock group's cached object for this class and locale.
        if(resLocker != null)
            locObject   = resLocker.getLocaleObj(resourceClass,0,lcidUI);

        SheetResources  resources;
        if(locObject == null)
        {
            synchronized(createLocalizedInstance)
            {
                // Second level: checked again inside the lock, since another thread may have
                // registered this locale after the first miss.
                locObject   = createLocalizedInstance.get(0,lcidUI);
                if(locObject == null)
                {
                //  Create the resources for the particular locale
                    try
                    {
                        // This calls a method, not the registry field of the same name, because
                        // Java keeps field and method names apart. The class object is loaded once
                        // and then cached in resourcesClass.
                        resources   = (SheetResources)createLocalizedInstance(
                            resourcesClass != null ? resourcesClass : (resourcesClass = classForName("")),
                            lcidUI);
                    }
                    catch(Throwable throwable)
                    {
                    //  Fall back to the base resources
                        resources   = new SheetResources();
                    }
                //  Set locale before putting in list or else the lookup won't
                //      be successful
                    resources.m_lcidUI  = lcidUI;
                    // Reached only on a registry miss inside the lock, so each locale is
                    // registered at most once here.
                    createLocalizedInstance.add(resources);
                }
                else
                    resources   = (SheetResources)locObject;
            }
            // Done outside the registry lock, so on a later call with this lock group the
            // first-level lookup succeeds and skips the lock entirely.
            if(resLocker != null)
                resLocker.addLocaleObj(resources);
        }
        else
            resources   = (SheetResources)locObject;
        return resources;
    }
}
