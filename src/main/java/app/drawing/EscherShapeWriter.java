/*
 * Serializes drawing-group data, sheet shape trees, shape selections and bare property sets into
 * nested binary records, all in one reusable growable buffer that is returned as a ByteBuffer.
 * Every record goes through beginRecord, which writes a two-short header and reserves a four-byte
 * length, and endRecord, which fills in that length once the content is known; the two must pair
 * in strict nesting order. writeShape recurses through group shapes. The bodies of client anchors,
 * client data and textboxes come from the ClientShapeWriter, which also receives the userData
 * object set for the current write.
 */
package app.drawing;

import app.binary.ChartData;
import app.binary.SparseArray;
import buffer.GrowableBuffer;
import app.paint.ObjectBounds;

import java.nio.ByteBuffer;

public class EscherShapeWriter extends ChartData implements DrawingTag {
    /**
     * Supplies the body bytes of client anchor, client data and client textbox records; this class
     * only frames them with a header and a length.
     */
    private ClientShapeWriter clientWriter;
    /**
     * Shared by every write method, each of which resets it with limit(0) first and rewinds it to
     * position 0 before returning its ByteBuffer.
     */
    private GrowableBuffer buffer = GrowableBuffer.allocate(4096);
    /**
     * Stack of the offsets of the reserved length fields of records still open, indexed by depth;
     * at most 64 records can be open at once.
     */
    private int lengthPositions[] = new int[64];
    /**
     * Parallel stack holding where each open record's content begins, four bytes past its length
     * field, so the stored length excludes the eight-byte header.
     */
    private int contentStarts[] = new int[64];
    /**
     * Number of open records; beginRecord increments it and endRecord decrements it, so it is back
     * to 0 after a complete output.
     */
    private int depth = 0;
    /**
     * Passed to the client writer callbacks; set only while write(ShapeSheet, Object) or
     * writeGelFrame runs and cleared afterwards.
     */
    private Object userData;

    public EscherShapeWriter(ClientShapeWriter csw) {
        clientWriter = csw;
    }

    // --------------------------------------------------------------------------
    // DrawingGroup
    // --------------------------------------------------------------------------
    public ByteBuffer write(DrawingGroup dgg) throws Exception {
        // Resetting the limit leaves the returned buffer empty when the group is transient, since
        // nothing else is written in that case.
        buffer.limit(0);
        if (!dgg.isTransient()) {
            // Must run before any of the counts or cluster entries below are read.
            dgg.prepareForWrite();

            beginContainer((short) -4096);

            // The fixed part holds the maximum shape id, the cluster count, the total shape count
            // across sheets and the count of non-transient sheets, followed by per-cluster pairs.
            beginRecord((short) -4090, 0, 0);
            buffer.putInt(dgg.m_maxShapeId);
            buffer.putInt(dgg.m_clusters.getSize()); // count of clusters
            buffer.putInt(countChildShapes(dgg));
            buffer.putInt(countVisibleChildren(dgg));
            // Pairs are written for clusters 1 through getSize() - 1; entry 0 is included in the
            // count above but has no pair.
            for (int iCluster = 1; iCluster < dgg.m_clusters.getSize(); iCluster++) {
                ShapeTable cluster = (ShapeTable) dgg.m_clusters.getObject(iCluster);
                buffer.putInt(cluster.getSharedCopy().getShapeIndex()); // actual drawings
                buffer.putInt(cluster.getCount()); // count of drawings rep'd by the cluster
            }
            endRecord();

            // The instance field carries the color count and the body holds that many ints; a
            // count of 0 omits the record.
            if (dgg.m_nMruColors > 0) {
                beginRecord((short) -3814, 0, dgg.m_nMruColors);
                for (int i = 0; i < dgg.m_nMruColors; i++)
                    buffer.putInt(dgg.m_mruColors[i]);
                endRecord();
            }

            if (dgg.m_imageTable.hasImages()) {
                ImageList images = dgg.m_imageTable;
                int cImages = images.getSize();

                // Opens the image-store container with info 15 and the image count as instance;
                // endContainer after the loop closes it.
                writeRecordHeader((short) -4095, 15, cImages);

                for (int i = 0; i < cImages; i++) {
                    // Each image gets a record with info 2 and its format as instance, holding a
                    // fixed entry, then the optional name, then a nested image-data record if the
                    // image is used.
                    Picture image = images.getImage(i);
                    String sFileName = image.getSourceName();
                    int iFormat = image.getEscherFormat();
                    // BSTORECONTAINER
                    beginRecord((short) -4089, 2, iFormat);

                    // -----BSTOREENTRY record begins----//
                    buffer.put((byte) iFormat);
                    buffer.put((byte) 0); // invalid resource cache
                    buffer.put(image.getPrimaryGUID().m_bytes); // guid for full image
                    buffer.putShort((short) 255); // InternalId (unknown significance)

                    // Offset of the size slot, filled in after the image data is written; for
                    // unused images it stays 0.
                    int iOffsetInPosition = buffer.position();
                    buffer.putInt(0); // fixed up later with the image data size
                    buffer.putInt(image.refCount); // ref count
                    buffer.putInt(0);
                    buffer.put((byte) image.flags); // flags
                    // The name byte count is two bytes per char plus a two-byte terminator, so
                    // "ab" gives 6; the cast keeps only the low eight bits.
                    buffer.put((byte) ((sFileName != null) ? 2 * sFileName.length() + 2 : 0)); // cbName, 0 if no name, else length of name in UNICODE including NULL
                    buffer.put((byte) 0); // Padding
                    buffer.put((byte) 0); // Padding
                    // ----BSTOREENTRY record ends----//

                    /*
                     * If there is a name, write it as UNICODE followed by the end NULL_CHAR
                     */
                    if (sFileName != null) {
                        sFileName = image.getSourceName();
                        for (int n = 0; n < sFileName.length(); n++)
                            buffer.putChar(sFileName.charAt(n));
                        // This terminator accounts for the extra two bytes in the name length.
                        buffer.putChar('\0');
                    }

                    if (image.isUsed()) {
                        short escherRec = image.getEscherRec(iFormat);
                        short escherInst = image.getEscherInst(iFormat);
                        // iOffsetIn is taken before the nested header, so cByte covers the
                        // eight-byte header plus the bytes from writeImageData.
                        int iOffsetIn = buffer.position();
                        beginRecord(escherRec, 0, escherInst);
                        image.writeImageData(iFormat, buffer);
                        endRecord();
                        int cByte = buffer.position() - iOffsetIn;
                        // ----Fix up byte size in bstoreentry----
                        buffer.putInt(iOffsetInPosition, cByte);
                    }
                    // The per-image record's length covers the fixed entry, the name and the
                    // nested image record.
                    endRecord(); // bstoreentry and fix up byte size.
                } // for array of images

                endContainer(); // for array of bstoreentry records
                // ----BSTORECONTAINER record ends----//
            } // drawingGroup has images

            endContainer(); // for dgg

            // Rewinds so that the returned ByteBuffer starts at the first header.
            buffer.position(0);
        } // if not transient

        return buffer.getByteBuffer();
    }

    /**
     * Return count of all shapes in the shape hierarchy, patriarch, worksheet, autoshape et al.
     *
     * @param dgg container root
     */
    private int countChildShapes(DrawingGroup dgg) throws Exception {
        // Transient sheets add 0 and every other sheet adds its shape count plus one; sheets with
        // 3 and 5 shapes and one transient sheet give 4 + 6 + 0 = 10.
        int iCount = 0;

        for (int iP = 0; iP < dgg.getSheetCount(); iP++)
            iCount += countShapes(dgg.getSheet(iP));

        return iCount;
    }

    /**
     * Counts sheets that are not transient, not the shapes in them; three sheets with one
     * transient give 2.
     */
    private int countVisibleChildren(DrawingGroup dgg) throws Exception {
        int shapeCount = 0;
        for (int iSheet = 0; iSheet < dgg.getSheetCount(); iSheet++) {
            ShapeSheet sheet = dgg.getSheet(iSheet);
            if (!sheet.isTransient())
                shapeCount++;
        }
        return shapeCount;
    }

    // --------------------------------------------------------------------------
    // ShapeSheet
    // --------------------------------------------------------------------------
    public ByteBuffer write(ShapeSheet ps, Object userData) throws Exception {
        // As with the group write, a transient sheet yields an empty buffer.
        buffer.limit(0);
        if (ps.isTransient()) {
            buffer.position(0);
            return buffer.getByteBuffer();
        }

        // The client writer callbacks see this object while the patriarch's tree is written below.
        this.userData = userData;
        {
            beginContainer((short) -4094);

            {
                // The instance is the sheet's shape index; the body is countShapes for the sheet
                // and the composite id of its handle.
                beginRecord((short) -4088, 0, ps.getHandleFactory().getShapeIndex());
                buffer.putInt(countShapes(ps));
                buffer.putInt(ps.getHandleFactory().getHandle().getCompositeId());
                endRecord();
                if (ps.hasRegroupItems()) {
                    SparseArray arRGI = ps.getRegroupItems();
                    int cFRGIs = arRGI.getSize();
                    // The instance holds the entry count; each entry is two shorts, new id first,
                    // then old id.
                    beginRecord((short) -3816, 0, cFRGIs);
                    for (int iFRGI = 0; iFRGI < cFRGIs; iFRGI++) {
                        FrameChange fc = (FrameChange) arRGI.getObject(iFRGI);
                        buffer.putShort(fc.m_fridNew);
                        buffer.putShort(fc.m_fridOld);
                    }
                    endRecord();
                }

                ShapeImpl shpPatriarch = ps.getPatriarchGroupShape();
                // Writes the whole shape tree under the patriarch, recursively, inside the sheet
                // container.
                writeShape(shpPatriarch);
            }

            endContainer();
        }

        // Cleared so that a later write that does not set it cannot pass a stale object to the
        // client writer.
        this.userData = null;
        buffer.position(0);
        return buffer.getByteBuffer();
    }

    /**
     * write Selection
     */
    public ByteBuffer write(ShapeSelection shpSel) throws Exception {
        userData = null;
        buffer.limit(0);
        // Children are counted in a first pass because the count precedes the ids; both passes use
        // the same filter, so the count matches the ids written.
        int cChildren = 0;
        for (int iShape = 0; iShape < shpSel.selected.getSize(); iShape++) {
            ShapeImpl child = (ShapeImpl) shpSel.selected.getObject(iShape);
            if (child != null && !child.isTransient() && !child.isDeleted())
                cChildren++;
        }

        // With no eligible child or no focus shape nothing is written, and the returned buffer is
        // empty.
        if (cChildren > 0 && shpSel.focus != null) {
            // Having active selected shapes is necessary but
            // not sufficient; the focus must also be listed
            // in the selection anchor record:
            beginRecord((short) -3815, 0, 0);
            buffer.putInt(cChildren);
            // Masking keeps only the low 16 bits, zero-extended, so -1 is written as 65535.
            buffer.putInt(shpSel.selectionType & 0xFFFF);
            buffer.putInt(shpSel.focus.getID());
            for (int iShape = 0; iShape < shpSel.selected.getSize(); iShape++) {
                ShapeImpl child = (ShapeImpl) shpSel.selected.getObject(iShape);
                if (child != null && !child.isTransient() && !child.isDeleted())
                    buffer.putInt(child.getID());
            }
            endRecord();
        }

        buffer.position(0);
        userData = null;
        return buffer.getByteBuffer();
    }

    /**
     * Count shape.
     *
     * <p>
     * Returns the count of all shapes in the shape hierarchy, patriarch, sheet, autoshape et al.</p>
     *
     * @param ps Shape Sheet (free-floaters plus index)
     */
    private int countShapes(ShapeSheet ps) throws Exception {
        // A non-transient sheet with 5 shapes gives 6; a transient sheet gives 0.
        return ps.isTransient() ? 0 : ps.getShapeCount() + 1;
    }

    /**
     * Creates a SpContainer (containing A Group Shape for a PatriarchHit, a Group Shape, Shape, AutoShape, or OLE Object) for <code>shape</code> within the hierarchy.
     */
    private void writeShape(ShapeImpl shape) throws Exception {
        // Transient shapes are skipped together with all of their children.
        if (!shape.isTransient()) {
            shape.validate();
            boolean isGroup = shape.isGroup();
            // A group gets an outer container that holds its own shape container and then its
            // children's containers; it is closed only after the recursion at the end.
            if (isGroup) {
                beginContainer((short) -4093);
            }
            beginContainer((short) -4092);
            { // ----GroupContainer and SpContainer children----//
                if (isGroup) {
                    // The group's coordinate space is written as four ints: left, top, right,
                    // bottom.
                    beginRecord((short) -4087, 1, 0);
                    ObjectBounds cs = ((GroupShapeImpl) shape).getCoordinateSpaceReadOnly();
                    buffer.putInt(cs.left);
                    buffer.putInt(cs.top);
                    buffer.putInt(cs.right);
                    buffer.putInt(cs.bottom);
                    endRecord();
                }

                // ----GroupContainer and SpContainer children----//
                beginRecord((short) -4086, 2, getEscherRec(shape));
                // Shape record: info 2, instance from getEscherRec; the body is the shape id
                // followed by the flags word built below.
                buffer.putInt(shape.getID()); // - cached shape ID
                // Bits set here are 0x1 for a group, 0x4 for the patriarch group, 0x2 for shapes
                // that are neither patriarch nor top level, 0x40/0x80 for flips, 0x200 when
                // anchored and 0x800 for non-groups; an anchored top-level non-group shape flipped
                // horizontally gets 0xA40.
                int flags = 0;
                if (isGroup) {
                    flags |= 0x1;
                    if (shape.isPatriarchGroup())
                        flags |= 0x4;
                }
                if (!shape.isPatriarchGroup() && !shape.isTopLevel())
                    flags |= 0x2;

                // Flip*
                if (shape.m_bFlipH)
                    flags |= 0x40;
                if (shape.m_bFlipV)
                    flags |= 0x80;

                if (shape.hasAnchor())
                    flags |= 0x200; // FANCHOR

                if (!isGroup)
                    flags |= 0x800;

                buffer.putInt(flags);
                endRecord();
                // The property record takes the property count as instance and is omitted when
                // there are none; writeRecords appends the property bytes.
                int nProperties = shape.getNumProperties();
                if (nProperties > 0) {
                    beginRecord((short) -4085, 3, nProperties);
                    int dwlims = shape.sizeInBytes() + 8;
                    shape.writeRecords(buffer);
                    endRecord();
                }

                // ----GroupContainer and SpContainer grandchildren----
                if (!shape.isPatriarchGroup()) {
                    // The patriarch gets no anchor, client data or textbox. Top-level shapes get a
                    // client anchor and nested ones a child anchor, each followed by the optional
                    // client records.
                    if (shape.isTopLevel())
                        writeClientAnchor(shape); // this includes shapeGrp's.
                    else
                        writeChildAnchor(shape);
                    writeClientData(shape);
                    writeClientTextbox(shape); // text shapes, txts & 'header/footer'
                }
            }

            // The shape container is closed before the children are written, so the children are
            // its siblings inside the group container.
            endContainer(); // SpContainer

            if (isGroup) {
                GroupShapeImpl grp = (GroupShapeImpl) shape;
                // Each nested group keeps its container open during this recursion, which counts
                // against the 64-slot depth stacks.
                for (int i = 0; i < grp.getShapeCount(); i++)
                    writeShape(grp.getShapeImpl(i));
                endContainer(); // group container
            }
        } // for all shapes
    }

    // --------------------------------------------------------------------------
    // GelFrame.
    // --------------------------------------------------------------------------
    public ByteBuffer writeGelFrame(PropertyBag pb, Object userData) throws Exception {
        // Writes only a property record for the bag, or nothing if it has no properties.
        this.userData = userData;
        buffer.limit(0);
        int nProperties = pb.getNumProperties();
        if (nProperties > 0) {
            beginRecord((short) -4085, 3, nProperties);
            pb.writeRecords(buffer);
            endRecord();
        }
        buffer.position(0);
        this.userData = null;
        return buffer.getByteBuffer();
    }

    // --------------------------------------------------------------------------
    // Helper functions for ShapeSheet data
    // --------------------------------------------------------------------------

    private void beginContainer(short echostType) throws Exception {
        // Containers use info 0xF and instance 0; their length, filled in by endContainer, covers
        // every nested record.
        writeRecordHeader(echostType, 0xF, 0);
    }

    private void writeRecordHeader(short echostType, int info, int data) throws Exception {
        // Only opens a record; the caller must close it with endRecord or endContainer.
        beginRecord(echostType, info, data);
    }

    private void endContainer() throws Exception {
        // Records and containers share the depth stacks, so they must close in the reverse of
        // their opening order.
        endRecord();
    }

    private void writeChildAnchor(ShapeImpl shape) throws Exception {
        // The body is the shape's child anchor bounds as four ints.
        beginRecord((short) -4081, 0, 0);
        ObjectBounds cs = shape.getChildAnchorReadOnly();
        buffer.putInt(cs.left);
        buffer.putInt(cs.top);
        buffer.putInt(cs.right);
        buffer.putInt(cs.bottom);
        endRecord();
    }

    private void writeClientAnchor(ShapeImpl shape) throws Exception {
        beginRecord((short) -4080, 0, 0);
        // The body bytes come entirely from the client writer, given the anchor and the drawing's
        // client object.
        clientWriter.writeClientAnchor(buffer, userData, shape.getClientAnchorReadOnly(), shape.m_dg.getClient());
        endRecord();
    }

    private void writeClientData(ShapeImpl shape) throws Exception {
        // Written only when m_cd is non-null.
        if (shape.m_cd != null) { // Write out client records
            beginRecord((short) -4079, 0, 0);
            clientWriter.writeClientData(buffer, userData, shape);
            endRecord();
        }
    }

    private void writeClientTextbox(ShapeImpl shape) throws Exception {
        // Written only when the shape reports a client textbox.
        if (shape.hasClientTextbox()) {
            beginRecord((short) -4083, 0, 0);
            clientWriter.writeClientTextbox(buffer, userData, shape);
            endRecord();
        }
    }

    // Writes the record header and reserves the length field, which endRecord fills in.
    private void beginRecord(short type, int info, int data) throws Exception {
        // The first short packs the instance above the low four info bits; instance 5 with info 2
        // gives 0x52. The cast keeps 16 bits, so only 12 bits of instance survive.
        buffer.putShort((short) (data << 4 | (info & 0xF)));
        buffer.putShort(type);
        // Content starts right after the four-byte length slot.
        lengthPositions[depth] = buffer.position();
        contentStarts[depth] = lengthPositions[depth] + 4;
        depth++;
        buffer.skip(4); // dummy - fixed up later
    }

    private void endRecord() throws Exception {
        int pos = buffer.position();
        depth--;
        // A record whose header starts at offset 0 and has 16 content bytes has its length slot at
        // 4 and its content at 8, so it gets 24 - 8 = 16.
        buffer.putInt(lengthPositions[depth], pos - contentStarts[depth]);
    }

    // --------------------------------------------------------------------------
    // private methods
    // --------------------------------------------------------------------------

    private int getEscherRec(ShapeImpl shape) throws Exception {
        // Maps m_eType, and for type 1 also m_eShape, to the shape record's instance; m_eShape 3
        // and 4 give the same value, and any unlisted combination throws a plain Exception that
        // aborts the write.
        switch (shape.m_eType) {
        case 1:
            switch (shape.m_eShape) {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 20;
            case 3:
                return 202;
            case 4:
                return 202;

            default:
                break;
            }
            break;
        case 2:
            return 201;

        case 3:
            return 75;

        case 4:
            return 0;
        default:
            break;
        }
        throw new Exception();
    }
}
