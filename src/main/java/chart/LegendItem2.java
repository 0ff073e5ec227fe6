/*
 * Legend entry for a series, drawn as a wide line key without markers or fill. Line width, palette
 * index, line style, owning legend and label text all come from the series.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FormattedNumberBuffer;

public class LegendItem2 extends LegendItem {
   private SeriesStyle series;

   LegendItem2(SeriesStyle series) {
      this.series = series;
   }

   public LegendItem2(LegendItem2 src, CopyInfo info) {
      super(src, info);
   }

   public CopyableContainer newInstance(CopyInfo info) {
      return new LegendItem2(this, info);
   }

   public void copy(CopySource src, CopyInfo info) {
      LegendItem2 source = (LegendItem2)src;
      super.copy(source, info);
      // The series reference is mapped to its copy in the destination, so the copied entry follows
      // the copied series.
      this.series = (SeriesStyle)CopyUtil.getDstCopy(source.series, info);
   }

   public int getAutoLineWidth() {
      return this.series.getAutoLineWidth();
   }

   public int getAutoMarkerIndex() {
      // Returns -1 from both this and getIndexForFile, which matches an entry drawn with no
      // marker.
      return -1;
   }

   public int getAutoPaletteIndex() {
      return this.series.getAutoPaletteIndex();
   }

   public int getIndexForFile() {
      return -1;
   }

   public FillFormat getFill() {
      return null;
   }

   public Legend getLegend() {
      return this.series.getOwnerLegend();
   }

   public MarkerFormat2 getMarker() {
      return null;
   }

   public LineFormat3 getLineStyle() {
      return this.series.m_line;
   }

   public short getType() {
      return 3;
   }

   public boolean isKeyLine() {
      return true;
   }

   public boolean isKeyWide() {
      return true;
   }

   public boolean usesMarkers() {
      return false;
   }

   public FormattedNumberBuffer valueToBuffer(FormattedNumberBuffer buff) {
      return this.series.getLegendBuffer(buff);
   }
}
