/*
 * Parses a binary stream of nested records into a drawing group, drawings with their shape trees,
 * selections and frame property sets. Each record has an 8-byte header with a 4-bit version,
 * 12-bit instance, 16-bit type and 32-bit length; nextRecord walks siblings, while pushRecord and
 * popRecord enter and leave containers. Input arrives in chunks, and refill asks the callback for
 * more bytes and shifts every offset so positions stay relative to the current chunk. read must
 * succeed first to set m_dgg before readDrawing can run, and readSelection needs the m_dg that
 * readDrawing leaves. Checks that fail raise InvalidFileException through throwInvalidFile.
 */
package app.drawing;

import app.drawing.ImageFormats.ImageFormat;
import buffer.BufferUtil;
import app.paint.ObjectBounds;
import app.binary.Guid;
import app.binary.CharBuffer;
import app.binary.ChartData;
import app.binary.FileRecoverable;
import app.binary.InvalidFileException;

import java.nio.ByteBuffer;

public class DrawingRecordReader extends ChartData implements FileRecoverable, ImageFormats2, DrawingTag {
    public DrawingGroup m_dgg;

    public ShapeSheet m_dg;

    public ShapeImpl m_sp;

    public GroupShapeImpl m_spgr;

    /**
     * Current chunk of input; valid bytes lie between bufferStart and bufferEnd.
     */
    byte[] data;

    /**
     * Index where each chunk begins; refill puts cursor back here.
     */
    int bufferStart;

    /**
     * Index one past the last valid byte in data.
     */
    int bufferEnd;

    /**
     * Read pointer; within a record it moves from the body start toward position.
     */
    int cursor;

    /**
     * End of the enclosing container, relative to the current chunk; Integer.MAX_VALUE at top
     * level so only the input limits reading.
     */
    int recordEnd;

    int recInstance;

    int recVersion;

    short recType;

    int recLength;

    /**
     * After nextRecord, the end of the current record's body, which is also where the next sibling
     * header starts.
     */
    int position;

    /**
     * Bytes already consumed by earlier chunks; pushRecord adds it to make a saved end absolute
     * and popRecord subtracts it.
     */
    int baseOffset;

    DrawingRecordCallback callback;

    public Object m_context;

    public DrawingRecordReader(DrawingRecordCallback callback) {
        this.callback = callback;
    }

    public DrawingRecordReader(DrawingRecordReader source,
                               DrawingRecordCallback callback) {
        m_dgg = source.m_dgg;
        this.callback = callback;
    }

    /**
     * A reader loads one drawing group: a second call while m_dgg is set fails. On failure m_dgg
     * is cleared so the call can be retried.
     */
    public void read(DrawingGroup drawingGroup, Object context, byte[] data,
                     int offset, int length)
            throws Exception {
        if (this.m_dgg != null)
            throwInvalidFile();
        try {
            setBuffer(context, data, offset, length);
            // Assigned before parsing because readDrawingGroupRecords and readBlipStore write into
            // this group.
            this.m_dgg = drawingGroup;
            if (!nextRecord() || recType != -4096)
                throwInvalidFile();
            readDrawingGroupRecords();
        }
        catch (Exception x) {
            this.m_dgg = null;
            throw x;
        }
        reset();
    }

    /**
     * On failure m_dg is cleared, so a later readSelection returns an empty selection.
     */
    public ShapeSheet readDrawing(Object context,
                                  DrawingClient3 client, byte[] data,
                                  int offset, int length) throws Exception {
        ShapeSheet result;
        try {
            if (m_dgg == null)
                throwInvalidFile();
            setBuffer(context, data, offset, length);
            if (!nextRecord() || recType != -4094)
                throwInvalidFile();
            result = readDrawingBody(client);
        }
        catch (Exception x) {
            m_dg = null;
            throw x;
        }
        reset();
        return result;
    }

    public void readGelFrame(PropertyBag shapeContext, Object context,
                             byte[] data, int offset, int length)
            throws Exception {
        setBuffer(context, data, offset, length);
        recVersion = 15;
        // Only one record is read, and only a -4085 record has its body passed on; any other type
        // is ignored.
        if (nextRecord()) {
            recordEnd = position;
            switch (recType) {
                case -4085:
                    shapeContext.readRecords(
                            BufferUtil.wrap(readRemaining()), m_dgg, recInstance);
                    break;
            }
        }
        reset();
    }

    public void readSelection(ShapeSelection selection, Object context,
                              byte[] data, int offset, int length)
            throws Exception {
        // Cleared before any check so the selection is empty and marked for update even when no
        // drawing is loaded.
        selection.selectionType = 0;
        selection.focus = null;
        selection.selected.clear();
        selection.needsUpdate = true;
        if (m_dg == null)
            return;
        setBuffer(context, data, offset, length);
        if (nextRecord()) {
            recordEnd = position;
            switch (recType) {
                // Body layout: shape count, selection type (low 16 bits kept), focus shape id,
                // then count shape ids. Ids that find no shape are skipped; if the focus is
                // missing, the first selected shape becomes the focus.
                case -3815:
                    int count = readInt();
                    selection.selectionType = (short) (readInt() & 0xFFFF);
                    selection.focus = m_dg.findShape(
                            m_dg.allocateShapeId(readInt(), this));
                    for (int i = 0; i < count; ++i) {
                        ShapeImpl shape = m_dg.findShape(
                                m_dg.allocateShapeId(readInt(), this));
                        if (shape != null)
                            selection.selected.add(shape);
                    }
                    if (selection.focus == null && selection.selected.getSize() > 0)
                        selection.focus =
                                (ShapeImpl) selection.selected.getObject(0);
                    break;
            }
        }
        reset();
    }

    protected void setBuffer(Object context, byte[] data, int offset,
                             int length) throws Exception {
        this.m_context = context;
        this.data = data;
        // Reading starts with cursor and position both at offset, before any header.
        position = cursor = offset;
        bufferStart = offset;
        bufferEnd = length;
        recordEnd = Integer.MAX_VALUE;
        baseOffset = 0;
    }

    // Shifts all offsets by the consumed bytes and asks the callback for the next chunk.
    protected void refill() throws Exception {
        if (callback == null)
            throwInvalidFile();
        // Worked example: bufferStart 0, bufferEnd 100, position 120 gives delta 100, so position
        // becomes 20, 20 bytes into the new chunk, and baseOffset grows by 100.
        int delta = bufferEnd - bufferStart;
        position -= delta;
        recordEnd -= delta;
        baseOffset += delta;
        bufferEnd = callback.getMoreBytes(m_context);
        // Callers that stepped past the old chunk, such as skipBytes, add their overshoot back
        // after this.
        cursor = bufferStart;
    }

    protected void reset() throws Exception {
        // A later read without setBuffer meets bufferEnd 0 and must refill through the callback.
        data = null;
        bufferEnd = 0;
        m_context = null;
    }

    /**
     * Returns false at the end of the enclosing container; otherwise reads the header, leaves
     * cursor at the body start and sets position to the body end. Example: position 0, recordEnd
     * 100, length 40 gives cursor 8 and position 48.
     */
    boolean nextRecord() throws Exception {
        // A skipped record body may end past this chunk, so chunks are fetched until the next
        // header starts inside one.
        while (position > bufferEnd)
            refill();
        cursor = position;
        if (position == recordEnd)
            return false;
        // Reserves the 8 header bytes first so a truncated header inside the container is
        // rejected.
        if ((position += 8) > recordEnd)
            throwInvalidFile();
        readHeader();
        // A negative length or one that overruns the enclosing container is rejected.
        if (recLength < 0 || recLength > recordEnd - position)
            throwInvalidFile();
        // cursor now sits just after the header, so this is body start plus length.
        position = cursor + recLength;
        return true;
    }

    final void readHeader() throws Exception {
        short verInst = readShort();
        recVersion = verInst & 0xF;
        // Masking with 0xFFF0 drops the sign extension of the short; 0x001F gives version 15 and
        // instance 1.
        recInstance = (verInst & 0xFFF0) >>> 4;
        recType = readShort();
        recLength = readInt();
    }

    // Enters the current container record; returns the outer end offset for popRecord.
    final int pushRecord() throws Exception {
        // Only records whose version field is 15 may be entered.
        if (recVersion != 15)
            throwInvalidFile();
        // The outer end is saved as an absolute offset because refills inside the container shift
        // every chunk-relative value.
        int tmp = recordEnd + baseOffset;
        // The container's body end becomes the limit and position rewinds to the body start, so
        // the next nextRecord reads the first child.
        recordEnd = position;
        position = cursor;
        return tmp;
    }

    /**
     * Takes the value pushRecord returned; refills until the container end lies in the chunk,
     * moves there, then turns the saved absolute end back into a chunk-relative one.
     */
    final void popRecord(int previous) throws Exception {
        while (recordEnd > bufferEnd)
            refill();
        cursor = position = recordEnd;
        recordEnd = previous - baseOffset;
    }

    /**
     * Preallocates with the container's instance value, then turns each -4089 child into a Picture
     * appended to the image table; other child types are passed over by nextRecord.
     */
    void readBlipStore() throws Exception {
        this.m_dgg.m_imageTable.preAllocate(recInstance);
        int bStoreContainedBytes = pushRecord();
        while (nextRecord()) {
            switch (recType) {
                case -4089:
                    byte bType = readByte();
                    // readByte returns a signed byte, so a value of 128 or more arrives negative
                    // and is rejected here along with indices past the table.
                    if (bType < 0 || bType >= s_imageFormats.length)
                        throwInvalidFile();
                    ImageFormat format = s_imageFormats[bType];
                    Guid preGuid = new Guid();
                    Guid postGuid = new Guid();
                    skipBytes(1);
                    readBytes(preGuid.m_bytes, 16);
                    skipBytes(2);
                    int size = readInt();
                    int refs = readInt();
                    skipBytes(4);
                    short cropSize = (short) readByte();
                    byte lengthBufName = readByte();
                    skipBytes(2);
                    String str = null;
                    // lengthBufName only decides whether a name is present; the name itself is
                    // read as 16-bit characters up to a zero.
                    if (lengthBufName > 0) {
                        CharBuffer charBuffer = new CharBuffer();
                        char c;
                        while (((c = (char) readShort()) != '\000'))
                            charBuffer.append(c);
                        str = charBuffer.toString();
                    }
                    boolean isCompressed = false;
                    byte[] imageData = null;
                    char colorKey = '\u00ff';
                    if (size > 0) {
                        // A nested header is read inline without moving position, so the image
                        // bytes run to the end of the enclosing -4089 record; its instance bit 0
                        // marks compression.
                        readHeader();
                        isCompressed = (this.recInstance & 1) != 0;
                        switch (bType) {
                            // For these types the data is preceded by a 16-byte id, a second one
                            // when compressed, and a color key byte for non-metafile formats.
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                readBytes(postGuid.m_bytes, 16);
                                if (isCompressed)
                                    readBytes(preGuid.m_bytes, 16);
                                if (!Picture.isFormatMetafile(format))
                                    colorKey = (char) readByte();
                                // cursor has not moved between sizing and reading, so both calls
                                // use the same count.
                                imageData = new byte[remainingInRecord()];
                                readBytes(imageData, remainingInRecord());
                                break;
                            default:
                                imageData = new byte[remainingInRecord()];
                                readBytes(imageData, remainingInRecord());
                                break;
                        }
                    } else {
                        // With no stored size the Picture gets null data and the error format.
                        format = Picture.eFormatError;
                    }
                    Picture picture = new Picture(imageData, format, str, cropSize, refs,
                            preGuid, postGuid, isCompressed,
                            this.m_dgg.getGroup(), colorKey);
                    this.m_dgg.m_imageTable.add(picture);
                    break;
            }
        }
        popRecord(bStoreContainedBytes);
    }

    /**
     * At least one -4090 record must appear, or the group is rejected.
     */
    void readDrawingGroupRecords() throws Exception {
        int drawingGroupContainedBytes = pushRecord();
        int hasDgContainer = 0;
        while (nextRecord()) {
            switch (recType) {
                case -4095:
                    readBlipStore();
                    break;
                case -3814:
                    // The instance value is the color count and must fit the fixed array; the
                    // write position is the count modulo 8, so 10 colors give position 2.
                    if (this.recInstance > this.m_dgg.m_mruColors.length)
                        throwInvalidFile();
                    this.m_dgg.m_nMruColors = this.recInstance;
                    for (int i = 0; i < this.recInstance; i++)
                        this.m_dgg.m_mruColors[i] = readInt();
                    this.m_dgg.m_nMruPos =
                            this.m_dgg.m_nMruColors % 8;
                    break;
                case -4090:
                    hasDgContainer = 1;
                    if (ShapeIdLookup.RunawaySpids.isEnabled(this)) {
                        readInt();
                    } else {
                        this.m_dgg.m_maxShapeId = readInt();
                    }

                    int cShapeOld = readInt();
                    skipBytes(4);
                    skipBytes(4);
                    // Existing drawing registrations are cleared before the pairs are reloaded.
                    this.m_dgg.m_handleFactories.clear();
                    this.m_dgg.drawingTable.clear();
                    this.m_dgg.m_clusters.clear();
                    // Starts at 1, so cShapeOld 3 reads two pairs, registered as drawings 1 and 2;
                    // in RunawaySpids mode the pairs are read but not registered.
                    for (int drawingNum = 1; drawingNum < cShapeOld;
                            ++drawingNum) {
                        int spid = readInt();
                        int shapeId = readInt();
                        if (!ShapeIdLookup.RunawaySpids.isEnabled(this)) {
                            DrawingHandleRef drawingRef =
                                    this.m_dgg.getHandleRef(spid, this);
                            this.m_dgg.registerDrawing(drawingRef, drawingNum, this)
                                    .setCount(shapeId, this);
                        }
                    }
                    break;
            }
        }
        if (hasDgContainer == 0)
            throwInvalidFile();
        popRecord(drawingGroupContainedBytes);
    }

    ShapeSheet readDrawingBody(DrawingClient3 client) throws Exception {
        // Cleared first so a body without a -4088 record is caught by the null checks.
        m_dg = null;
        int drawingContainedBytes = pushRecord();
        while (nextRecord()) {
            switch (recType) {
                // Must come before the -4093 and -3816 records, which need the drawing it creates;
                // the drawing is then added to the group and passed to the callback.
                case -4088:
                    m_dg =
                            client.createDrawing(m_dgg, recInstance, this);
                    skipBytes(4);
                    if (ShapeIdLookup.RunawaySpids.isEnabled(this)) {
                        readInt();
                    } else {
                        m_dg.getHandleFactory().createHandle(readInt(), this);
                    }
                    m_dgg.addDrawing(m_dg, recInstance, this);
                    callback.initDrawingClient(client, m_dg);
                    break;
                case -4093:
                    if (m_dg == null)
                        throwInvalidFile();
                    readShapeTree(true);
                    break;
                case -3816:
                    if (m_dg == null)
                        throwInvalidFile();
                    // The instance value gives how many pairs of shorts follow.
                    for (int i = 0; i < recInstance; ++i)
                        m_dg.restoreRegroupItem(
                                new FrameChange(readShort(), readShort()), this);
                    break;
            }
        }
        if (m_dg == null)
            throwInvalidFile();
        popRecord(drawingContainedBytes);
        return m_dg;
    }

    /**
     * The next record must be a -4092 container holding a -4087 record before a -4086 record; the
     * -4086 record creates the top group shape, which has no parent. Any other shape makes the
     * call fail.
     */
    void readGroupShape() throws Exception {
        if (nextRecord() && recType == -4092) {
            int spgrContainerContainedBytes = pushRecord();
            int spgrRecordFound = 0;
            int fspgrFound = 0;
            while (true) {
                if (!nextRecord()) {
                    if (fspgrFound == 0)
                        throwInvalidFile();
                    popRecord(spgrContainerContainedBytes);
                    return;
                }
                switch (recType) {
                    case -4087:
                        spgrRecordFound = 1;
                        break;
                    case -4086:
                        if (spgrRecordFound == 0)
                            throwInvalidFile();
                        fspgrFound = 1;
                        int shapeId = readInt();
                        m_spgr = new GroupShapeImpl(m_dg, shapeId, null, this);
                        m_dg.setPatriarchGroupShape(m_spgr, this);
                        int drawingFlags = readInt();
                        // The low three bits must be exactly 5: flags 0x0D pass, 0x07 fail.
                        if ((drawingFlags & 7) != 5)
                            throwInvalidFile();
                        break;
                }
            }
        }
        throwInvalidFile();
    }

    /**
     * The top-level tree starts with readGroupShape; a nested tree's first child must be a -4092
     * record read as its group shape. Later children are nested trees or ordinary shapes.
     */
    void readShapeTree(boolean isGroupShapeTree) throws Exception {
        int drawingContainerContainedBytes = pushRecord();
        if (isGroupShapeTree) {
            readGroupShape();
        } else if (nextRecord()) {
            if (recType != -4092)
                throwInvalidFile();
            readShape(true);
        }
        while (true) {
            if (!nextRecord()) {
                popRecord(drawingContainerContainedBytes);
                return;
            }
            switch (recType) {
                case -4093:
                    // readShape for the nested group replaces m_spgr, so it is restored so later
                    // shapes join the outer group.
                    GroupShapeImpl outerGroupShape = m_spgr;
                    readShapeTree(false);
                    m_spgr = outerGroupShape;
                    break;
                case -4092:
                    readShape(false);
                    break;
            }
        }
    }

    /**
     * Builds one shape from a -4092 container and appends it to its parent group at the end.
     * Setting m_sp to null and popping early drops the shape and skips the rest of its records.
     */
    void readShape(boolean isGroupShape) throws Exception {
        m_sp = null;
        int spContainerContainedBytes = pushRecord();
        ObjectBounds childAnchor = null;
        while (true) {
            if (!nextRecord()) {
                if (m_sp == null)
                    throwInvalidFile();
                m_sp.getParentGroupShape().appendShape(m_sp, false);
                popRecord(spContainerContainedBytes);
                return;
            }
            switch (recType) {
                case -4087:
                    childAnchor = new ObjectBounds(readInt(), readInt(), readInt(),
                            readInt());
                    break;
                case -4086:
                    // A group shape needs its child anchor first, since it sets the group's
                    // coordinate space.
                    if (isGroupShape && childAnchor == null)
                        throwInvalidFile();
                    int shapeId = readInt();
                    if (!isGroupShape) {
                        // Unknown shape types return null, and the whole container is skipped.
                        m_sp = createShape(recInstance, shapeId);
                        if (m_sp == null) {
                            popRecord(spContainerContainedBytes);
                            return;
                        }
                        int spType = readInt();
                        // Flag checks: value 4 is rejected, value 1 must match isGroupShape, and
                        // value 2 must be set exactly when the shape is not top-level; since the
                        // operands are booleans, ^ is true when the two sides differ.
                        if ((spType & 4) != 0)
                            throwInvalidFile();
                        if (0 != (spType & 1) ^ isGroupShape)
                            throwInvalidFile();
                        if (0 != (spType & 2) ^ !m_sp.isTopLevel())
                            throwInvalidFile();
                        // Shapes carrying value 8 or any of 0x500 are dropped.
                        if ((spType & 8) != 0) {
                            m_sp = null;
                            popRecord(spContainerContainedBytes);
                            return;
                        }
                        m_sp.m_bFlipH = (spType & 0x40) != 0;
                        m_sp.m_bFlipV = (spType & 0x80) != 0;
                        if ((spType & 0x500) != 0) {
                            m_sp = null;
                            popRecord(spContainerContainedBytes);
                            return;
                        }
                        break;
                    } else {
                        m_sp = m_spgr = createGroupShape(shapeId);
                        m_spgr.setCoordinateSpace(childAnchor);
                    }
                    break;
                case -4085:
                    if (m_sp == null)
                        throwInvalidFile();
                    ByteBuffer byteBuffer = BufferUtil.wrap(readRemaining());
                    m_sp.readRecords(byteBuffer, m_dgg, recInstance);
                    break;
                case -4083:
                    if (m_sp == null)
                        throwInvalidFile();
                    // When the body lies wholly in the current chunk the slice is passed without
                    // copying; otherwise it is first gathered into a new array.
                    if (position <= bufferEnd) {
                        callback.readClientTextbox(m_context, m_sp, data,
                                cursor, position - cursor);
                    } else {
                        byte[] clientData = readRemaining();
                        callback.readClientTextbox(m_context, m_sp, clientData,
                                0, clientData.length);
                    }
                    break;
                case -4081:
                    if (m_sp == null)
                        throwInvalidFile();
                    m_sp.setChildAnchor(
                            new ObjectBounds(readInt(), readInt(), readInt(), readInt()));
                    break;
                case -4080:
                    if (m_sp == null)
                        throwInvalidFile();
                    if (position <= bufferEnd) {
                        m_sp.initClientAnchor(callback.readClientAnchor(
                                m_context, data, cursor, position - cursor));
                    } else {
                        byte[] clientData = readRemaining();
                        m_sp.initClientAnchor(callback.readClientAnchor(
                                m_context, clientData, 0, clientData.length));
                    }
                    break;
                case -4079:
                    if (m_sp == null)
                        throwInvalidFile();
                    if (position <= bufferEnd) {
                        m_sp = callback.readClientData(
                                m_context, m_sp, data, cursor, position - cursor);
                    } else {
                        byte[] clientData = readRemaining();
                        m_sp = callback.readClientData(
                                m_context, m_sp, clientData, 0, clientData.length);
                    }
                    // The callback may replace the shape; a null or Stub result drops it.
                    if (m_sp == null ||
                            m_sp instanceof ContainerShape.Stub) {
                        m_sp = null;
                        popRecord(spContainerContainedBytes);
                        return;
                    }
                    break;
            }
        }
    }

    final int remainingInRecord() {
        return position - cursor;
    }

    /**
     * Checked against the record end first, then copied across chunk boundaries, refilling each
     * time a chunk runs out.
     */
    final void readBytes(byte[] buffer, int length) throws Exception {
        if (position - cursor < length)
            throwInvalidFile();
        int offset = 0;
        while (bufferEnd - cursor < length) {
            int avail = bufferEnd - cursor;
            System.arraycopy(data, cursor, buffer, offset, avail);
            cursor += avail;
            offset += avail;
            length -= avail;
            refill();
        }
        System.arraycopy(data, cursor, buffer, offset, length);
        cursor += length;
    }

    final int readLittleEndian(int length) throws Exception {
        int value = 0;
        for (int i = 0; i < length; ++i) {
            if (cursor == bufferEnd)
                refill();
            // Little-endian: bytes 0x34 then 0x12 give 0x1234.
            value |= (data[cursor++] & 0xFF) << i * 8;
        }
        return value;
    }

    final byte readByte() throws Exception {
        if (position - cursor < 1)
            throwInvalidFile();
        if (bufferEnd - cursor >= 1)
            return (byte) (data[cursor++] & 0xFF);
        return (byte) readLittleEndian(1);
    }

    final int readInt() throws Exception {
        if (position - cursor < 4)
            throwInvalidFile();
        if (bufferEnd - cursor >= 4) {
            return (data[cursor++] & 0xFF) |
                    (data[cursor++] & 0xFF) << 8 |
                    (data[cursor++] & 0xFF) << 16 |
                    (data[cursor++] & 0xFF) << 24;
        }
        return readLittleEndian(4);
    }

    final short readShort() throws Exception {
        if (position - cursor < 2)
            throwInvalidFile();
        if (bufferEnd - cursor >= 2) {
            return (short) ((data[cursor++] & 0xFF) |
                    (data[cursor++] & 0xFF) << 8);
        }
        return (short) readLittleEndian(2);
    }

    /**
     * cursor may pass the chunk end; each refill resets it to bufferStart and the overshoot is
     * added back. Example: bufferEnd 100, cursor 98, skip 4 leaves overshoot 2, so cursor becomes
     * bufferStart plus 2.
     */
    final void skipBytes(int length) throws Exception {
        if (position - cursor < length)
            throwInvalidFile();
        cursor += length;
        while (cursor > bufferEnd) {
            int overshoot = cursor - bufferEnd;
            refill();
            cursor += overshoot;
        }
    }

    /**
     * Copies the bytes from cursor to position, refilling as chunks run out.
     */
    final byte[] readRemaining() throws Exception {
        byte[] buffer = new byte[position - cursor];
        int offset = 0;
        while (position > bufferEnd) {
            System.arraycopy(data, cursor, buffer, offset, bufferEnd - cursor);
            offset += bufferEnd - cursor;
            cursor = bufferEnd;
            refill();
        }
        System.arraycopy(data, cursor, buffer, offset, position - cursor);
        return buffer;
    }

    final static void throwInvalidFile() throws Exception {
        throw new InvalidFileException();
    }

    /**
     * Maps a shape record's instance value to a shape class; AutoShape receives variant 0 to 3,
     * and any other value returns null.
     */
    protected ShapeImpl createShape(int shapeType, int shapeId)
            throws Exception {
        switch (shapeType) {
            case 1:
                return new AutoShape(
                        m_dg, shapeId, m_spgr, (short) 0, this);
            case 3:
                return new AutoShape(
                        m_dg, shapeId, m_spgr, (short) 1, this);
            case 20:
                return new AutoShape(
                        m_dg, shapeId, m_spgr, (short) 2, this);
            case 75:
                return new PictureShape(m_dg, shapeId, m_spgr, this);
            case 201:
                return new ContainerShape.Stub(m_dg, shapeId, m_spgr, this);
            case 202:
                return new AutoShape(
                        m_dg, shapeId, m_spgr, (short) 3, this);
        }
        return null;
    }

    protected GroupShapeImpl createGroupShape(int shapeId) throws Exception {
        // Group shape records must have instance 0; the new group's parent is the current m_spgr.
        if (recInstance != 0)
            throwInvalidFile();
        return new GroupShapeImpl(m_dg, shapeId, m_spgr, this);
    }

    public Object getFileRecoveryCookie() {
        // Needs a callback, which the constructors take as an argument.
        return this.callback.getFileRecoveryCookie();
    }
}
