/*
 * Holds a fill format and a line format for a series, tied to an owning chart. getFormat and
 * setFormat exchange these settings with a SeriesFormat2 through applyTo and readFrom.
 * sharedNewInstance and sharedCopy support the SharedCopyable duplication scheme.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LocalizedException;
import app.binary.SharedCopyable;

public class SeriesFormat extends SharedCopyable implements BackDrop {
   public FillFormat m_fill;
   public LineFormat3 m_line;
   /**
    * The owning chart; sharedCopy remaps it to the destination copy of the source's owner.
    */
   ChartImpl owner;

   SeriesFormat(ChartImpl chart) {
      this.owner = chart;
      this.m_fill = new FillFormat();
      this.m_line = new LineFormat3();
   }

   protected SeriesFormat(SeriesFormat source, CopyInfo copyInfo) {
      super(source, copyInfo);
   }

   public CopyableContainer sharedNewInstance(CopyInfo copyInfo) {
      return new SeriesFormat(this, copyInfo);
   }

   public void sharedCopy(CopySource source, CopyInfo copyInfo) {
      SeriesFormat format = (SeriesFormat)source;
      // Line and fill are cloned through CopyUtil before the base copy; the owner is remapped
      // after it.
      this.m_line = (LineFormat3)CopyUtil.clone(format.m_line, copyInfo);
      this.m_fill = (FillFormat)CopyUtil.clone(format.m_fill, copyInfo);
      super.sharedCopy(source, copyInfo);
      this.owner = (ChartImpl)CopyUtil.getDstCopy(format.owner, copyInfo);
   }

   public boolean equals(SeriesFormat other) {
      // Only line and fill take part; owner is ignored.
      return this.m_line.equals(other.m_line) && this.m_fill.equals(other.m_fill);
   }

   public void delete() {
      this.m_line.delete();
      this.m_fill.delete();
   }

   public FillFormat getFill() {
      return this.m_fill;
   }

   public DataPointFormat getFormat() {
      // Returns a new SeriesFormat2 filled from this object; edits to it take effect only when
      // passed back through setFormat.
      SeriesFormat2 format = new SeriesFormat2(this.owner);
      this.applyAll(format);
      return format;
   }

   public LineFormat3 getLineStyle() {
      return this.m_line;
   }

   public void init(boolean flag) {
      this.m_line.resetStyle(flag);
      this.m_fill.initDefaults(flag);
   }

   public void init(SeriesFormat source) {
      this.m_line.init(source.m_line);
      this.m_fill.init(source.m_fill);
   }

   public boolean isDefaultBackDropFormat(boolean flag) {
      // A shadow or invert-negative fill is never default. Otherwise flag true needs a null line
      // and no fill, and false needs both automatic.
      if (this.m_line.isShadow()) {
         return false;
      } else if (this.m_fill.isInvertNegative()) {
         return false;
      } else {
         return flag ? this.m_line.isNull() && this.m_fill.isNone() : this.m_line.isAuto() && this.m_fill.isAuto();
      }
   }

   public void setFormat(DataPointFormat dataPointFormat) throws LocalizedException {
      SeriesFormat2 format = (SeriesFormat2)dataPointFormat;
      // Values are turned into indexes before being read back into this object, and then the reset
      // hook runs.
      format.values2Indexes();
      this.writeTo(format);
      this.reset();
   }

   void reset() {
   }

   final ChartImpl2 getPlot() {
      return this.owner.m_plot;
   }

   void applyTo(SeriesFormat2 format) {
      format.fillFormat.set(this.m_fill);
      format.lineFormat.readFrom(this.m_line);
   }

   void applyToRange(SeriesFormat2 format, int fillFirst, int fillSecond, int lineFirst, int lineSecond) {
      this.applyTo(format);
      // After the plain copy, the given pairs override the fill color indices and the line's
      // automatic color.
      format.fillFormat.setColorIndices(fillFirst, fillSecond);
      format.lineFormat.setAutoColor(lineFirst, lineSecond);
   }

   void applyAll(SeriesFormat2 format) {
      this.applyTo(format);
   }

   /**
    * Reads in the opposite direction from applyTo: from the SeriesFormat2 into this object's line
    * and fill.
    */
   void readFrom(SeriesFormat2 format) {
      format.lineFormat.applyTo(this.m_line);
      format.fillFormat.get(this.m_fill);
   }

   void writeTo(SeriesFormat2 format) {
      this.readFrom(format);
   }

   void setAuto() {
      this.m_line.setAuto();
      this.m_fill.setAuto();
   }
}
