/*
 * Base for moving and resizing chart elements with the mouse. Subclasses supply the geometry: the
 * current paint rectangle, move or size to a mouse position, inverted outlines of the last and
 * current positions, and view2Model to write the final position back. startDrag records the start
 * point, each drag call updates the position and gives feedback, and endDrag commits. The feedback
 * mode is fixed at construction from the painter's context: on-screen painting invalidates the
 * view, and other painting draws inverted outlines directly through the view's drawing context.
 */
package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import view.Selectable;

public abstract class DragTracker implements Draggable, Selectable {
    public Selection m_mouser;
    public ChartContext2 m_painter;
    public Bounds m_paintRect;
    /**
     * True once an outline has been painted, so the next paint inverts the last position before
     * drawing the current one.
     */
    public boolean m_bIsInverted;
    public int m_iCurX;
    public int m_iCurY;
    /**
     * Read once in the constructor; it chooses between invalidation and inversion for the whole
     * drag.
     */
    private boolean onScreen;

    public DragTracker(final Selection owner) {
        this.m_mouser = owner;
        this.m_painter = this.m_mouser.getPainter();
        this.onScreen = this.m_painter.getPaintContext().isOnScreenPainting();
        this.m_paintRect = new Bounds();
    }

    public abstract Bounds getCurPaintRect(final Bounds p0);

    public abstract boolean isNewPosition();

    public abstract void invertCurrent(final DrawContext p0);

    public abstract void invertLast(final DrawContext p0);

    public abstract void copyCurrent();

    public abstract void move(final int p0, final int p1);

    public abstract void size(final int p0, final int p1);

    public abstract void view2Model();

    public abstract boolean doInvalidateAfterOnScreenDrag();

    public abstract void invalidateView(final boolean p0);

    public void drag(final int x, final int y) {
        // Runs before move or size, while the old position still holds. In on-screen mode the old
        // paint rectangle is captured into m_paintRect first, and invalidatePaintRect later unions
        // the new rectangle into it.
        this.copyCurrent();
        if (this.onScreen) {
            this.getCurPaintRect(this.m_paintRect);
        }
        if (this.m_mouser.isMoving()) {
            this.move(x, y);
        } else {
            this.size(x, y);
        }
        // Nothing is redrawn when the subclass reports that the position has not changed.
        if (this.isNewPosition()) {
            if (this.onScreen) {
                this.invalidateView(false);
            } else {
                this.paintInversion();
            }
        }
    }

    private void paintInversion() {
        final ChartView ci = this.getOwner();
        // Without a drawing context nothing is drawn and m_bIsInverted keeps its value. Null fill
        // leaves only outlines.
        if (ci.ensureDrawingContext()) {
            final DrawContext hdc = ci.drawContext;
            hdc.setNullFill();
            if (this.m_bIsInverted) {
                this.invertLast(hdc);
            }
            this.invertCurrent(hdc);
            this.m_bIsInverted = true;
        }
    }

    @Override
    public void endDrag() {
        // The model is updated before any invalidation. Off-screen mode always repaints and then
        // releases the drawing context used during paintInversion.
        this.view2Model();
        if (this.onScreen) {
            if (this.doInvalidateAfterOnScreenDrag()) {
                this.invalidateView(true);
            }
        } else {
            this.invalidateView(true);
            this.getOwner().releaseDrawingContext();
        }
    }

    public void invalidateAll() {
        this.getOwner().invalidate();
    }

    public void invalidatePaintRect() {
        // The global rectangle is borrowed from the painter and must be released after the current
        // rectangle has been unioned into m_paintRect.
        final Bounds r = this.m_painter.getGlobalRectangle();
        this.m_paintRect.add(this.getCurPaintRect(r));
        this.m_painter.releaseGlobalRectangle();
        this.getOwner().invalidate(this.m_paintRect);
    }

    private ChartView getOwner() {
        return this.m_mouser.getChartView();
    }

    public void startDrag(final int x, final int y) {
        this.m_iCurX = x;
        this.m_iCurY = y;
        // In inversion mode the start rectangle is recorded and no outline counts as drawn yet, so
        // the first paintInversion skips invertLast.
        if (!this.onScreen) {
            this.getCurPaintRect(this.m_paintRect);
            this.m_bIsInverted = false;
        }
    }
}
