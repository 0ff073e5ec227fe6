/*
 * Bridges a shape and four format helpers held in fields. get reads the textbox fonts, alignment
 * style and reading order, plus placement and protection, into the helpers, while add and put
 * write them back onto the shape. Textbox steps run only when the shape has a client textbox;
 * cleanup, copy and the superclass always receive the shape.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;
import app.drawing.DrawingGroup;
import app.drawing.ShapeImpl;
import app.drawing.ShapeTreeWalker;
import app.paint.Font;
import app.paint.FontRunList;

/**
 * Format access for a textbox shape: fonts, alignment, properties and protection.
 */
public class TextboxShape extends ShapeTreeWalker implements CellFormat2 {
  DrawingObjectPlacement cleanup = new DrawingObjectPlacement(this);
  CellProtectionProperty copy = new CellProtectionProperty(this, true);
  ObjectView getFont = new ObjectView(this);
  AlignmentFormat getNumFonts = new AlignmentFormat(this);
  Worksheet m_book;
  /**
   * Accessible constructor.
   * @param book the <code>Worksheet</code> book.
   * @param group the <code>DrawingGroup</code> of the shape.
   */
  protected TextboxShape(Worksheet book, DrawingGroup group) {
    super(group);
    m_book = book;
  }
  protected CopyableContainer sharedNewInstance(CopyInfo target) {
    throw new UnsupportedOperationException();
  }
  protected void sharedCopy(CopySource other, CopyInfo target) {
    throw new UnsupportedOperationException();
  }
  public AlignmentProperties align() {
    return getNumFonts;
  }
  public AccountingUnderlines font() {
    return getFont;
  }
  public PlacementProperties properties() {
    return cleanup;
  }
  public CellProtection protection() {
    return copy;
  }
  public void get(ShapeImpl shape) {
    if (shape.hasClientTextbox()) {
      SheetTextbox stc = (SheetTextbox) shape.m_ct;
      // Fonts are rewritten only when the font helper is both used and defined: each run font is
      // copied into a new Font, passed to the helper's get, and replaced by the font the worksheet
      // book returns from newFont, then the run list is cleaned up.
      if (getFont.isUsed() && getFont.isDefined()) {
        FontRunList run = stc.text.getRuns();        
        int nb = run.getNumFonts();
        for (int i = 0; i < nb; i++) {        
          Font font = new Font(getGroup());
          font.copy(run.getFont(i));
          getFont.get(font);
          run.setFont(i, m_book.m_book.newFont(font));
        }  
                
        run.cleanup();
      }
      getNumFonts.get(stc.text.getStyle());
      stc.getReadingOrder(shape);
    }
    cleanup.get(shape);
    copy.get(shape);
    super.get(shape);
  }

  public void put(ShapeImpl shape) throws LocalizedException {
    // Passes -1 for both position and count, which makes setFontRange apply the font to every run.
    put(shape, -1, -1);
  }

  public void add(ShapeImpl shape) throws LocalizedException {
    if (shape.hasClientTextbox()) {
      SheetTextbox stc = (SheetTextbox) shape.m_ct;
      getFont.add(null, stc.text.getRuns());
      stc.setReadingOrder(shape);
      getNumFonts.add(stc.text.getStyle());
    }
    cleanup.add(shape);
    copy.add(shape);
    super.add(shape);
  }

  public void put(ShapeImpl shape, int position, int nbchar) throws LocalizedException {
    if (shape.hasClientTextbox()) {
      SheetTextbox stc = (SheetTextbox) shape.m_ct;
      setFontRange(stc.text.getRuns(), position, nbchar);
      getFont.set(null, stc.text.getRuns());
      stc.setReadingOrder(shape);
      getNumFonts.set(stc.text.getStyle());
    }
    cleanup.put(shape);
    copy.put(shape);
    super.put(shape);
  }

  private void setFontRange(FontRunList run, int position, int nbchar) {
    // A range is used only when position is at least 0 and nbchar is not below position: position
    // 3 with nbchar 5 sets that range, while position 5 with nbchar 3, or position -1, falls back
    // to the whole run list.
    if (position > -1 && nbchar >= position) {
      getFont.set(null, run, position, nbchar);
    } else {
      getFont.set(null, run);
    }
  }
}
