/*
 * Holds cut or copied shapes in a private clipboard drawing and pastes them back, shifted so they
 * do not land exactly on existing shapes. Cut and copy clone each selected shape into the
 * clipboard drawing and store its bounds as measured by pane painter 3. Paste clones each shape
 * back, moves its stored bounds by an offset from pasteOffset and rebuilds its client anchor from
 * those bounds. The class is offered for transfer under its own flavor, eShapeFlavor.
 */
package app.drawing;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.ElementBase;
import app.binary.EncryptionException;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.paint.LongPoint;
import app.paint.LongRect;
import view.DataFlavorProvider;
import view.TransferFlavor;

public class ShapeClipboard extends ChartData
        implements DataFlavorProvider
{
  /**
   * Copy-target drawing made in the constructor; cut and copy add clones to it, and paste and
   * pasteOffset read from it.
   */
  private ShapeSheet clipboardDrawing;
  /**
   * The flavor wraps this class itself, which is loaded lazily through clipboardDataClass.
   */
  public static final TransferFlavor eShapeFlavor = new TransferFlavor(ShapeClipboard.clipboardDataClass == null ? (ShapeClipboard.clipboardDataClass = loadClass("app.drawing.ShapeClipboard")) : ShapeClipboard.clipboardDataClass);
  static Class clipboardDataClass;

  public ShapeClipboard(DrawingPane2 pane)
  {
    DrawingGroup drawingGroup = pane.dg;
    ShapeSheet activeDrawing = pane.client.getActiveDrawing();
    CopyInfo copyInfo = new CopyInfo();
    // The client prepares the active drawing for clipboard use with copyInfo, and getDstCopy then
    // yields the clipboard drawing for that same copyInfo.
    drawingGroup.m_client.makeDrawingClipboardInstance(activeDrawing, copyInfo);
    this.clipboardDrawing = ((ShapeSheet)activeDrawing.getDstCopy(copyInfo));
  }

  public TransferFlavor getDataFlavor() {
    return eShapeFlavor;
  }

  public void cut(DrawingPane2 pane) throws LocalizedException {
    cutOrCopySelection(pane, true);
  }

  public void copy(DrawingPane2 pane) throws LocalizedException {
    cutOrCopySelection(pane, false);
  }

  public void paste(DrawingPane2 pane) throws EncryptionException
  {
    // The offset maps the clipboard's top-left corner onto the chosen paste position.
    LongPoint offset = pasteOffset(pane);
    DrawingClient painter = pane.getClientPainter(3);

    DrawingClient2 model = pane.client;
    ShapeSelection selection = pane.getSelection();
    ShapeSheet activeDrawing = model.getActiveDrawing();
    for (int i = 0; i < this.clipboardDrawing.getShapeCount(); i++) {
      ShapeImpl source = this.clipboardDrawing.getShapeImpl(i);
      ShapeImpl copy = (ShapeImpl)source.clone(ShapeUtils.getCopyInfo(this.clipboardDrawing, activeDrawing));

      LongRect bounds = source.shapeBounds;
      // This moves the clipboard shape's own stored bounds, so after a paste their minimum is the
      // last paste position, and pasteOffset subtracts that minimum again on the next paste.
      bounds.offset(offset.x, offset.y);
      copy.initClientAnchor(painter.getClientAnchor(copy.getClientAnchor(false), bounds.left, bounds.top, bounds.right, bounds.bottom));

      copy.releaseClientAnchor(false);

      activeDrawing.addShape(copy);
      // The first pasted shape replaces the selection and the others are added, so exactly the
      // pasted shapes end up selected.
      if (i == 0)
        selection.setSelection(copy, (short)0);
      else {
        selection.addSelection(copy, (short)0);
      }
    }
    // Layout is invalidated once, after all shapes have been added.
    activeDrawing.invalidateObjLayout();
  }

  public static void pasteImage(DrawingPane2 pane, byte[] imageData)
          throws EncryptionException, ErrorDefinitions
  {
    // Uses the active pane's painter with an all-zero rectangle; the new picture then becomes the
    // only selection.
    ClientAnchor clientAnchor = pane.getClientPainter(pane.client.getActivePane()).getClientAnchor(null, 0L, 0L, 0L, 0L);

    ShapeImpl picture = pane.client.getActiveDrawing().addPicture(imageData, clientAnchor);
    pane.getSelection().setSelection(picture, (short)0);
  }

  private LongPoint pasteOffset(DrawingPane2 pane)
  {
    // Starts at Long.MAX_VALUE so the Math.min calls below find the selection's top-left corner.
    LongPoint offset = new LongPoint(9223372036854775807L, 9223372036854775807L);

    DrawingClient painter = pane.getClientPainter(3);
    LongRect rect = new LongRect();
    // With a selection whose top-left corner is (100,50), the first candidate is (116,66); if some
    // shape already starts there, the next one is (132,82), and so on.
    if (pane.getSelection().getSelectionCount() > 0) {
      ShapeSelection selection = pane.getSelection();
      for (int i = 0; i < selection.getSelectionCount(); i++) {
        painter.getRect(selection.getSelection(i).getClientAnchorReadOnly(), rect);
        offset.x = Math.min(offset.x, rect.left);
        offset.y = Math.min(offset.y, rect.top);
      }
      ShapeSheet activeDrawing = pane.client.getActiveDrawing();
      // step down and right until no shape starts at the paste position
      boolean free;
      do {
        offset.offset(16L, 16L);
        free = true;
        // Only an exact match of a shape's top-left corner blocks a position; overlapping shapes
        // do not.
        for (int j = activeDrawing.getShapeCount(); j-- > 0; ) {
          painter.getRect(activeDrawing.getShapeImpl(j).getClientAnchorReadOnly(), rect);
          if ((rect.left == offset.x) && (rect.top == offset.y)) {
            free = false;
            break;
          }
        }
      }while (!free);
    } else {
      // With no selection, the paste position is the top-left corner of the painter's current
      // rectangle.
      painter.getCurrentRect(rect);
      offset.set(rect.left, rect.top);
    }

    long minLeft = 9223372036854775807L; long minTop = 9223372036854775807L;
    for (int m = 0; m < this.clipboardDrawing.getShapeCount(); m++) {
      ShapeImpl shape = this.clipboardDrawing.getShapeImpl(m);
      minLeft = Math.min(minLeft, shape.shapeBounds.left);
      minTop = Math.min(minTop, shape.shapeBounds.top);
    }

    // Turns the target position into a translation; for example, target (116,66) and clipboard
    // minimum (10,20) give offset (106,46), so the leftmost shape lands at x = 116.
    offset.offset(-minLeft, -minTop);

    return offset;
  }

  private void cutOrCopySelection(DrawingPane2 pane, boolean cut) throws LocalizedException
  {
    ShapeSheet activeDrawing = pane.client.getActiveDrawing();
    ShapeSelection selection = pane.getSelection();
    int i = selection.getSelectionCount();
    // An empty selection raises ElementBase before anything is copied.
    if (i == 0) throw new ElementBase();
    // Walks the selection from last to first, adding clones to the clipboard in that order.
    while (i-- > 0) {
      ShapeImpl selected = selection.getSelection(i);
      ShapeImpl copy = (ShapeImpl)selected.clone(ShapeUtils.getCopyInfo(activeDrawing, this.clipboardDrawing));

      // A fresh rectangle keeps the clone from sharing bounds with the source; paste later shifts
      // these bounds in place.
      copy.shapeBounds = new LongRect();
      pane.getClientPainter(3).getRect(selected.getClientAnchorReadOnly(), copy.shapeBounds);

      this.clipboardDrawing.addShape(copy);
      // The original is deleted only after its clone and bounds have been recorded.
      if (cut)
        activeDrawing.deleteShape(selected);
    }
  }

  /**
   * Turns a missing class into a NoClassDefFoundError that keeps the ClassNotFoundException as its
   * cause.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
