/*
 * Keeps a chart label's formatting: location, text style, font, font color index, number format
 * and wrap and reduce settings. A null font or a color index of -1 means the value comes from
 * getParentLabel(), and the setters store those markers whenever the new value equals the
 * parent's. writeTo/writeLabel read properties from a SeriesFormat2 into the label, while
 * applyAll/applyText save the label's effective values back into one. Labels are filled either
 * from defaults via init(boolean, boolean) or from another label via init(LabelBase) or
 * sharedCopy. Fonts carrying a size basis are rebuilt through createFont, and adjustFontSize
 * rescales them from the owner's pixel size.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.FormatFlag;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;
import app.binary.SortedArray;
import app.paint.Bounds;
import app.paint.Font;
import app.paint.Point2;
import app.paint.SizeBasis;
import app.paint.TextStyle;
import util.MathUtil;

public abstract class LabelBase extends SeriesFormat implements Label {
   public AutoBounds m_location;
   public TextStyle m_textStyle;
   public int m_iReduceFontHeight;
   public boolean m_bAllowCharacterWrap, m_bAutoWordWrap;

   public boolean m_bValueFormatLinked;

   // null means the parent label's font is used
   private Font font;
   private int fontColorIndex;

   public FormatFlag m_valueFormat;

   LabelBase(ChartImpl gc) {
      super(gc);

      m_location = new AutoBounds();
      m_textStyle = new TextStyle();
   }

   protected LabelBase(LabelBase gb, CopyInfo info) {
      super(gb, info);
   }

   public void sharedCopy(CopySource src, CopyInfo info) {
      LabelBase gb = (LabelBase) src;
      m_location = (AutoBounds) CopyUtil.clone(gb.m_location, info);
      m_textStyle = (TextStyle) CopyUtil.clone(gb.m_textStyle, info);
      fontColorIndex = gb.fontColorIndex;
      m_iReduceFontHeight = gb.m_iReduceFontHeight;
      m_bAllowCharacterWrap = gb.m_bAllowCharacterWrap;
      m_bAutoWordWrap = gb.m_bAutoWordWrap;
      m_bValueFormatLinked = gb.m_bValueFormatLinked;
      super.sharedCopy(src, info);
      font = copyFontFrom(gb.font, info);
      m_valueFormat = copyValueFormat(gb.m_valueFormat, info);
   }

   /**
    * A null source stays null, so the label keeps inheriting. With CopyInfo the destination copy
    * is used. A font with a size basis is rebuilt, when a model exists, as a new font whose basis
    * is reinitialised and whose scale is stamped by createFont.
    */
   private Font copyFontFrom(Font source, CopyInfo info) {
      Font result = source;
      if(source != null){
         if(info != null)
            result = (Font) CopyUtil.getDstCopy(source, info);
         if(result.isFontBasis() && getModel() != null){
            Font wv = copyFont(result);
            wv.initFontBasis();
            result = createFont(wv);
         }
      }
      return result;
   }

   /**
    * Without CopyInfo the same format object is shared rather than mapped.
    */
   private FormatFlag copyValueFormat(FormatFlag format, CopyInfo info) {
      FormatFlag result = format;
      if(format != null && info != null)
         result = (FormatFlag) CopyUtil.getDstCopy(format, info);
      return result;
   }

   abstract LabelBase getParentLabel();

   void addFontTo(SortedArray yhClientVector) {
      if(isFont())
         yhClientVector.addItem(font);
   }

   void exportFontInfo(SeriesFormat2 eb) {
      Font sw = getFont();
      // The font may be the parent's shared object, so its palette index is swapped in only for
      // the export and then restored.
      int nSave = sw.m_nPalIndex;
      sw.m_nPalIndex = getFontColorIndex();
      eb.addFont(sw);
      sw.m_nPalIndex = nSave;
   }

   /**
    * Only acts on the label's own font with a size basis. If the basis is not yet established, the
    * current scaled pixel size is recorded into a new font's basis. Otherwise the basis font
    * height is scaled by the aspect ratio of the current size to the recorded one.
    */
   void adjustFontSize() {
      if(!isFont())
         return;

      Font sw = font;
      if(!sw.isFontBasis())
         return;

      SizeBasis xj = sw.getFontBasis();
      if(!xj.isSizeBasisEstablished()){
         Point2 ptPixelSizeNow = scaledPixelSize(xj);
         int sx = ptPixelSizeNow.x;
         int sy = ptPixelSizeNow.y;

         int t = xj.m_sWidth;
         int cs = xj.m_sHeight;

         // A new font is created only when the recorded size differs, so repeated calls with an
         // unchanged size leave the font alone.
         if(t != sx || cs != sy){
            Font wv = copyFont(this.font);
            xj = wv.getFontBasis();
            xj.m_sWidth = (short)sx;
            xj.m_sHeight = (short)sy;
            setFont(createFont(wv));
         }
      }else {
         short sizeWidth = xj.m_sWidth,
            sizeHeight = xj.m_sHeight;
         short sizeFontBasis = xj.m_sFontHeight;

         double dAutoScaledFontHeight =
            (double)sizeFontBasis*Bounds.getAspectDimensions(
               scaledPixelSize(xj), sizeWidth,
               sizeHeight)/100.0;

         // keep heights of fonts based between 160 and 240 within that range
         if(sizeFontBasis >= 160 && sizeFontBasis <= 240){
            // For basis 200: a scaled height of 130 is raised to 160, 260 is lowered to 240, and
            // 100 or 300 pass through unchanged.
            if(dAutoScaledFontHeight >= 120){
               dAutoScaledFontHeight = Math.max(
                  dAutoScaledFontHeight, 160);
            }
            if(dAutoScaledFontHeight <= 280)
            dAutoScaledFontHeight = Math.min(
                  dAutoScaledFontHeight, 240);
         }
         int nScaledFontHeight = MathUtil.round5(dAutoScaledFontHeight);

         // Comparing with the current height avoids building a new font when nothing changed.
         if(nScaledFontHeight != font.m_nHeight){
            Font iw = copyFont(font);
            iw.setSize((short)nScaledFontHeight);
            setFont(createFont(iw));
         }
      }
   }

   /**
    * The new font belongs to the owner's group and copies every setting from the argument.
    */
   Font copyFont(Font fontSP) {
      Font sw = new Font(
         owner.getGroup());
      sw.copy(fontSP);
      return sw;
   }

   /**
    * The defaults here are null and -1, so a base label inherits both font and color from its
    * parent.
    */
   void initFont(){
      font = createDefaultFont();
      fontColorIndex = getDefaultFontColorIndex();
   }

   ChartDataSource getDataSource() {
      return owner.getDataSource();
   }

   Font createDefaultFont(){
      return null;
   }

   int getDefaultFontColorIndex() {
      return -1;
   }

   void resetFontBasis(){
      // getFont may return the parent's font; it is copied before the basis is cleared, so the
      // parent's object is not changed.
      Font sw = getFont();
      if(sw.isFontBasis()){
         Font wv = copyFont(sw);
         wv.clearFontBasis();
         setFont(createFont(wv));
      }
   }

   short getFontScale() {
      return getParentLabel().getFontScale();
   }

   public boolean doReduceFont() {
      return !isReduceFontOff();
   }

   /**
    * Font, font color, value format and text style must all match. Font and value format are
    * compared by reference.
    */
   public boolean equals(LabelBase gb) {
      return super.equals(gb)
         && equalsFont(gb)
         && equalsValueFormat(gb)
         && equalsTextStyle(gb);
   }

   public boolean equalsFont(LabelBase gb){
      return font == gb.font
         && fontColorIndex == gb.fontColorIndex;
   }

   public boolean equalsTextStyle(LabelBase gb) {
      return m_textStyle.equals(gb.m_textStyle);
   }

   public boolean equalsValueFormat(LabelBase gb) {
      return m_valueFormat == gb.m_valueFormat
         && m_bValueFormatLinked == gb.m_bValueFormatLinked;
   }

   public Font getFont() {
      return isFont() ? font : getParentFont();
   }

   public int getFontColorIndex() {
      // -1 defers to the parent, and with no parent the result stays -1.
      return (fontColorIndex != -1 ?
              fontColorIndex
              : getParentFontColorIndex());
   }

   public int getFontHeightMinReduce() {
      return m_iReduceFontHeight;
   }

   public AutoBounds getLocation() {
      return m_location;
   }

   public TextStyle getTextStyle() { return m_textStyle; }

   /**
    * Resets every setting. The value format takes the model default and is marked linked, and -1
    * for the reduce height means no font reduction.
    */
   public void init(boolean bSetDefaults, boolean bLocationAlsoDefaults) {
      super.init(bSetDefaults);

      m_location.init(bLocationAlsoDefaults);

      initFont();

      m_valueFormat = defaultValueFormat();
      m_bValueFormatLinked = true;

      m_textStyle.setHorizontalAlignment(2);
      m_textStyle.setVerticalAlignment(1);
      m_textStyle.setOrientationAuto(false);
      m_textStyle.setOrientationType(0);
      m_textStyle.setReadingOrder(0);

      m_textStyle.setTextWidthKludge(true);

      m_iReduceFontHeight = -1;  // no reduce
      m_bAllowCharacterWrap = true;
      m_bAutoWordWrap = true;
   }

   /**
    * Copies from another label without CopyInfo, so the value format object is shared and only
    * fonts with a size basis are rebuilt.
    */
   public void init(LabelBase gb) {
      super.init(gb);
      m_location.init(gb.m_location);
      m_textStyle.copy(gb.m_textStyle, null);
      font = copyFontFrom(gb.font, null);
      m_valueFormat = copyValueFormat(gb.m_valueFormat, null);
      m_bValueFormatLinked = gb.m_bValueFormatLinked;
      fontColorIndex = gb.fontColorIndex;
      m_iReduceFontHeight = gb.m_iReduceFontHeight;
      m_bAllowCharacterWrap = gb.m_bAllowCharacterWrap;
      m_bAutoWordWrap = gb.m_bAutoWordWrap;
   }

   public boolean isAllowCharacterWrap() { return m_bAllowCharacterWrap; }
   public boolean isAutoWordWrap() { return m_bAutoWordWrap; }

   public boolean isDefaultFontColorIndex() {
      return fontColorIndex == getDefaultFontColorIndex();
   }

   public boolean isFont() {
      return font != null;
   }

   public boolean isVisible() {
      return true;
   }

   /**
    * Applies only the defined font properties to a copy of the effective font and keeps the old
    * palette index. The color index changes only when the color property is defined, and a basis
    * whose size is not yet established makes the owner invalidate its font scale.
    */
   void readFontProps(SeriesFormat2 hv) {
      AutoScaleProps ueFont = hv.fontFormat;
      if(ueFont.isDefined()){
         Font sw = getFont();
         Font wv = copyFont(sw);
         ueFont.get(wv);
         wv.m_nPalIndex = sw.m_nPalIndex;
         setFont(createFont(wv));
         if(ueFont.isDefineProp(AutoScalable.eColor))
            setFontColorIndex(hv.getFontColorIndex());

         if(wv.isFontBasis())
            if(!wv.getFontBasis()
               .isSizeBasisEstablished())
               owner.invalidateFontScale();
      }
   }

   void readTextStyle(SeriesFormat2 hv) {
      SeriesFormatTextProps qb = hv.alignFormat;
      qb.get(m_textStyle);
   }

   /**
    * The linked flag changes only when defined. While linked, the format is reset to the model
    * default; otherwise it is replaced only when the format property is defined.
    */
   void readValueFormat(SeriesFormat2 hv) {
      LinkedNumberFormat nb = hv.numberFormat;
      if(nb.isDefined()){
         if(nb.isDefineProp(DataSourceLinked.eLinked))
            m_bValueFormatLinked = nb.isLinkedToDataSource();

         if(m_bValueFormatLinked)
            m_valueFormat = defaultValueFormat();
         else{
            if(nb.isDefineProp(DataSourceLinked.eFormat))
               m_valueFormat = nb.getValueFormatObject();
         }
      }
   }

   /**
    * Returns the buffer unchanged.
    */
   public FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer fb) {
      return fb;
   }

   void markFontUsed(){
      if(isFont())
         font.setUsed();
   }

   void reset(){
   }

   // Labels that show a value from the data source read it again here.
   void updateTitleValue(){
   }

   void saveFont(SeriesFormat2 eb) {
      Font sw = getFont();

      // Same temporary palette index swap as exportFontInfo, since the font may be shared with the
      // parent.
      int nSave = sw.m_nPalIndex;
      sw.m_nPalIndex = getFontColorIndex();
      eb.fontFormat.set(sw);
      sw.m_nPalIndex = nSave;
   }

   // true when the font is not to be reduced
   boolean isReduceFontOff(){
      return m_iReduceFontHeight == -1;
   }

   void saveTextStyle(SeriesFormat2 hv) {
      // A LocalizedException from setting alignment is swallowed, so applyText still goes on to
      // save the value format.
      try{
         hv.alignFormat.set(m_textStyle);
      }catch(LocalizedException deginit){
         // ignored
      }
   }

   void saveValueFormat(SeriesFormat2 hv) {
      LinkedNumberFormat nb = hv.numberFormat;
      nb.setValueFormat(m_valueFormat);
      nb.setLinkedToDataSource(m_bValueFormatLinked);
   }

   void applyAll(SeriesFormat2 hv) {
      applyFormat(hv);
      applyText(hv);
   }

   // the line and fill
   void applyFormat(SeriesFormat2 hv) {
      super.applyAll(hv);
   }

   void applyText(SeriesFormat2 hv) {
      saveFont(hv);
      saveTextStyle(hv);
      saveValueFormat(hv);
   }

   private FormatFlag defaultValueFormat() {
      return getModel().getDefaultValueFormat();
   }

   ChartImpl2 getPlotArea() {
      return owner.m_plot;
   }

   ChartHost getModel() {
      return owner.getModelSource();
   }

   Font getParentFont() {
      LabelBase ae = getParentLabel();
      return (ae != null ? ae.getFont() : null);
   }

   int getParentFontColorIndex() {
      LabelBase ae = getParentLabel();
      return (ae != null ? ae.getFontColorIndex() : -1);
   }

   /**
    * A basis font is stamped with the current font scale before the model builds the font.
    */
   Font createFont(Font sp) {
      if(sp.isFontBasis())
         sp.getFontBasis().m_sScale = getFontScale();
      return getModel().makeFont(sp);
   }

   public void setFont(Font s) {
      // Storing null when the font is the parent's own object keeps the label inheriting later
      // changes to the parent font.
      font = (s != getParentFont() ? s : null);
   }

   public void setFontColorIndex(int i) {
      fontColorIndex = (i != getParentFontColorIndex()?
                        i : -1);
   }

   /**
    * The location is copied and switched to auto size, then reset() runs.
    */
   public void setLocation(AutoBounds cb){
      m_location.init(cb);
      m_location.setAutoSize(true);
      this.reset();
   }

   void writeTo(SeriesFormat2 hv) {
      writeFormat(hv);
      writeLabel(hv);
   }

   // the line and fill
   void writeFormat(SeriesFormat2 hv) {
      super.writeTo(hv);
   }

   void writeLabel(SeriesFormat2 hv) {
      readFontProps(hv);
      readTextStyle(hv);
      readValueFormat(hv);
   }

   /**
    * Starts from the owner's pixel size. For scale 1 it is multiplied by the plot growth and
    * truncated, so 400 at growth 1.5 gives 600; other scales are left unscaled.
    */
   private Point2 scaledPixelSize(SizeBasis fontSizeBasis) {
      Point2 ptPixelSizeCopy = owner.getPixelSize();

      owner.fillPixelSize(ptPixelSizeCopy);

      // scale 1 follows the growth of the plot
      switch(fontSizeBasis.m_sScale){
         case 1:
            ChartImpl2 plot = getPlotArea();
            ptPixelSizeCopy.x = (int)(ptPixelSizeCopy.x * plot.m_dPlotGrowthX);
            ptPixelSizeCopy.y = (int)(ptPixelSizeCopy.y * plot.m_dPlotGrowthY);
            break;
      }

      return ptPixelSizeCopy;
   }
}
