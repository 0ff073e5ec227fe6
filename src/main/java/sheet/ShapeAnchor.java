/*
 * Attaches a drawing shape to a worksheet. It keeps the shape's sheet-side settings (object type
 * code, id, lock, size and move flags, and the control that holds its formulas) and exposes the
 * shape's placement through an inner CellAnchor. That inner anchor reads and changes the shape's
 * client anchor, so moving, resizing, cropping and row/column fixups all act on the shape and then
 * invalidate its layout. Copies go through the shared-copy hooks, which map the shape and the
 * formula holder to their destination copies. Formula access, evaluation and recalc are forwarded
 * to the formula holder when there is one.
 */
package sheet;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.SharedCopyable;
import app.binary.SheetDeleteException;
import app.binary.UnsupportedFeatureException;
import app.drawing.ClientAnchor;
import app.drawing.GroupShapeImpl;
import app.drawing.ShapeImpl;
import app.drawing.ShapeOptions;
import app.paint.LongPoint;
import app.paint.LongRect;
import app.paint.SpatialIndex;

public class ShapeAnchor extends SharedCopyable
    implements ShapeOptions, DrawingHost, ObjectMarker, Placeable
{
    /**
     * Each ShapeAnchor gets its own inner anchor; the copy paths reach another shape's anchor
     * through that shape's m_cd.
     */
    private AnchorImpl anchor = new AnchorImpl();
    /**
     * Cache of the shape's client anchor, refreshed by getClientAnchor on each call.
     */
    ObjectAnchor clientAnchor;
    /**
     * Built lazily by getEvaluator and then reused.
     */
    private ShapeObject evaluator;
    /**
     * Code chosen by setShape from the shape's kind; it stays 30 when no case matches.
     */
    short objectType;
    int shapeId;
    boolean selectionDisabled;
    /**
     * Read and written by CellProtectionProperty; alwaysLocked separately stops copiesWithCells
     * from returning true.
     */
    boolean locked;
    boolean alwaysLocked;
    boolean sizeable;
    boolean movable;
    ShapeImpl shape;
    /**
     * Set by setShape only for type-2 shapes that are SheetObjects, or by copying; while it is
     * null the formula getters return null or 0.
     */
    SheetObject formulaHolder;
    int extraFlags;

    //
    //  Ctors
    //

    ShapeAnchor()
    {
        // -1 marks that no id has been assigned; new anchors move, size and lock by default.
        shapeId = -1;
        movable = true;
        sizeable = true;
        locked = true;
        alwaysLocked = false;
    }

    ShapeAnchor( ShapeImpl _shape )
    {
        this();
        setShape( _shape );
    }

    // ------------------------------------------------ Copy-Constructor ----

    protected ShapeAnchor( ShapeAnchor _other, CopyInfo ci )
    {
        // The shape and formula holder are replaced by their copies under the same CopyInfo, so
        // the new anchor refers to the copied shape, not the source.
        super( _other, ci );
        shape = (ShapeImpl)_other.shape.getDstCopy( ci );

        formulaHolder = (_other.formulaHolder != null)
            ? (SheetObject)_other.formulaHolder.getDstCopy( ci )
            : null;
    }

    // --------------------------------------------------------- Overrides ----

    protected CopyableContainer sharedNewInstance( CopyInfo ci )
    {
        return new ShapeAnchor( this, ci );
    }

    CellAnchor getAnchor()
    {
        return anchor;
    }

    protected void sharedCopy( CopySource _other, CopyInfo ci)
    {
        // Copies the scalar settings, then maps the shape and formula holder to their destination
        // copies through SheetRefs.
        ShapeAnchor s = (ShapeAnchor)_other;

        objectType = s.objectType;
        shapeId = s.shapeId;
        locked = s.locked;
        alwaysLocked = s.alwaysLocked;
        sizeable = s.sizeable;
        movable = s.movable;

        shape = (ShapeImpl)SheetRefs.getDstCopy( s.shape, ci );
        formulaHolder = (SheetObject)SheetRefs.getDstCopy( s.formulaHolder, ci );
    }

    ShapeObject getEvaluator()
    {
        // A chart gets a ChartControl over its ChartImpl and every other shape a ShapeObject over
        // the shape; the choice is made on the first call only.
        if (evaluator == null) {
            if (formulaHolder != null && formulaHolder instanceof ChartImpl) {
                evaluator = new ChartControl( (ChartImpl)formulaHolder );
            }
            else
                evaluator = new ShapeObject( shape );
        }

        return evaluator;
    }

    final Worksheet getDrawingClient()
    {
        return Worksheet.fromDrawingClient( shape.m_dg.getClient() );
    }

    public int getID()
    {
        return shapeId;
    }

    public Formula getFormula( int idx )
    {
        return (formulaHolder != null)
            ? formulaHolder.getFormula( idx )
            : null;
    }

    public FormulaHolder getFormulaContainer( int idx )
    {
        return (formulaHolder != null)
            ? formulaHolder.getFormulaContainer( idx )
            : null;
    }

    public int getFormulaCount()
    {
        return (formulaHolder != null)
            ? formulaHolder.getFormulaCount()
            : 0;
    }

    public void setAlwaysLocked( boolean _alwaysLocked )
    {
        alwaysLocked = _alwaysLocked;
    }

    public boolean isPrint()
    {
        // Printing is stored as the shape's boolean property 959, which isPrint and setPrint
        // share.
        return shape.getBool( (short)959 );
    }

    public void setPrint( boolean bVal )
    {
        shape.putBool( (short)959, bVal );
    }

    //
    //  Initialization
    //

    // maps the drawing shape's type and shape kind to the object type code
    void setShape( ShapeImpl _shape )
    {
        shape = _shape;
        // Example: m_eType 1 with m_eShape 3 gives 6 and m_eShape 9 keeps 30; m_eType 3 gives 8;
        // m_eType 2 takes the control's code only when the shape is a SheetObject.
        objectType = 30;

        switch (_shape.m_eType) {
        case 1:
            switch (_shape.m_eShape) {
            case 0:
                objectType = 2;
                break;
            case 1:
                objectType = 3;
                break;
            case 2:
                objectType = 1;
                break;
            case 3:
                objectType = 6;
                break;
            case 4:
                objectType = 25;
                break;
            }
            break;

        case 2:
            if (_shape instanceof SheetObject) {
                formulaHolder = (SheetObject)_shape;
                objectType = formulaHolder.m_eControl;
            }
            break;

        case 3:
            objectType = 8;
        }
    }

    ObjectAnchor getClientAnchor()
    {
        // The cast requires the drawing's client anchor to be an ObjectAnchor.
        ClientAnchor ca = shape.getClientAnchorReadOnly();
        if (clientAnchor != ca) // re-aquire anchor reference if changed
            clientAnchor = (ObjectAnchor)ca;
        return clientAnchor;
    }

    void recalc()
    {
        if (formulaHolder != null)
            formulaHolder.recalc();
    }

    void markFontsUsed()
    {
        shape.setFontsAsUsed();
    }

    void markFormulasUsed( short _tracerID )
    {
        // A single shape marks each of its formulas, counting down from the last; a group recurses
        // into each child's ShapeAnchor, so nested groups are walked down to every leaf.
        if (!shape.isGroup()) {
            for (int fp = getFormulaCount(); fp-- > 0; )
                getFormula( fp ).setUsed();

        }
        else {
            GroupShapeImpl group = (GroupShapeImpl)shape;

            for (int pos = 0; pos < group.getShapeCount(); pos++) {
                ShapeImpl child = group.getShapeImpl( pos );
                ((ShapeAnchor)child.m_cd).markFormulasUsed( _tracerID );
            }
        }
    }

    /**
     * Presents the outer shape both as a cell anchor and as a spatial index item; nearly all
     * geometry is read from the outer client anchor.
     */
    private class AnchorImpl
        extends ChartData
        implements CellAnchor
    {
        private CellAnchor nextHitAnchor; // chained hit anchor
        private final ShapeAnchor outer = ShapeAnchor.this;

        ShapeAnchor getOuter()
        {
            return outer;
        }

        /**
         * Copying is done on the shape: a new shape instance is made and that shape's own anchor
         * is returned.
         */
        public CopyableContainer newInstance( CopyInfo ci )
        {
            ShapeImpl s = (ShapeImpl)outer.shape.newInstance( ci );
            return ((ShapeAnchor)s.m_cd).anchor;
        }

        public void copy( CopySource _other, CopyInfo ci )
        {
            // The outer shape takes the other shape's content, then its formula holder is mapped
            // to the destination copy.
            ShapeAnchor other = ((AnchorImpl)_other).getOuter();
            outer.shape.copy( other.shape, ci );
            outer.formulaHolder = (other.formulaHolder != null)
                ? (SheetObject)other.formulaHolder.getDstCopy( ci )
                : null;
        }

        public EAnchorType getType()
        {
            return eShape;
        }

        public CellAnchor getClonedAnchor( CopyInfo ci )
        {
            // Undo keeps this same anchor; any other copy returns the anchor of the shape's
            // destination copy.
            if (ci.isUndo())
                return this;
            else {
                ShapeImpl s = (ShapeImpl)outer.shape.getDstCopy( ci );

                return ((ShapeAnchor)s.m_cd).anchor;
            }
        }

        public CellAnchor cloneAtOffset( CopyInfo ci, int _x, int _y )
        {
            // The clone comes from the inherited clone method, and offset then moves its client
            // anchor.
            CellAnchor r = (CellAnchor)clone( ci );
            r.offset( _x, _y );
            return r;
        }

        // -------------------------------------------- Cell-Decoration ----

        public CellDecoration getCellDecoration()
        {
            return (outer.formulaHolder != null)
                ? outer.formulaHolder.getCellDecoration()
                : null;
        }

        // ------------------------------------------------ Transformations ----

        public CellAnchor replicate( RowColAxis _axis, boolean _bInsert )
        {
            // Always null, matching replicatesWithCells returning false.
            return null;
        }

        public void offset( int _x, int _y )
        {
            // Each transformation changes the client anchor and then invalidates the shape's
            // layout so that the layout is recomputed from the new bounds.
            outer.getClientAnchor().add( _x, _y );
            outer.shape.invalidateObjLayout();
        }

        public void addSize( int _x, int _y )
        {
            outer.getClientAnchor().addSize( _x, _y );
            outer.shape.invalidateObjLayout();
        }

        public void cropTop( int _dy )
        {
            outer.getClientAnchor().cropTop( _dy );
            outer.shape.invalidateObjLayout();
        }

        public void cropLeft( int _dx )
        {
            outer.getClientAnchor().cropLeft( _dx );
            outer.shape.invalidateObjLayout();
        }

        public void cropBottom( int _dy )
        {
            outer.getClientAnchor().cropBottom( _dy );
            outer.shape.invalidateObjLayout();
        }

        public void cropRight( int _dx )
        {
            outer.getClientAnchor().cropRight( _dx );
            outer.shape.invalidateObjLayout();
        }

        public void startFragment( int _row1, int _col1, int _row2, int _col2 )
        {
            // Shapes cannot be split into fragments; both fragment calls throw.
            throw new UnsupportedFeatureException();
        }

        public void finishFragment()
        {
            throw new UnsupportedFeatureException();
        }

        //
        //  Overlap Tests
        //

        public boolean intersects( int _row1, int _col1, int _row2, int _col2 )
        {
            return outer.getClientAnchor().intersects( _row1, _col1, _row2, _col2 );
        }

        public boolean isContainedBy( int _row1, int _col1, int _row2, int _col2 )
        {
            return outer.getClientAnchor().isContainedBy( _row1, _col1, _row2, _col2 );
        }

        //
        //  Get Anchor Placement
        //

        public int getRow1()
        {
            return outer.getClientAnchor().getRow1();
        }

        public int getCol1()
        {
            return outer.getClientAnchor().getCol1();
        }

        public int getRow2()
        {
            return outer.getClientAnchor().getRow2();
        }

        public int getCol2()
        {
            return outer.getClientAnchor().getCol2();
        }

        public CellRange2 getRangeDirect()
        {
            return outer.getClientAnchor();
        }

        public boolean prepareForFixup(
            boolean _bChkRows, boolean _bChkCols, int _row, int _col )
        {
            // Example with rows checked and _row 5: end row 6 matches, end row 3 does not, but a
            // single-row anchor starting at row 4 matches because 4 >= 5-1. A match invalidates
            // the shape and prepares the anchor for its worksheet.
            ObjectAnchor oa = outer.getClientAnchor();

            if ((_bChkRows && oa.getRow2() >= _row)
                || (_bChkCols && oa.getCol2() >= _col)
                || (_bChkRows && oa.isSingleRow() && oa.getRow1() >= _row-1)
                || (_bChkCols && oa.isSingleCol() && oa.getCol1() >= _col-1)) {
                outer.shape.invalidate();
                oa.prepareForFixup( Worksheet.fromDrawingClient( outer.shape.m_dg.getClient() ) );
                return true;
            }
            else
                return false;
        }

        public void fixup( boolean _bChkRows, boolean _bChkCols, int _row, int _col )
        {
            // Unlike prepareForFixup, this tests only the end row or end column.
            ObjectAnchor oa = outer.getClientAnchor();

            if ((_bChkRows && oa.getRow2() >= _row)
                || (_bChkCols && oa.getCol2() >= _col)) {
                oa.fixup( Worksheet.fromDrawingClient( outer.shape.m_dg.getClient() ) );
                outer.shape.invalidateObjLayout();
            }
        }

        //
        //  Dynamic Options
        //

        public boolean movesWithCells()
        {
            // Both return the client anchor's don't-move and don't-size flags inverted; _bAny is
            // not consulted.
            return !outer.getClientAnchor().m_bDontMove;
        }

        public boolean sizesWithCells( boolean _bAny )
        {
            return !outer.getClientAnchor().m_bDontSize;
        }

        public boolean sizesWithPrepend( boolean _bAny )
        {
            return false;
        }

        public boolean sizesWithAppend( boolean _bAny )
        {
            return false;
        }

        public boolean prependsByDefault( boolean _bAny )
        {
            return false;
        }

        public boolean appendsByDefault( boolean _bAny )
        {
            return false;
        }

        public boolean copiesWithCells( short _resultID )
        {
            ObjectAnchor oa = outer.getClientAnchor();
            // Only result id 7 copies the shape, and only when the shape is not always locked and
            // moves with cells.
            return (_resultID == 7)
                && !outer.alwaysLocked
                && !oa.m_bDontMove;
        }

        public boolean floatsOverCells()
        {
            ObjectAnchor oa = outer.getClientAnchor();
            // False only when the shape stays put yet sizes with cells; any shape that moves, or
            // that keeps a fixed size, floats.
            return !oa.m_bDontMove || oa.m_bDontSize;
        }

        public boolean diesWithCells( short _resultID )
        {
            return false;
        }

        //
        //  Misc. Options
        //

        public boolean fragmentOnPartialChange()
        {
            return false;
        }

        public boolean replicatesWithCells( RowColAxis _axis )
        {
            return false;
        }

        //
        //  Permissions
        //

        public boolean isProtected()
        {
            // Protected when the drawing client worksheet does not allow permission 1.
            return !outer.getDrawingClient().isAllowed( 1 );
        }

        //
        //  Protection Tests
        //

        public void checkMove( CellAnchor.Params _ctx ){}
        /**
         * None of the protection checks refuse anything for shapes.
         */
        public void checkSize( CellAnchor.Params _ctx ){}
        public void checkCopy( CellAnchor.Params _ctx ){}
        public void checkDie( CellAnchor.Params _ctx ){}
        public void checkPartialChange( CellAnchor.Params _ctx ){}
        public void checkShear( CellAnchor.Params _ctx ){}
        public void checkEditCut( CellAnchor.Params _ctx ){}
        public void checkEditCopy( CellAnchor.Params _ctx ){}
        public void checkReplicate( CellAnchor.Params _ctx ){}

        //
        //  Chained Hits
        //

        public final void clearHits()
        {
            // Walks the chain from the next hit and unlinks each anchor before moving on, so no
            // anchor in the chain keeps a link; this anchor's own link is cleared last.
            CellAnchor a = nextHitAnchor;

            while (a != null) {
                CellAnchor h = a.getNextHit();
                a.setNextHit( null );
                a = h;
            }

            nextHitAnchor = null;
        }

        public void setNextHit( CellAnchor _hitAnchor )
        {
            nextHitAnchor = _hitAnchor;
        }

        public CellAnchor getNextHit()
        {
            return nextHitAnchor;
        }

        //
        //  Anchor Insert/Delete
        //

        public void insertAnchor( Worksheet _sheet, boolean bFromFile )
        {
            // Anchors read from a file go straight into the sheet's anchor index; otherwise the
            // shape is added to its drawing.
            if (bFromFile)
                _sheet.m_anchors.insert( this );
            else
                outer.shape.m_dg.addShape( outer.shape );
        }

        public void deleteAnchor( Worksheet _sheet, boolean bFromFile )
        {
            if (bFromFile)
                _sheet.m_anchors.delete( this );
            else
                try {
                    // ErrorDefinitions is rethrown as SheetDeleteException, so this method
                    // declares no checked exception.
                    outer.shape.m_dg.deleteShape( outer.shape );
                }
                catch (ErrorDefinitions exp) {
                    throw new SheetDeleteException( exp );
                }
        }

        //
        //  Item Delegation
        //

        public void rtOnAdd( SpatialIndex _tree ){}
        public void rtOnRemove( SpatialIndex _tree ){}

        /**
         * The anchor keeps no spatial index node, the add and remove hooks do nothing, and the
         * geometry queries below go to the client anchor.
         */
        public SpatialIndex.Node rtGetNode()
        {
            return null;
        }

        public SpatialIndex.Item.EType rtGetType()
        {
            return getType();
        }

        public long rtGetUnionArea( SpatialIndex.Item _other )
        {
            return outer.getClientAnchor().rtGetUnionArea( _other );
        }

        public long rtGetIntersectionArea( SpatialIndex.Item _other )
        {
            return outer.getClientAnchor().rtGetIntersectionArea( _other );
        }

        public long rtGetArea()
        {
            return outer.getClientAnchor().rtGetArea();
        }

        public void rtGetRect( LongRect _r )
        {
            outer.getClientAnchor().rtGetRect( _r );
        }

        public long rtGetUnionArea( LongRect _r )
        {
            return outer.getClientAnchor().rtGetUnionArea( _r );
        }

        public void rtUnion( LongRect _r )
        {
            outer.getClientAnchor().rtUnion( _r );
        }

        public boolean rtIntersects( LongRect _r )
        {
            return outer.getClientAnchor().rtIntersects( _r );
        }

        public boolean rtIsContainedBy( LongRect _r )
        {
            return outer.getClientAnchor().rtIsContainedBy( _r );
        }

        public boolean rtContains( LongPoint _p )
        {
            return outer.getClientAnchor().rtContains( _p );
        }
    }
}
