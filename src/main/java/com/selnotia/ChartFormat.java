package com.selnotia;

import chart.DataPointFormat;
import chart.LineFormat;
import app.drawing.FillFormatSpec;

import app.paint.FontFormat;

/**
 * A string format usually for chart elements.
 */
public class ChartFormat {
	//marker styles
	/**Marker style: No Mark*/
	public static final short eMarkerNone=(0);
	/**Marker style: Square*/
	public static final short eMarkerSquare=(1);
	/**Marker style: Diamond*/
	public static final short eMarkerDiamond=(2);
	/**Marker style: Triangle*/
	public static final short eMarkerTriangle=(3);
	/**Marker style: X*/
	public static final short eMarkerX=(4);
	/**Marker style: Star*/
	public static final short eMarkerStar=(5);	
	/**Marker style: DowJonesClose*/
	public static final short eMarkerDowJonesClose=(6);	
	/**Marker style: StdDeviation*/
	public static final short eMarkerStdDeviation=(7);
	/**Marker style: Circle*/
	public static final short eMarkerCircle=(8);
	/**Marker style: Plus*/
	public static final short eMarkerPlus=(9);
	/**Marker style: DownTriangle*/
	public static final short eMarkerDownTriangle=(10);	
	/**Marker style: DowJonesOpen*/
	public static final short eMarkerDowJonesOpen=(11);

	/**Data label position: default*/
	public static final short eDataLabelPositionDefault=(0);	
	/**Data label position: outside*/
	public static final short eDataLabelPositionOutside=(1);	
	/**Data label position: inside*/
	public static final short eDataLabelPositionInside=(2);	
	/**Data label position: center*/
	public static final short eDataLabelPositionCenter=(3);	
	/**Data label position: axis*/
	public static final short eDataLabelPositionAxis=(4);	
	/**Data label position: above*/
	public static final short eDataLabelPositionAbove=(5);	
	/**Data label position: below*/
	public static final short eDataLabelPositionBelow=(6);	
	/**Data label position: left*/
	public static final short eDataLabelPositionLeft=(7);	
	/**Data label position: right*/
	public static final short eDataLabelPositionRight=(8);	
	/**Data label position: auto*/
	public static final short eDataLabelPositionAuto=(9);	

	/**Data label type: No data label*/
	public static final short eDataLabelNone=(0);
	/**Data label type: Value*/
	public static final short eDataLabelValue=(1);
	/**Data label type: Percent*/
	public static final short eDataLabelPercent=(2);
	/**Data label type: Category*/
	public static final short eDataLabelCategory=(3);	
	/**Data label type: Category and Percent*/
	public static final short eDataLabelCategoryAndPercent=(4);	
	/**Data label type: Bubble size*/
	public static final short eDataLabelBubbleSize=(5);	

	/**Data label type mask: series name*/
	public static final short eDataLabelSeriesNameMask=(1);
	/**Data label type mask: x value*/
	public static final short eDataLabelXValueMask=(2);
	/**Data label type mask: y value*/
	public static final short eDataLabelYValueMask=(4);
	/**Data label type mask: percentage*/
	public static final short eDataLabelPercentageMask=(8);	
	/**Data label type mask: size value*/
	public static final short eDataLabelSizeValueMask=(16);	

	//Line styles
	/**Line style: Solid*/
	public static final short eLineSolid = (1);
	/**Line style: Dash*/
	public static final short eLineDash = (6);
	/**Line style: Dot*/
	public static final short eLineDot = (3);
	/**Line style: DashDot*/
	public static final short eLineDashDot = (7);
	/**Line style: DashDotDot*/
	public static final short eLineDashDotDot = (8);
	
	//line weights
	/**The thinnest line weight.*/
	public static final short eHairline = (0);
	/**Narrow line weight.*/
	public static final short eNarrow = (15);
	/**Middle line weight.*/
	public static final short eMedium = (30);
	/**Widest line weight.*/
	public static final short eWide = (45);
	
	private DataPointFormat target;
	ChartFormat(DataPointFormat target){
		this.target=target;	
	}
	DataPointFormat getTarget(){
		return target;
	}
	
	/**
	 * Gets data label position.
	 * @return data label position
	 */
	public short getDataLabelPosition(){
		return target.getDataLabelPosition();
	}	
	/**
	 * Sets data label position.
	 * @param position data label position(eDataLabelPositionAuto,eDataLabelPositionDefault,eDataLabelPositionOutside,eDataLabelPositionInside,eDataLabelPositionCenter,
	 * eDataLabelPositionAxis,eDataLabelPositionAbove,eDataLabelPositionBelow,eDataLabelPositionLeft or eDataLabelPositionRight)
	 * @throws Exception
	 */
	public void setDataLabelPosition(short position) throws Exception{
		target.setDataLabelPosition(position);
	}
		
	/**
	 * Gets data label separator.
	 * @return chart data label separator
	 */
	public String getDataLabelSeparator(){
		return target.getDataLabelSeparator();
	}
	/**
	 * Sets data label separator.
	 * @param separator data label separator
	 */
	public void setDataLabelSeparator(String separator){
		target.setDataLabelSeparator(separator);
	}
	
	/**
	 * Gets data label type.
	 * @return data label type (eDataLabelNone,eDataLabelValue,eDataLabelPercent,eDataLabelCategory,eDataLabelCategoryAndPercent or eDataLabelBubbleSize)
	 */
	public short getDataLabelType(){
		return target.getDataLabelType();
	}	
	/**
	 * Sets data label
	 * @param type data label
	 * @throws Exception
	 */
	public void setDataLabelType(short type) throws Exception{
		target.setDataLabelType(type);
	}
	
	/**
	 * Gets data label types.
	 * @return data label types mask(eDataLabelSeriesNameMask,eDataLabelXValueMask,eDataLabelYValueMask, 
	 * eDataLabelPercentageMask,eDataLabelSizeValueMask)
	 */
	public int getDataLabelTypes(){
		return target.getDataLabelTypes();
	}	
	/**
	 * Sets data label type
	 * @param types data label type(eDataLabelSeriesNameMask,eDataLabelXValueMask,eDataLabelYValueMask, 
	 * eDataLabelPercentageMask,eDataLabelSizeValueMask)
	 * @throws Exception
	 */
	public void setDataLabelTypes(int types) throws Exception{
		target.setDataLabelTypes(types);	
	}
		
	/**
	 * Gets marker background color.
	 * @return marker background color
	 */
	public int getMarkerBackground(){
		return target.getMarkerBackground();
	}
	/**
	 * Sets marker background color.
	 * @param color marker background color
	 */
	public void setMarkerBackground(int color){
		target.setMarkerBackground(color);
	}
	
	/**
	 * Gets marker foreground color.
	 * @return marker foreground color
	 */
	public int getMarkerForeground(){
		return target.getMarkerForeground();
	}	
	/**
	 * Sets marker foreground color.
	 * @param color marker foreground color
	 */
	public void setMarkerForeground(int color){
		target.setMarkerForeground(color);
	}
	
	/**
	 * Gets marker size.
	 * @return marker size
	 */
	public int getMarkerSize(){
		return target.getMarkerSize();
	}
	/**
	 * Sets marker size.
	 * @param size marker size
	 * @throws Exception
	 */
	public void setMarkerSize(int size) throws Exception{
		target.setMarkerSize(size);
	}
	
	/**
	 * Gets marker style.
	 * @return marker style (eMarkerSquare, eMarkerDiamond, eMarkerTriangle, eMarkerX, eMarkerStar, 
	 * eMarkerCircle, eMarkerPlus, eMarkerDownTriangle, eMarkerNone)
	 */
	public short getMarkerStyle(){
		return target.getMarkerStyle();
	}
	/**
	 * Sets marker style.
	 * @param style marker style(eMarkerSquare, eMarkerDiamond, eMarkerTriangle, eMarkerX, eMarkerStar, 
	 * eMarkerCircle, eMarkerPlus, eMarkerDownTriangle, eMarkerNone)
	 * @throws Exception
	 */
	public void setMarkerStyle(short style) throws Exception{
		target.setMarkerStyle(style);
	}
	
	/**
	 * Checks if fill with shadow.
	 * @return true if fill with shadow; otherwise returns false.
	 */
	public boolean isFillShadow(){
		return target.isFillShadow();
	}
	/**
	 * Sets if fill with shadow.
	 * @param shadow true for fill with shadow; otherwise false.
	 */
	public void setFillShadow(boolean shadow){
		target.setFillShadow(shadow);
	}
	
	/**
	 * Checks if marker style is auto.
	 * @return true if marker style is auto; otherwise returns false.
	 */
	public boolean isMarkerAuto(){
		return target.isMarkerAuto();
	}	
	/**
	 * Sets if marker style is auto.
	 * @param auto true for marker style to be auto; otherwise false.
	 */
	public void setMarkerAuto(boolean auto){
		target.setMarkerAuto(auto);
	}
	
	/**
	 * Checks if chart format value is linked to source data.
	 * @return true if chart format value is linked to source data; otherwise returns false.
	 */
	public boolean isValueFormatLinkedToDataSource(){
		return target.isValueFormatLinkedToDataSource();
	}
	
	/**
	 * Sets if value format linked to data source.
	 * @param linked true for the format linked to data source; otherwise false.
	 */
	public void setValueFormatLinkedToDataSource(boolean linked){
		target.setValueFormatLinkedToDataSource(linked);
	}		
	
	/*-----------------Here from drawing fill---------------*/
	/**
	 * Checks if fill is auto.
	 * @return true for fill is auto; otherwise false.
	 */
	public boolean isFillAuto(){
		return target.fill().isAuto();
	}
	
	/**
	 * Sets if fill is auto.
	 * @param auto true for fill is auto; otherwise false.
	 */
	public void setFillAuto(boolean auto){
		target.fill().setAuto(auto);
	}
	
	/**
	 * Gets fill background color.
	 * @return fill background color
	 */
	public int getBackColor(){
		return target.fill().getBackColor();
	}
	
	/**
	 * Sets fill background color.
	 * @param bc fill background color
	 */
	public void setBackColor(int bc){
		target.fill().setBackColor(bc);
	}
	
	/**
	 * Gets fill foreground color.
	 * @return fill foreground color
	 */
	public int getForeColor(){
		return target.fill().getForeColor();
	}
	
	/**
	 * Sets fill foreground color.
	 * @param fc fill foreground color
	 */
	public void setForeColor(int fc){
		target.fill().setForeColor(fc);
	}
	
	/**
	 * Checks if solid fill.
	 * @return true if solid fill; otherwise returns false.
	 */
	public boolean isSolid(){
		return target.fill().isSolid();
	}
	
	/**
	 * Set fill style to solid.
	 */
	public void setSolid(){
		target.fill().setSolid();
	}
	
	/**
	 * Sets fill style to gradient.
	 */
	public void setGradient(){
		target.fill().setTwoColorGradient(FillFormatSpec.eGradientHorizontal, (short)1);
	}
	
	//**************************************line format**********************/
	/**
	 * Gets line color.
	 * @return line color
	 */
	public int getLineColor(){
		return target.line().getColor();
	}
	
	/**
	 * Sets line color
	 * @param color line color
	 */
	public void setLineColor(int color){
		target.line().setColor(color);
	}
	
	/**
	 * Checks if line is auto.
	 * @return true if line format is auto; otherwise returns false.
	 */
	public boolean isAuto(){
		return target.line().isAuto();
	}
	
	/**
	 * Sets auto
	 */
	public void setAuto(){
		target.line().setAuto();
	}
	
	/**
	 * Checks if no line style.
	 * @return true if line style is none; otherwise returns false.
	 */
	public boolean isNone(){
		return target.line().isNone();
	}
	
	/**
	 * Sets none
	 */
	public void setNone(){
		target.line().setNone();
	}
	
	/**
	 * Sets custom.
	 */
	public void setCustom(){
		target.line().setCustom();
	}
	
	/**
	 * Gets custom line style.
	 * @return custom line style (eLineSolid, eLineDash, eLineDot, eLineDashDot, eLineDashDotDot).
	 */
	public short getStyle(){
		return target.line().getStyle().getValue();
	}
	
	/**
	 * Sets custom line style
	 * @param style custom line style(eLineSolid, eLineDash, eLineDot, eLineDashDot, eLineDashDotDot)
	 */
	public void setStyle(short style){
		target.line().setStyle(new LineFormat.EStyle(style));
	}
	
	/**
	 * Gets custom line weight.
	 * @return custom line weight (eHairline, eNarrow, eMedium, eWide)
	 */
	public short getWeight(){
		return target.line().getWeight().getValue();
	}
	
	/**
	 * Sets custom line weight.
	 * @param weight custom line weight (eHairline, eNarrow, eMedium, eWide)
	 */
	public void setWeight(short weight){
		target.line().setWeight(new LineFormat.EWeight(weight));
	}//-----------end of line format
	
	/**
	 * Gets font name.
	 * @return the name of font
	 */
	public String getFontName(){
		return target.font().getName();
	}
	/**
	 * Sets font name.
	 * @param name font name.
	 */
	public void setFontName(String name){
		target.font().setName(name);
	}
	
	/**
	 * Gets font size.
	 * @return the size of font
	 */
	public int getFontSize(){
		return target.font().getSizeTwips();
	}
	/**
	 * Sets font size.
	 * @param size font size.
	 */
	public void setFontSize(int size){
		try{
			target.font().setSizeTwips(size);
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * Checks if font is italic.
	 * @return true if font is italic; otherwise returns false.
	 */
	public boolean getFontItalic(){
		return target.font().isItalic();
	}
	/**
	 * Sets italic font
	 * @param italic true for italic style; otherwise false.
	 */
	public void setFontItalic(boolean italic){
		target.font().setItalic(italic);
	}
	
	/**
	 * Checks if font is underlined.
	 * @return true if font is underlined; otherwise returns false.
	 */
	public boolean getFontUnderline(){
		return target.font().getUnderline()!=FontFormat.eUnderlineNone;
	}	
	/**
	 * Sets underline style to font
	 * @param underline true for underline style; otherwise false.
	 */
	public void setFontUnderline(boolean underline){
		target.font().setUnderline(underline?FontFormat.eUnderlineSingle:FontFormat.eUnderlineNone);
	}
	
	/**
	 * Gets if font is bold.
	 * @return true if font is bold; otherwise returns false.
	 */
	public boolean getFontBold(){
		return target.font().isBold();
	}	
	/**
	 * Sets bold font
	 * @param bold true for bold font; otherwise false.
	 */
	public void setFontBold(boolean bold){
		target.font().setBold(bold);
	}
	
	/**
	 * Gets font color.
	 * @return the color of font
	 */
	public int getFontColor(){
		return target.font().getColor();
	}
	/**
	 * Sets font color.
	 * @param color font color.
	 */
	public void setFontColor(int color){
		target.font().setColor(color);
	}	
	
	/**
	 * Checks if font is autoscale
	 * @return true if font is autoscale; otherwise returns false.
	 */
	public boolean isAutoScale(){
		return target.font().isAutoScale();
	}
	/**
	 * Sets autoscale font
	 * @param autoScale true for auto scale font; otherwise false.
	 */
	public void setAutoScale(boolean autoScale){
		target.font().setAutoScale(autoScale);
	}	

}
