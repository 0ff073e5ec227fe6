/*
 * Format of the up bars or the down bars of a stock chart group. Which of the two it is depends on
 * identity, by comparing itself with the group's down-bar object. Deleting it hides the open-close
 * bars of the whole group. Resetting marks the model dirty.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class StockBar extends SeriesFormat {
   private ChartGroup2 stock;

   StockBar(ChartGroup2 stock) {
      super(stock.getChartContext());
      this.stock = stock;
   }

   protected StockBar(StockBar src, CopyInfo info) {
      super(src, info);
   }

   public CopyableContainer sharedNewInstance(CopyInfo info) {
      return new StockBar(this, info);
   }

   public void sharedCopy(CopySource src, CopyInfo info) {
      StockBar source = (StockBar)src;
      super.sharedCopy(source, info);
      this.stock = (ChartGroup2)CopyUtil.getDstCopy(source.stock, info);
   }

   public void delete() {
      super.delete();
      this.stock.setStockOpenCloseBarsVisible(false);
   }

   void reset() {
      this.stock.getModel().markDirty(false);
   }

   void applyTo(SeriesFormat2 format) {
      super.applyTo(format);
      if(this.isDownBars()) {
         // For down bars, color indices 0 and 1 are passed in down-up order. Up bars keep the
         // formatting from the base class alone.
         format.fillFormat.setColorIndices(this.getDownBarIndex(), this.getUpBarIndex());
      }

   }

   int getDownBarIndex() {
      return this.isDownBars()?0:1;
   }

   int getUpBarIndex() {
      return this.isDownBars()?1:0;
   }

   private boolean isDownBars() {
      return this == this.stock.m_stock.m_downBars;
   }
}
