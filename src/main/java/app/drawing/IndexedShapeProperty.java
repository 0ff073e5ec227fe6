/*
 * Ties a ShapeTable to a numeric index and reserves the composite id of that pair in the table's
 * preallocator as soon as one is created. Copying keeps the index and moves the table reference to
 * the table's destination copy. When a destination copy is wanted on demand, which is never during
 * an undo, the table's shared DrawingHandleRef copy is resolved to a handle instead.
 */
package app.drawing;

import app.binary.Copyable;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.SharedCopyable;

final class IndexedShapeProperty extends SharedCopyable
{
    private final int index;
    private final ShapeTable shapeTable;
    
    /**
     * @see CopyableContainer#sharedNewInstance(CopyInfo)
     */
    protected CopyableContainer sharedNewInstance( 
        CopyInfo info)
    {
        return new IndexedShapeProperty(this,info);
    }
    /**
     * @see CopyableContainer#sharedCopy(CopySource, CopyInfo)
     */
    protected void sharedCopy( CopySource s,  
        CopyInfo info)
    {
        IndexedShapeProperty isp = (IndexedShapeProperty)s;
        
        super.sharedCopy(s, info);
    }
    
    IndexedShapeProperty(int i, ShapeTable shapeTable)
    {
        this.index = i;
        this.shapeTable = shapeTable;
        // The reservation uses getCompositeId, so shapeTable must already be assigned on the line
        // above.
        this.shapeTable.getPreallocator().reserve(getCompositeId());
    }
    
    protected IndexedShapeProperty(IndexedShapeProperty s, CopyInfo info)
    {
        super(s,info);
        this.index = s.index;
        this.shapeTable=(ShapeTable)s.shapeTable.getDstCopy(info);
    }
    
    protected boolean hasDstCopyOnDemand2(CopyInfo info) 
    {
        return !info.isUndo();
    }
    
    /**
     * @see app.binary.SharedCopyable#makeDstCopy2(CopyInfo)
     */
    protected Copyable makeDstCopy2( CopyInfo info)
    {
        DrawingHandleRef sharedRef = 
            (DrawingHandleRef)shapeTable.getSharedCopy().getDstCopy(info);
        
        return sharedRef.resolveHandle();
    }
    
    // table id in the upper bits, index in the lower 10 bits
    int getCompositeId()
    {
        // For a table base of 3 and an index of 5, 3 << 10 gives 3072, and OR 5 gives 3077. An
        // index of 1024 or more would run into the base bits.
        return shapeTable.getShapeIdBase() << 10 | index;
    }
    
    int getIndex()
    {
        return index;
    }
    
    ShapeTable getSource()
    {
        return shapeTable;
    }
}
