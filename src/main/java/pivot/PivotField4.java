package pivot;

import app.binary.EncryptionException;
import app.binary.LocalizedException;
import app.binary.ReferenceException;

/**
 *  Represents a pivot field within a pivot table.
 */
public interface PivotField4
{
    /**
     * ^local=Add a calculated item to the pivot field.^
     *
     * @param calculatedItemName The name of the calculated item (in English).
     * @param formulaEnglish     The formula used to compute the calculated item (in English).
     * @return                   The added item.
     */
    public PivotDataField addCalculatedItem(String calculatedItemName, String formulaEnglish)
            throws PivotErrors, PivotResources, PivotRangeException, LocalizedException;

    /**
     *  ^local=Add a calculated item to the pivot field using local syntax.^
     *
     * @param calculatedItemName    The name of the calculated item (in the local language).
     * @param formulaLocal          The formula used to compute the calculated item (in the local language).
     * @return                      The added item.
     */
    public PivotDataField addCalculatedItemLocal(String calculatedItemName, String formulaLocal)
            throws PivotRangeException, LocalizedException;

    /**
     * ^local=Applies a field group definition to the field.^
     */
    public void applyFieldGroupDef(RangeSpinner fieldGroupSpec)
            throws PivotRangeException, PivotErrors, PivotError, LocalizedException;

    /**
     * ^local=Checks whether the field can be added to the given area.^
     */
    public boolean canAddToArea(AnchorSet area);

    /**
     * ^local=Checks whether adding a calculated item is allowed for this field.^
     */
    public void checkCanAddCalculatedItem()
            throws PivotErrors, PivotRangeException, LocalizedException;

    /**
     * ^local=Checks whether showing the date group dialog is allowed for this field.^
     */
    public void checkCanShowDateGroupDialog()
            throws PivotRangeException, LocalizedException;

   /**
    * ^local=Checks whether showing the field settings is allowed for this field.^
    */
   public void checkCanShowFieldSettings()
          throws PivotRangeException, LocalizedException;

   /**
    * ^local=Checks whether showing the field item filter dialog is allowed for this field.^
    */
   public void checkCanShowItemFilterDlg()
         throws PivotRangeException, LocalizedException;

   /**
    * ^local=Checks whether showing the numeric group dialog is allowed for this field.^
    */
   public void checkCanShowNumericGroupDialog()
         throws PivotRangeException, LocalizedException;

   /**
    * ^local=Creates a field group definition.^
    */
   public RangeSpinner createFieldGroupDef()
         throws PivotRangeException, LocalizedException;

   /**
    * ^local=Deletes a calculated item from the pivot field.^
    * @param calculatedItemName  The name of the calculated item to delete.
    */
   public void deleteCalculatedItem(String calculatedItemName)
         throws PivotRangeException, LocalizedException;

   /**
    * ^local=Returns the calculated item at the given index.^
    * @param index          The index (0...getCalculatedItemCount() - 1).
    */
   public PivotDataField getCalculatedItem(int index);

   /**
    * ^local=Returns the number of calculated items.^
    */
   public int getCalculatedItemCount();

   /**
    * ^local=Returns whether the field has calculated items.^
    */
   public boolean hasCalculatedItem();

   /**
    * ^local=Returns the data field settings.^
    */
   public PivotFieldItems getDataFieldSettings();

   /**
    * ^local=Returns the field group definition.^
    */
   public RangeSpinner getFieldGroupDef();

   /**
    * ^local=Returns the field settings.^
    */
   public PivotField2 getFieldSettings();

   /**
    * ^local=Returns the formula (in English) of the calculated field.^
    */
   public String getFormula();

   /**
    * ^local=Returns the formula (in the local language) of the calculated field.^
    */
   public String getFormulaLocal();

   /**
    * ^local=Returns the item with the given name.^
    * @param itemName       The item name.
    */
   public PivotDataField getItem(String itemName);

   /**
    * ^local=Returns the item at the given index.^
    * @param index The index (0...getItemCount() - 1).
    */
   public PivotDataField getItem(int index)
         throws ReferenceException, LocalizedException;

   /**
    * ^local=Returns the number of items of the pivot field.^
    */
   public int getItemCount();

   /**
    * ^local=Returns the name of the pivot field.^
    */
   public String getName();

   /**
    * ^local=Returns the area the field is placed in.^
    */
   public PivotTable.EArea getOrientation();

   /**
    * ^local=Returns the current page field item.^
    */
   public PivotDataField getPage()
         throws PivotErrors, LocalizedException;

   /**
    * ^local=Returns the current page field items.^
    */
   public PivotDataField[] getPageItems()
         throws PivotErrors, LocalizedException;

   /**
    * ^local=Returns the position of the field within its area.^
    */
   public int getPosition();

   /**
    * ^local=Returns the name of the pivot source.^
    */
   public String getSourceName();

   /**
    * ^local=Returns the summarized pivot field at the given index.^
    * @param aggregateIdx   The index (0...getSummaryCount() - 1).
    */
   public PivotField4 getSummary(int aggregateIdx)
         throws PivotErrors, ReferenceException, LocalizedException;

   /**
    * ^local=Returns the number of summarized pivot fields of the data field.^
    */
   public int getSummaryCount();

   /**
    * ^local=Returns the summary field settings.^
    */
   public DataFieldSettings getSummaryFieldSettings();

   /**
    * ^local=Hides the field.^
    */
   public void hide()
         throws EncryptionException, PivotRangeException, PivotError, LocalizedException;

   /**
    * ^local=Returns whether a field is a calculated field.^
    */
   public boolean isCalculated();

   /**
    * ^local=Returns whether this field is a data field.^
    */
   public boolean isDataField();

   /**
    * Returns whether this field has been deleted.
    */
   public boolean isDeleted();

   /**
    * ^local=Returns whether this field is grouped.^
    */
   public boolean isGrouped();

   /**
    * ^local=Returns whether this field is an inner field.^
    */
   public boolean isInner();

   /**
    * ^local=Returns whether this field has numeric items.^
    */
   public boolean isNumeric();

   /**
    * Returns whether this is a summarized field.
    */
   public boolean isSummary();

   /**
    * ^local=Assigns new data field settings to this field.^
    */
   public void setDataFieldSettings(PivotFieldItems dataFieldSettings)
         throws PivotErrors, PivotRangeException, LocalizedException;

   /**
    * ^local=Assigns new field settings to this field.^
    */
   public void setFieldSettings(PivotField2 fieldSettings)
         throws PivotRangeException, LocalizedException;

   /**
    * ^local=Sets the formula of a calculated field from a formula (in English).^
    */
   public void setFormula(String formulaEnglish)
         throws EncryptionException, PivotErrors, PivotResources, PivotRangeException, LocalizedException;

   /**
    * ^local=Sets the formula of a calculated field from a formula (in the local language).^
    */
   public void setFormulaLocal(String formulaLocal)
         throws EncryptionException, PivotErrors, PivotResources, PivotRangeException, LocalizedException;

   /**
    * ^local=Sets the name of the field.^
    */
   public void setName(String userName)
         throws PivotRangeException, PivotNameException, PivotResources, LocalizedException;

   /**
    * ^local=Sets the page field item by name.^
    */
   public void setPage(String pageFieldItem)
         throws PivotRangeException, PivotErrors, LocalizedException;

   /**
    * ^local=Sets the page field item.^
    */
   public void setPage(PivotDataField field)
         throws PivotRangeException, PivotErrors, LocalizedException;

   /**
    * ^local=Sets the position of the field within its area.^
    */
   public void setPosition(int position)
         throws EncryptionException, PivotRangeException, PivotErrors, PivotError, LocalizedException;

   /**
    * ^local=Assigns new summary field settings to this field.^
    */
   public void setSummaryFieldSettings(DataFieldSettings dataFieldSettings)
         throws PivotRangeException, LocalizedException;

    /**
     * Interface methods are implicitly public, so leaving out the modifier does not narrow access.
     * Implementations may throw no checked exception other than LocalizedException and its
     * subtypes.
     */
    void ungroup() throws LocalizedException;
}
