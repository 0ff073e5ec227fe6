/*
 * WorkBook builds one SpreadsheetModel in its constructor and forwards nearly every public call to
 * it: cell text, numbers and formulas, sheet management, row and column sizing, view settings,
 * pictures, charts, hyperlinks and file reading and writing. Cell formatting moves through
 * RangeStyle: getRangeStyle wraps a CellFormat taken from the model, the caller edits it through
 * RangeStyle setters, and setRangeStyle hands that CellFormat back to the model. Pictures and
 * charts are found by walking the model's chain of shape objects from getFirstObject through
 * getNextObject and counting matches against a zero-based index. Hyperlinks are read from and
 * added to the sheet that getSheet reports.
 */
package com.selnotia;

import bitmap.decode.ImageDecoder;

import app.drawing.PictureShape;
import app.drawing.ShapeImpl;

import sheet.ChartControl;
import sheet.ChartFormulaSource;
import sheet.DrawingHost2;
import sheet.HyperlinkTarget;
import sheet.ShapeObject;
import sheet.SpreadsheetModel;
import sheet.Worksheet2;

import java.io.InputStream;
import java.io.OutputStream;

public class WorkBook {
    /**
     * The only state in the class. It is set once in the constructor and used by every other
     * method.
     */
    private SpreadsheetModel workbook;

    /**
     * Errors during setup are rethrown as an IllegalStateException, so no WorkBook is returned
     * with a missing or partly set up model.
     */
    public WorkBook() {
        try {
            // The model is created, then initialised, then has automatic recalculation switched
            // off. recalc() asks the model to calculate on demand.
            this.workbook = SpreadsheetModel.Factory.create();
            workbook.initWorkbook();
            workbook.setAutoRecalc(false);
        } catch (Exception e) {
            // Any setup failure ends construction here, so no caller receives a WorkBook without a
            // model.
            throw new IllegalStateException("Workbook setup failed", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    //    Worksheet methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////
    public String getText(int sheetIdx, int row, int col) throws Exception {
        return workbook.getText(sheetIdx, row, col);
    }

    public void setText(int sheetIdx, int row, int col, String value) throws Exception {
        workbook.setText(sheetIdx, row, col, value);
    }

    /**
     * The overloads that take sheetIdx pass it to the model. These shorter forms leave the choice
     * of sheet to the model.
     */
    public String getText(int row, int col) throws Exception {
        return workbook.getText(row, col);
    }

    public void setText(int row, int col, String value) throws Exception {
        workbook.setText(row, col, value);
    }

    public void setNumber(int row, int col, double value) throws Exception {
        workbook.setNumber(row, col, value);
    }

    public double getNumber(int row, int col) throws Exception {
        return workbook.getNumber(row, col);
    }

    public void setNumber(int sheetIdx, int row, int col, double value) throws Exception {
        workbook.setNumber(sheetIdx, row, col, value);
    }

    public double getNumber(int sheetIdx, int row, int col) throws Exception {
        return workbook.getNumber(sheetIdx, row, col);
    }

    public void setFormula(int row, int col, String f) throws Exception {
        workbook.setFormula(row, col, f);
    }

    public String getFormula(int row, int col) throws Exception {
        return workbook.getFormula(row, col);
    }

    public void setFormula(int sheetIdx, int row, int col, String f) throws Exception {
        workbook.setFormula(sheetIdx, row, col, f);
    }

    public String getFormula(int sheetIdx, int row, int col) throws Exception {
        return workbook.getFormula(sheetIdx, row, col);
    }

    /**
     * This changes the value getSheet returns. addHyperlink and getHyperlink read that value to
     * pick their sheet.
     */
    public void setSheet(int sheetIdx) throws Exception {
        workbook.setSheet(sheetIdx);
    }

    public int getSheet() {
        return workbook.getSheet();
    }

    public void moveSheet(int sheetIdx) throws Exception {
        workbook.moveSheet(sheetIdx);
    }

    public void setNumSheets(int num) throws Exception {

        workbook.setNumSheets(num);
    }

    public int getNumSheets() {

        return workbook.getNumSheets();
    }

    public void deleteSheets(int sheetIdx, int count) throws Exception {
        workbook.deleteSheets(sheetIdx, count);
    }

    public void insertSheets(int sheet, int num) throws Exception {
        workbook.insertSheets(sheet, num);
    }

    public void setSheetName(int sheetIndex, String value) throws Exception {

        workbook.setSheetName(sheetIndex, value);
    }

    public String getSheetName(int sheetIdx) throws Exception {
        return workbook.getSheetName(sheetIdx);
    }

    public void copySheet(int where) throws Exception {
        workbook.copySheet(where);
    }

    public void copyRange(int firstRow, int firstCol, int lastRow, int lastCol, int firstRow1, int firstCol1, int lastRow1, int lastCol1) throws Exception {

        // The same model is passed as the destination, so the copy stays inside this workbook. The
        // first four numbers are the source rectangle and the last four are the target.
        workbook.copyRange(firstRow, firstCol, lastRow, lastCol, workbook,
                firstRow1, firstCol1, lastRow1, lastCol1);
    }

    public void clearRange(int firstRow, int firstCol, int lastRow, int lastCol) throws Exception {
        // A fixed short code is passed with the rectangle, so callers cannot choose what the model
        // clears.
        workbook.clearRange(firstRow, firstCol, lastRow, lastCol, (short) 7);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    //    Cells range methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////
    public RangeStyle getRangeStyle() throws Exception {
        // The RangeStyle holds the CellFormat the model returns. Its setters act on that
        // CellFormat object.
        return new RangeStyle(workbook.getCellFormat());
    }

    public RangeStyle getRangeStyle(int firstRow, int firstCol, int lastRow, int lastCol)
            throws Exception {

        return new RangeStyle(workbook.getCellFormat(firstRow, firstCol, lastRow, lastCol));
    }

    public void setRangeStyle(RangeStyle cf) throws Exception {
        // This uses the package-private accessor on RangeStyle to pass the wrapped CellFormat back
        // to the model.
        workbook.setCellFormat(cf.getCellFormat());
    }

    public void setRangeStyle(RangeStyle cf, int firstRow, int firstCol, int lastRow, int lastCol)
            throws Exception {
        // Same as the call above, but the format is applied to the given rectangle.
        workbook.setCellFormat(cf.getCellFormat(), firstRow, firstCol, lastRow, lastCol);
    }

    public void addRowPageBreak(int rowIdx) throws Exception {
        workbook.addRowPageBreak(rowIdx);
    }

    public void removeRowPageBreak(int rowIdx) throws Exception {
        workbook.removeRowPageBreak(rowIdx);
    }

    public void addColPageBreak(int colIdx) throws Exception {
        workbook.addColPageBreak(colIdx);
    }

    public void removeColPageBreak(int colIdx) throws Exception {
        workbook.removeColPageBreak(colIdx);
    }

    public String getDefinedName(String name) throws Exception {
        return workbook.getDefinedName(name);
    }

    public String getDefinedName(int idx) throws Exception {
        return workbook.getDefinedName(idx);
    }

    public int getDefinedNameCount() {
        return workbook.getDefinedNameCount();
    }

    public void setDefinedName(String key, String value) throws Exception {

        workbook.setDefinedName(key, value);
    }

    public void setRowHeight(int row, int twips) throws Exception {
        workbook.setRowHeight(row, twips);
    }

    public int getRowHeight(int row) throws Exception {
        return workbook.getRowHeight(row);
    }

    public void setRowHidden(int firstRow, boolean hidden) throws Exception {
        workbook.setRowHidden(firstRow, hidden);
    }

    public boolean isRowHidden(int row) throws Exception {
        return workbook.isRowHidden(row);
    }

    public void setRowOutlineLevel(int firstRow, int lastRow, int level, boolean collapsed) throws Exception {
        workbook.setRowOutlineLevel(firstRow, lastRow, level, collapsed);
    }

    public int getRowOutlineLevel(int row) throws Exception {
        return workbook.getRowOutlineLevel(row);
    }

    public void setColWidth(int col, int twips) throws Exception {
        workbook.setColWidth(col, twips);
    }

    public int getColWidth(int col) throws Exception {
        return workbook.getColWidth(col);
    }

    public void setColHidden(int firstCol, boolean hidden) throws Exception {
        workbook.setColHidden(firstCol, hidden);
    }

    public boolean isColHidden(int col) throws Exception {
        return workbook.isColHidden(col);
    }

    public void setColOutlineLevel(int firstCol, int lastCol, int level, boolean collapsed) throws Exception {
        workbook.setColOutlineLevel(firstCol, lastCol, level, collapsed);
    }

    public int getColOutlineLevel(int col) throws Exception {
        return workbook.getColOutlineLevel(col);
    }

    public int getViewScale() {
        return workbook.getViewScale();
    }

    public void setViewScale(int value) throws Exception {
        workbook.setViewScale(value);
    }

    public void freezePanes(int row, int col, int topRow, int leftCol, boolean activePane)
            throws Exception {

        // saveViewInfo runs after the pane change, and unfreezePanes does the same.
        workbook.freezePanes(row, col, topRow, leftCol, activePane);

        /* after freeze panes apply this work*/
        workbook.saveViewInfo();
    }

    public void unfreezePanes() {

        workbook.unfreezePanes();

        /* after unfreeze panes apply this work*/
        workbook.saveViewInfo();
    }

    public String formatRCNr(int row, int col, boolean isAbs) throws Exception {
        return workbook.formatRCNr(row, col, isAbs);
    }

    public void setSelection(int firstrow, int firstcol, int lastrow, int lastcol) throws Exception {

        workbook.setSelection(firstrow, firstcol, lastrow, lastcol);
    }

    public void setSelection(String refersTo) throws Exception {
        workbook.setSelection(refersTo);
    }


    public void editCopyRight() throws Exception {

        workbook.editCopyRight();
    }

    public void editCopyDown() throws Exception {

        workbook.editCopyDown();
    }

    public int getPaletteEntry(int nr) throws Exception {
        // The public name says entry, but the value comes from the model's getPaletteRGB for that
        // palette number.
        return workbook.getPaletteRGB(nr);
    }


    public void recalc() throws Exception {
        workbook.recalc();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    //    Chart Shape methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void addPicture(double x, double y, double width, double height, String fileName) throws Exception {

        workbook.addPicture(x, y, width, height, fileName);
    }

    public byte[] getPictureData(int idx) throws Exception {
        // Walks the shape chain. Only objects whose ShapeImpl is a PictureShape count toward idx,
        // and other shapes are stepped over.
        ShapeObject so = workbook.getFirstObject();

        while (so != null) {

            ShapeImpl shape = so.getShapeImpl();
            if (shape instanceof PictureShape) {
                // A negative idx throws at the first picture found. With no pictures at all, the
                // walk ends at the throw below.
                if (idx < 0) {
                    throw new Exception("No image found");
                } else if (idx-- > 0) {
                    // Advancing before continue is needed, or the loop would test the same object
                    // again.
                    so = so.getNextObject();
                    continue;
                }

                return ((PictureShape) shape).getImage();
            }

            so = so.getNextObject();
        }

        // Reached when idx is at least the number of pictures, or when the chain has no picture.
        throw new Exception("No image found");
    }

    public int getPictureType(int idx) throws Exception {
        ShapeObject so = workbook.getFirstObject();

        while (so != null) {

            ShapeImpl shape = so.getShapeImpl();
            if (shape instanceof PictureShape) {
                if (idx < 0) {
                    throw new Exception("No image found");
                } else if (idx-- > 0) {
                    so = so.getNextObject();
                    continue;
                }

                // The format is read by ImageDecoder from the picture's bytes, starting at offset
                // 0. It uses the same index walk as getPictureData.
                return ImageDecoder.getFormat(((PictureShape) shape).getImage(), 0);
            }

            so = so.getNextObject();
        }

        throw new Exception("No image found");
    }

    public void removePicture(int idx) throws Exception {
        ShapeObject so = workbook.getFirstObject();

        while (so != null) {

            ShapeImpl shape = so.getShapeImpl();
            if (shape instanceof PictureShape) {
                if (idx < 0) {
                    throw new Exception("No image found");
                } else if (idx-- > 0) {
                    so = so.getNextObject();
                    continue;
                }

                // Returning right after removal means the removed object is never used to step
                // along the chain.
                workbook.removeObject(so);
                return;
            }

            so = so.getNextObject();
        }

        throw new Exception("No image found");
    }

    public ChartShape addChart(double x, double y, double width, double height) throws Exception {

        // addObject receives a fixed short code, and its result is cast to ChartControl. A
        // different return type would throw ClassCastException here.
        ChartFormulaSource chart = ((ChartControl) workbook.addObject((short) 4,
                x, y, width, height)).getFcChart();

        return new ChartShape(chart);
    }

    public ChartShape addChartSheet(int sheetOffset) throws Exception {

        // The worksheet object is fetched by offset first, then that sheet is made current and
        // given a fixed sheet type code.
        Worksheet2 sheet = workbook.getBook().getSheet(sheetOffset);

        workbook.setSheet(sheetOffset);
        sheet.setSheetType((short) 1);

        // getDrawing is called after setSheet. The chart is added at a fixed anchor built from
        // four constant values.
        DrawingHost2 dg = workbook.getDrawing();
        ChartFormulaSource chart = dg.addChart(dg.createShapeAnchor(0, 19, 6, 29));

        return new ChartShape(chart);
    }

    public ChartShape getChart(int idx) throws Exception {
        ShapeObject so = workbook.getFirstObject();

        while (so != null) {
            // Charts are matched on the ShapeObject's own type. Pictures are matched on the object
            // returned by getShapeImpl.
            if (so instanceof ChartControl) {

                // The index rules match getPictureData: a negative idx throws at the first chart,
                // and each earlier chart lowers idx by one.
                if (idx < 0) {
                    throw new Exception("No chart found");
                } else if (idx-- > 0) {
                    so = so.getNextObject();
                    continue;
                }
                ChartControl cc = (ChartControl) so;
                return new ChartShape(cc.getFcChart());
            }

            so = so.getNextObject();
        }

        throw new Exception("No chart found");
    }

    public void removeChart(int idx) throws Exception {
        ShapeObject so = workbook.getFirstObject();

        while (so != null) {

            if (so instanceof ChartControl) {

                if (idx < 0) {
                    throw new Exception("No chart found");
                } else if (idx-- > 0) {
                    so = so.getNextObject();
                    continue;
                }

                // Only the chart at the given index is removed, and the method returns at once.
                workbook.removeObject(so);
                return;
            }

            so = so.getNextObject();
        }

        throw new Exception("No chart found");
    }

    public void addHyperlink(int firstRow, int firstCol, int lastRow, int lastCol,
                             String destAddress, int destType, String displayString) throws Exception {

        // The current sheet index is read at call time, so the link goes to whichever sheet
        // setSheet last selected.
        workbook.addHyperlink(workbook.getSheet(), firstRow, firstCol, lastRow, lastCol,
                destAddress, destType, displayString);
    }

    public HyperLink getHyperlink(int idx) throws Exception {

        HyperlinkTarget[] targets = workbook.getHyperlinks(workbook.getSheet());

        // A null array or an idx past the end gives this exception. A negative idx passes this
        // test, and the array access then throws ArrayIndexOutOfBoundsException.
        if (targets == null || idx >= targets.length) {
            throw new Exception("no link object");
        }

        return new HyperLink(targets[idx]);
    }

    public void removeHyperlink(HyperLink link) throws Exception {

        // The model removes the HyperlinkTarget that the HyperLink wrapper holds.
        workbook.removeHyperlink(link.getTarget());
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    //    Workbook methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    public short read(InputStream input) throws Exception {

        // The short status code from the model is returned unchanged. The String overload below
        // does the same.
        return workbook.read(input);
    }

    public short read(String fileName) throws Exception {

        return workbook.read(fileName);
    }

    public void write(String fileName) throws Exception {
        // Both write overloads pass the same fixed short code, so callers cannot choose the output
        // format.
        workbook.write(fileName, (short) 11);
    }

    public void write(OutputStream output) throws Exception {
        workbook.write(output, (short) 11);
    }

}
