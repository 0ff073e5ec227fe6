package pivot;

import sheet.CellArea;
import sheet.Worksheet2;
import sheet.Workbook;

import app.binary.CodeEnum;
import app.binary.EncryptionException;
import app.binary.LocalizedException;

/**
 * This function will allow you to access a specific pivot table in a worksheet and perform operations on the table
 *
 */

public interface PivotTable
{
    /**
     * This method will allow you to add a new calculated field to the pivot table.
     *
     * @param		name		Name.
     * @param		formula		Formula.
     *
     * @return		pivot field object representing the added field.
     */
    PivotField4 addCalculatedField( String name, String formula )
               throws PivotErrors, PivotResources, PivotRangeException, LocalizedException;


    /**
     * This method will allow you to add a new calculated field to the pivot table.
     *
     * @param		name		Name.
     * @param		formula		Formula (IN LOCAL FORMAT!).
     *
     * @return		pivot field object representing the added field.
     */
    PivotField4 addCalculatedFieldLocal( String name, String formula )
		throws EncryptionException, PivotErrors, PivotResources, PivotRangeException, LocalizedException;


    /**
     * This method will allow you to apply a definition to a pivot table
     *
     * @param		definition		pivot table definition.
     *
     * @return		returns pivot table this definition applies to
     */
    PivotTable applyDefinition( PivotDefinition definition )
                   throws PivotResources, PivotRangeException, PivotSubtotalException, PivotDefinitionException, LocalizedException;


    /**
     * This method will check to see if you can add a new calculated field to the pivot table.
     */
    void checkCanAddCalculatedField(  )
         throws PivotRangeException, LocalizedException;


    /**
     * This method will check if this is a valid pivot range.
     */
    void checkIsValidPivotRange(  )
         throws PivotRangeException, LocalizedException;


    /**
     * This method will allow you to delete a calculated field from the pivot table.
     *
     * @param		name		Name.
     */
    void deleteCalculatedField( String name )
         throws PivotRangeException, LocalizedException;


    /**
     * This method will allow you to delete a specific formula from the pivot table.
     *
     * @param		index		Index of the formula to delete (0 based like arrays).
     */
    void deleteFormula( int index )
         throws PivotRangeException, LocalizedException;


    /**
     * Overload of deleteFormula(int) with an extra fRefresh flag.
     */
    void deleteFormula( int iFormula, boolean fRefresh )
         throws PivotRangeException, LocalizedException;


    /**
     * This method will return the formula contents of a data field
     *
     * @param		index		Index of the formula (0 based like arrays)
     */
    String getFormula( int index )
               throws PivotSubtotalException, LocalizedException;


    /**
     * This method will return the formula contents of a data field IN LOCAL FORMAT!
     *
     * @param		index		Index of the formula (0 based like arrays)
     */
    String getFormulaLocal( int index );


    /**
     * This method will return the number of formulas.
     */
    int getFormulaCount(  );


    /**
     * This method will return the name of the formula.
     *
     * @param		index		Index of the formula (0 based like arrays)
     */
    String getFormulaName( int index );


    /**
     * This method will return name of the range.
     */
    String getName(  );


    /**
     * This method will return the field with the given name.
     *
     * @param		name		Name of the field.
     */
    PivotField4 getField( String name );


    /**
     * This method will return if the drill down feature is enabled on this pivot table.
     */
    boolean isDrillDownEnabled(  );


    /**
     * This method will list all the formulas of the pivot table into a worksheet.
     */
    Worksheet2 listFormulas(  )
              throws LocalizedException;


    /**
     * This method will return the area of the given type.
     *
     * @param		type		Area type.
     */
    AnchorSet getArea( EArea type );


    /**
     * This method will set the format of the output Pivot Table.
     *
     * @param		format		Specifies the format type.
     */
    void setAutoFormat( EAutoFormat format )
         throws EncryptionException, PivotErrors, LocalizedException;


    /**
     * This method will return the format type of the output Pivot table.
     */
    EAutoFormat getAutoFormat(  );


    /**
     * Returns the cell area the table occupies, as a CellArea.
     */
    CellArea getBounds(  );


    PivotDefinition getDefinition(  );


    /**
     * Overload of getField(String) by position, alongside getFieldCount().
     */
    PivotField4 getField( int index );


    int getFieldCount(  );


    /**
     * Calculated fields are counted and fetched apart from getFieldCount() and getField(int).
     */
    int getCalculatedFieldCount(  );


    PivotField4 getCalculatedField( int i );


    PivotField4 getDataField(  );


    /**
     * This method will move formula to a new index.
     *
     * @param		from		The formula index.
     * @param		to		The new formula index.
     */
    void moveFormula( int from, int to )
         throws PivotSubtotalException, PivotRangeException, LocalizedException;


    /**
     * Overload of moveFormula(int, int) with an extra bUpdate flag. It declares the same checked
     * exceptions.
     */
    void moveFormula( int from, int to, boolean bUpdate )
         throws PivotSubtotalException, PivotRangeException, LocalizedException;


    /**
     * This method will apply all the changes to a pivot table.
     */
    void refresh(  )
         throws EncryptionException, PivotErrors, PivotDefinitionException, LocalizedException;


    /**
     * Gets the workbook.
     *
     * @return		Book.
     */
    Workbook getBook(  );


    /********************** ENUMS **************************
      */
	final class EAutoFormat extends CodeEnum
		{
		/**
		 * The class is final and the constructor protected, so these constants are the only
		 * instances. Codes are not in declaration order: eClassic is 0, eReport1 to eReport10 are
		 * 1 to 10, eTable1 to eTable10 are 11 to 20, and eNone is 21 even though it is declared
		 * second.
		 */
		protected EAutoFormat(short code)	{ super(code); } 
		
		public static final EAutoFormat eClassic	= new EAutoFormat((short)0);
		public static final EAutoFormat eNone		= new EAutoFormat((short)21);
		public static final EAutoFormat eReport1	= new EAutoFormat((short)1);
		public static final EAutoFormat eReport2	= new EAutoFormat((short)2);
		public static final EAutoFormat eReport3	= new EAutoFormat((short)3);
		public static final EAutoFormat eReport4	= new EAutoFormat((short)4);
		public static final EAutoFormat eReport5	= new EAutoFormat((short)5);
		public static final EAutoFormat eReport6	= new EAutoFormat((short)6);
		public static final EAutoFormat eReport7	= new EAutoFormat((short)7);
		public static final EAutoFormat eReport8	= new EAutoFormat((short)8);
		public static final EAutoFormat eReport9	= new EAutoFormat((short)9);
		public static final EAutoFormat eReport10	= new EAutoFormat((short)10);
		public static final EAutoFormat eTable1		= new EAutoFormat((short)11);
		public static final EAutoFormat eTable2		= new EAutoFormat((short)12);
		public static final EAutoFormat eTable3		= new EAutoFormat((short)13);
		public static final EAutoFormat eTable4		= new EAutoFormat((short)14);
		public static final EAutoFormat eTable5		= new EAutoFormat((short)15);
		public static final EAutoFormat eTable6		= new EAutoFormat((short)16);
		public static final EAutoFormat eTable7		= new EAutoFormat((short)17);
		public static final EAutoFormat eTable8		= new EAutoFormat((short)18);
		public static final EAutoFormat eTable9		= new EAutoFormat((short)19);
		public static final EAutoFormat eTable10	= new EAutoFormat((short)20);
		}

	/**
	 * Area kinds keyed by codes 0 to 4. The constructor is private, so only these five instances
	 * exist.
	 */
	static class EArea extends CodeEnum
		{
		public static final EArea none	= new EArea((short)0x0000);
		public static final EArea row		= new EArea((short)0x0001);
		public static final EArea column	= new EArea((short)0x0002);
		public static final EArea page	= new EArea((short)0x0003);
		public static final EArea data	= new EArea((short)0x0004);
	
		private EArea(short code)	{ super(code); } 
		
		protected static EArea fromCode(short c)
				{
				switch (c)
					{
					case 0x0001:	return row;
					case 0x0002:	return column;
					case 0x0003:	return page;
					case 0x0004:	return data;
					
					// Any code outside 1 to 4, including 0 and negative values, maps to none, so
					// fromCode never returns null.
					default:			return none;
					}
				}
		}
}
