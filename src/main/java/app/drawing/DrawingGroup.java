package app.drawing;

import app.binary.CopyHintObject;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.FileRecoverable;
import app.binary.LockGroup;
import app.binary.SparseArray;
import view.DocumentModel;

/**
 * The drawing group of a workbook: the pictures that its drawings share, the recent colours, and
 * the shape ids of every drawing. Shape ids come in clusters of 1024 (ShapeTable); cluster 0 is
 * never used, so the first id is 1024. Each drawing has an id from 1 and a handle factory
 * (DrawingHandleRef) that hands out its shape ids. It is the document of the drawing views.
 */
public class DrawingGroup extends CopyHintObject implements DrawingMarker, DocumentModel
{
    /**
     * The copy subset of a copy that takes the drawings only.
     */
    public static final Object COPY_SUBSET = new Object();

    public final ClipboardSource m_client;
    public final ImageList m_imageTable;
    /**
     * The stock textures and patterns of the group's lock group.
     */
    public final DataTransferable m_cache;
    public final int[] m_mruColors = new int[16];
    public int m_nMruColors;
    public int m_nMruPos;
    /**
     * The highest shape id given out so far.
     */
    public int m_maxShapeId;
    /**
     * The handle factory of each drawing, by drawing id.
     */
    public final SparseArray m_handleFactories = new SparseArray(DrawingHandleRef.class);
    /**
     * The drawings of the group.
     */
    public final SparseArray drawingTable = new SparseArray(ShapeSheet.class);
    /**
     * The clusters of shape ids, by cluster number.
     */
    public final SparseArray m_clusters = new SparseArray(ShapeTable.class);
    /**
     * The views that show drawings of the group.
     */
    private final java.util.ArrayList m_views = new java.util.ArrayList();

    public DrawingGroup(ClipboardSource client)
    {
        m_client = client;
        m_imageTable = new ImageList();
        m_cache = DataTransferable.forContext(client.getGroup());
    }

    protected DrawingGroup(DrawingGroup src, CopyInfo info)
    {
        super(src, info);
        m_client = (ClipboardSource)CopyUtil.getDstCopy(src.m_client, info);
        m_imageTable = (ImageList)src.m_imageTable.clone(info);
        m_cache = src.m_cache;
    }

    protected CopyableContainer sharedNewInstance(CopyInfo info)
    {
        return new DrawingGroup(this, info);
    }

    protected void sharedCopy(CopySource source, CopyInfo info)
    {
        super.sharedCopy(source, info);
        DrawingGroup other = (DrawingGroup)source;
        System.arraycopy(other.m_mruColors, 0, m_mruColors, 0, m_mruColors.length);
        m_nMruColors = other.m_nMruColors;
        m_nMruPos = other.m_nMruPos;
        m_maxShapeId = other.m_maxShapeId;
        copyRefs(other.m_handleFactories, m_handleFactories, info);
        copyRefs(other.m_clusters, m_clusters, info);
    }

    private static void copyRefs(SparseArray from, SparseArray to, CopyInfo info)
    {
        to.setSize(from.getSize(), false);
        for (int i = 0; i < from.getSize(); i++)
            to.setObject(i, CopyUtil.getDstCopy(from.getObject(i), info));
    }

    public LockGroup getGroup()
    {
        return m_client.getGroup();
    }

    public void getLock()
    {
        getGroup().getLock();
    }

    public void releaseLock()
    {
        getGroup().releaseLock();
    }

    public boolean hasLock()
    {
        return getGroup().hasLock();
    }

    public int unwindLock()
    {
        return getGroup().unwindLock();
    }

    public void rewindLock(int depth)
    {
        getGroup().rewindLock(depth);
    }

    public CopyInfo getNullCopyInfo()
    {
        return m_cache.getNullCopyInfo();
    }

    // ------------------------------------------------------------ drawings

    public void addDrawing(ShapeSheet drawing)
    {
        if (!containsDrawing(drawing))
            drawingTable.add(drawing);
    }

    /**
     * Adds a drawing read from a file; its handle factory was registered under its id.
     */
    public void addDrawing(ShapeSheet drawing, int drawingId, FileRecoverable recoverable)
    {
        addDrawing(drawing);
    }

    public void removeDrawing(ShapeSheet drawing)
    {
        drawingTable.remove(drawing);
    }

    public boolean containsDrawing(ShapeSheet drawing)
    {
        return drawingTable.find(drawing) >= 0;
    }

    public int getSheetCount()
    {
        return drawingTable.getSize();
    }

    public ShapeSheet getSheet(int i)
    {
        return (ShapeSheet)drawingTable.getObject(i);
    }

    /**
     * A group whose drawings are all transient is not written.
     */
    public boolean isTransient()
    {
        for (int i = 0; i < getSheetCount(); i++)
            if (!getSheet(i).isTransient())
                return false;
        return true;
    }

    /**
     * Counts the references to each picture, then drops the pictures that nothing refers to.
     */
    public void prepareForWrite()
    {
        m_imageTable.clearRefCounts();
        for (int i = 0; i < getSheetCount(); i++)
            getSheet(i).setRefCounts();
        m_imageTable.pruneImages();
    }

    /**
     * Tells the views of the group that the layout of its objects changed.
     */
    public void invalidateObjLayout()
    {
        for (int i = 0; i < m_views.size(); i++)
            ((ObjectLayoutInvalidator)m_views.get(i)).invalidateObjLayout();
    }

    public void addView(ObjectLayoutInvalidator view)
    {
        m_views.add(view);
    }

    public void removeView(ObjectLayoutInvalidator view)
    {
        m_views.remove(view);
    }

    /**
     * The number of the shape within its cluster of ids.
     */
    public int indexOf(ShapeImpl shape)
    {
        return shape.handle.getIndex();
    }

    // ------------------------------------------------------------ shape ids

    /**
     * The handle factory of a new drawing, under the next free drawing id.
     */
    public DrawingHandleRef createHandleFactory(ShapeSheet drawing)
    {
        return createHandleRef(drawing);
    }

    /**
     * The handle factory of a drawing read from a file under the given id.
     */
    public DrawingHandleRef createHandleFactory(ShapeSheet drawing, int drawingId, FileRecoverable recoverable)
    {
        DrawingHandleRef ref = getHandleRef(drawingId, recoverable);
        ref.setClient(drawing, recoverable);
        return ref;
    }

    DrawingHandleRef createHandleRef(DrawingHandleRef.Client client)
    {
        int drawingId = Math.max(1, m_handleFactories.getSize());
        m_handleFactories.growSize(drawingId + 1);
        DrawingHandleRef ref = new DrawingHandleRef(this, client, drawingId);
        m_handleFactories.setObject(drawingId, ref);
        return ref;
    }

    /**
     * The handle factory registered under the drawing id, made when there is none yet.
     */
    DrawingHandleRef getHandleRef(int drawingId, FileRecoverable recoverable)
    {
        if (drawingId >= m_handleFactories.getSize())
            m_handleFactories.growSize(drawingId + 1);
        DrawingHandleRef ref = (DrawingHandleRef)m_handleFactories.getObject(drawingId);
        if (ref == null)
            m_handleFactories.setObject(drawingId, ref = new DrawingHandleRef(this, null, drawingId));
        return ref;
    }

    /**
     * Gives a cluster of ids to the drawing.
     */
    ShapeTable registerDrawing(DrawingHandleRef ref, int cluster, FileRecoverable recoverable)
    {
        if (cluster >= m_clusters.getSize())
            m_clusters.growSize(cluster + 1);
        ShapeTable table = new ShapeTable(this, cluster, ref);
        m_clusters.setObject(cluster, table);
        return table;
    }

    /**
     * The last cluster of the drawing, or a new one when it has none.
     */
    ShapeTable getHandleSource(DrawingHandleRef ref)
    {
        for (int i = m_clusters.getSize(); i-- > 1; ) {
            ShapeTable table = (ShapeTable)m_clusters.getObject(i);
            if (table != null && table.getSharedCopy() == ref)
                return table;
        }
        return newTable(ref);
    }

    /**
     * A new cluster for the drawing of a full one.
     */
    ShapeTable getNextTable(ShapeTable full)
    {
        return newTable(full.getSharedCopy());
    }

    private ShapeTable newTable(DrawingHandleRef ref)
    {
        return registerDrawing(ref, Math.max(1, m_clusters.getSize()), null);
    }

    /**
     * The shape id read from a file, in the cluster it names.
     */
    IndexedShapeProperty createProperty(DrawingHandleRef ref, int shapeId, FileRecoverable recoverable)
    {
        int cluster = shapeId >> 10;
        ShapeTable table = cluster < m_clusters.getSize() ? (ShapeTable)m_clusters.getObject(cluster) : null;
        if (table == null)
            table = registerDrawing(ref, cluster, recoverable);
        return table.getOrCreate(shapeId & 0x3FF, recoverable);
    }

    IndexedShapeProperty allocateShapeId(DrawingHandleRef ref, int shapeId, FileRecoverable recoverable)
        throws Exception
    {
        if (ShapeIdLookup.RunawaySpids.isEnabled(recoverable))
            return ShapeIdLookup.RunawaySpids.lookupShape(ref, shapeId, recoverable);
        return createProperty(ref, shapeId, recoverable);
    }

    /**
     * Notes that the shape id is in use.
     */
    void reserve(int shapeId)
    {
        if (shapeId > m_maxShapeId)
            m_maxShapeId = shapeId;
    }
}
