package com.selnotia;

import sheet.HyperlinkTarget;
import sheet.CellRange2;

import R.Hyperlink;

/**
 * A hyperlink object
 */
public class HyperLink{
	/**Hyperlink type: A workbook range or a cell range*/
	public static final int kRange     = 0;
	/**Hyperlink type: An absolute URL*/
	public static final int kURLAbs    = 1;
	/**Hyperlink type: A relative URL*/
	public static final int kURLRel    = 2;
	/**Hyperlink type: An absolute (fully qualified) file specification*/
	public static final int kFileAbs   = 3;
	/**Hyperlink type: A file specification, relative to the path of the workbook file*/
	public static final int kFileRel   = 4;
	/**Hyperlink type: A Universal Naming Convention (UNC) path specification*/
	public static final int kNet       = 5; 
	
	private HyperlinkTarget target;
	HyperLink(HyperlinkTarget target){
		this.target=target;
	}
	HyperlinkTarget getTarget(){
		return target;
	}
	
	/**
	 * Gets the type of hyperlink
	 * @return The the type of hyperlink
	 */
	public int getType(){
		return target.getType();
	}
	
	/**
	 * Sets the type of hyperlink
	 * @param newType the type of hyperlink
	 */
	public void setType(int newType){
		Hyperlink.fromAPI(target).setType(newType);		
	}
	
	/**
	 * Gets the string of hyperlink
	 * @return the string of hyperlink
	 */
	public String getLinkString(){
		return target.getLinkString();
	}
	
	/**
	 * Sets the string of hyperlink
	 * @param newLinkString the string of hyperlink
	 */
	public void setLinkString(String newLinkString){
		Hyperlink.fromAPI(target).setLinkString(newLinkString);
	}
	
	/**
	 * Gets hyperlink tooltip string 
	 * @return the tooltip string of hyperlink
	 */
	public String getToolTipString(){
		return target.getToolTipString();
	}	
	/**
	 * Sets hyperlink tooltip string
	 * @param toolTip the tooltip string of hyperlink
	 */
	protected void setToolTip(String toolTip){
		Hyperlink.fromAPI(target).setToolTip(toolTip);
	}
	
	/**
	 * Gets the range of hyperlink
	 * @return the range of hyperlink
	 */
	public String getRange(){
		return target.getRange();
	}
	
	/** Sets hyperlink of this cell to point to a range of cells.
	 * @param firstRow zero based first row of range 
	 * @param firstColumn zero based first column of range 
	 * @param lastRow zero based last row of range 
	 * @param lastColumn zero based last column of range  
	 */
	public void setRange(int firstRow, int firstColumn, int lastRow,
			int lastColumn) {
		Hyperlink.fromAPI(target).add(new  CellRange2(firstRow,firstColumn,lastRow,lastColumn));
	}
}
