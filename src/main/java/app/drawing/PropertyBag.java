package app.drawing;

import app.binary.CharBuffer;
import app.binary.CopyHintObject;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.InvalidFileException;
import buffer.BufferUtil;
import buffer.GrowableBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PropertyBag extends CopyHintObject implements ControlSource {
    private int[] reserved = new int[32];

    private static final int[] defaults;

    private int dirtyMask = -1;
    private byte[] hashIndex;
    private short[] keys;

    private int[] values;
    private ByteBuffer[] buffers;
    private int size;

    // Default values, indexed by property id.
    static {
        defaults = new int[1024];

        defaults[129] = 91440;
        defaults[130] = 45720;
        defaults[131] = 91440;
        defaults[132] = 45720;
        defaults[133] = 0;
        defaults[135] = 0;
        defaults[136] = 0;
        defaults[137] = 0;
        defaults[139] = 0;
        setDefaultBit((short) 187);
        defaults[194] = 1;
        defaults[195] = 2359296;
        defaults[196] = 65536;
        defaults[262] = 0;
        defaults[264] = 65536;
        defaults[268] = 268435700;
        defaults[273] = 0;
        defaults[322] = 21600;
        defaults[323] = 21600;
        defaults[324] = 1;
        setDefaultBit((short) 378);
        setDefaultBit((short) 379);
        setDefaultBit((short) 380);
        setDefaultBit((short) 383);
        defaults[384] = 0;
        defaults[385] = 16777215;
        defaults[386] = 65536;
        defaults[387] = 16777215;
        defaults[388] = 65536;
        defaults[392] = 0;
        defaults[405] = 0;
        defaults[412] = 1073741827;
        setDefaultBit((short) 443);
        setDefaultBit((short) 444);
        setDefaultBit((short) 445);
        defaults[448] = 0;
        defaults[449] = 65536;
        defaults[450] = 16777215;
        defaults[455] = 0;
        defaults[458] = 0;
        defaults[459] = 9525;
        defaults[460] = 524288;
        defaults[461] = 0;
        defaults[462] = 0;
        defaults[464] = 0;
        defaults[465] = 0;
        defaults[466] = 1;
        defaults[467] = 1;
        defaults[468] = 1;
        defaults[469] = 1;
        defaults[470] = 1;
        defaults[471] = 2;
        setDefaultBit((short) 508);
        setDefaultBit((short) 509);
        setDefaultBit((short) 510);
        defaults[512] = 0;
        defaults[513] = 8421504;
        defaults[514] = 13355979;
        defaults[516] = 65536;
        defaults[517] = 25400;
        defaults[518] = 25400;
        defaults[521] = 65536;
        defaults[524] = 65536;
        defaults[527] = 256;
        defaults[576] = 1;
        defaults[579] = 65536;
        defaults[582] = 65536;
        defaults[585] = 256;
        defaults[586] = 32768;
        defaults[587] = 32768;
        defaults[641] = 65536;
        defaults[642] = 5;
        defaults[643] = 12700;
        defaults[645] = 457200;
        defaults[647] = 268435703;
        setDefaultBit((short) 703);
        defaults[706] = 100;
        defaults[713] = 0;
        defaults[714] = 30000;
        defaults[715] = 1250000;
        defaults[716] = -1250000;
        defaults[717] = 9000000;
        defaults[718] = 32768;
        defaults[719] = -32768;
        defaults[720] = -8847360;
        defaults[721] = 50;
        defaults[722] = 20000;
        defaults[723] = 50000;
        defaults[725] = 10000;
        defaults[726] = 38000;
        defaults[727] = -50000;
        defaults[729] = 10000;
        defaults[730] = 38000;
        setDefaultBit((short) 763);
        setDefaultBit((short) 765);
        setDefaultBit((short) 766);
        defaults[771] = 3;
        defaults[772] = 1;
        defaults[773] = 1;
        defaults[774] = 1;
        defaults[832] = 3;
        defaults[833] = 76200;
        defaults[834] = 0;
        defaults[835] = 3;
        defaults[836] = 114300;
        setDefaultBit((short) 891);
        defaults[900] = 114300;
        defaults[902] = 114300;
        setDefaultBit((short) 959);
    }

    public PropertyBag() {
    }
    /**
     * Creates a new <code>PropertyBag</code> instance.
     */
    protected PropertyBag(PropertyBag original, CopyInfo options) {
        super(original, options);
    }

    protected CopyableContainer sharedNewInstance(CopyInfo options) {
        return new PropertyBag(this, options);
    }

    public void clear() {
        super.clear();

        resetDirty();

        size = 0;

        if (keys != null)
            Arrays.fill(keys, (short)0);

        if (values != null)
            Arrays.fill(values, 0);

        if (buffers != null)
            Arrays.fill(buffers, null);

        if (hashIndex != null)
            Arrays.fill(hashIndex, (byte)-1);
    }

    protected void sharedCopy(CopySource source, CopyInfo options) {
        resetDirty();

        PropertyBag copy = (PropertyBag)source;
        resize(copy.getNumProperties());

        for (int i = 0; i < size; ++i) {
            keys[i] = copy.keys[i];
            values[i] = copy.values[i];

            ByteBuffer src = copy.buffers[i];
            if (src != null) {
                src.rewind();

                ByteBuffer dst = ensureBuffer(i, src.limit());
                if (dst != src)
                    dst.put(src);
            } else
                buffers[i] = null;
        }

        invalidateIndex();
    }

    public void copy(PropertyBag copy) {
        copy(copy, null);
    }

    public void add(PropertyBag add) {
        resetDirty();

        for (int i = 0; i < add.size; ++i) {
            int index = slotForRecord(add.keys[i]);

            ByteBuffer src = add.buffers[i];
            if (src == null) {
                values[index] = add.values[i];
                buffers[index] = null;
            } else {
                src.rewind();
                ensureBuffer(index, src.limit()).put(src);
            }
        }
    }

    public final boolean getBool(short id) {
        short key = groupOf(id);
        int boolValue = bitOf(id);

        int propertyValue;
        int index = indexOf(key);
        if (index == -1)
            propertyValue = getDefault(key);
        else {
            propertyValue = values[index];
            if ((propertyValue & 1 << (boolValue + 16)) == 0)
                propertyValue = getDefault(key);
        }

        return (propertyValue & 1 << boolValue) != 0;
    }

    public final ByteBuffer getByteBufferDirect(short id) {
        ByteBuffer value;
        int index = indexOf(id);
        value = index != -1 ? buffers[index] : null;

        if (value != null) {
            // Direct access may modify the value, so mark it dirty.
            markDirty(id);

            value.rewind();
        }

        return value;
    }

    public int getDefault(short id) {
        return id >= 0 && id < defaults.length ? defaults[id] : 0;
    }

    public final double getDouble(short id) {
        return fromFixed(getInt(id));
    }

    public final int getInt(short id) {
        int value;
        int index = indexOf(id);
        value = index != -1 ? values[index] : getDefault(id);

        return value;
    }

    public final int getNumProperties() {
        return size;
    }

    public final String getString(short id) {
        return getString(id, new CharBuffer()).toString();
    }

    public final CharBuffer getString(short id, CharBuffer str) {
        ByteBuffer buffer;
        buffer = getByteBufferDirect(id);

        if (buffer != null) {
            if (str == null)
                str = new CharBuffer(buffer.remaining()/2);

            while (buffer.hasRemaining()) {
                char ch = buffer.getChar();
                if (ch != 0 || buffer.hasRemaining())
                    str.append(ch);
            }
        } else if (str == null)
            str = new CharBuffer();

        return str;
    }

    public final boolean isBlipIDValue(short id) {
        int index = indexOf(id);

        return index != -1 && isBlipIdAt(index);
    }

    public final boolean isComplexValue(short id) {
        int index = indexOf(id);

        return index != -1 && isComplexAt(index);
    }

    public void invalidate() {
    }

    public void setRefCounts(DrawingGroup group) {
        if (keys != null)
            for (int i = 0; i < size; ++i) {
                if (isBlipIdAt(i))
                    group.m_imageTable.getImage(values[i] - 1).addRef();
            }
    }

    protected static int setFlag(short id, int value) {
        value |= 1 << bitOf(id);
        return markSet(id, value);
    }

    protected static int clearFlag(short id, int value) {
        value &= ~(1 << bitOf(id));
        return markSet(id, value);
    }

    private static int markSet(short id, int value) {
        value |= 1 << (bitOf(id) + 16);
        return value;
    }

    public final PropertyBag putBlipID(short id, int value) {
        markDirty(id);

        int index;
        index = blipSlot(id);
        values[index] = value;

        return this;
    }

    public final PropertyBag putBool(short id, boolean value) {
        if (getBool(id) != value) {
            markDirty(id);

            short key = groupOf(id);
            int index = indexOf(key);
            int propertyValue = index != -1 ? values[index] : 0;

            if (value)
                putInt(key, setFlag(id, propertyValue));
            else
                putInt(key, clearFlag(id, propertyValue));
        }

        return this;
    }

    public final PropertyBag putByteBufferDirect(short id, ByteBuffer buffer) {
        markDirty(id);
        int index = complexSlot(id);
        setBuffer(index, buffer);
        return this;
    }

    public final PropertyBag putDouble(short id, double value) {
        markDirty(id);
        putInt(id, toFixed(value));
        return this;
    }

    public final PropertyBag putInt(short id, int value) {
        markDirty(id);
        int index;
        index = ensureSlot(id);
        values[index] = value;

        return this;
    }

    public final PropertyBag putString(short id, String value) {
        return putString(id, new CharBuffer(value));
    }

    public final PropertyBag putString(short id, CharBuffer value) {
        markDirty(id);

        if (value.getLength() > 0)
            value.append('\u0000');

        int length = value.getLength();
        ByteBuffer buffer = initByteBuffer(id, length*2);
        for (int i = 0; i < length; ++i)
            buffer.putChar(value.charAt(i));

        return this;
    }

    void readRecords(ByteBuffer in, DrawingGroup group, int numProps)
            throws InvalidFileException {

        resetDirty();

        int bufferOffset = in.position() + numProps*6;
        for (int i = 0; i < numProps; ++i) {
            short id = in.getShort();

            int value = in.getInt();

            boolean complex = (id & 0x8000) != 0;
            int index = slotForRecord(id);

            if (complex) {
                // Complex data follows the fixed-size records.

                if (value < 0 || bufferOffset > in.limit()
                        || value > in.limit() - bufferOffset)
                    throw new java.nio.BufferUnderflowException();

                in.mark();

                in.position(bufferOffset);

                ByteBuffer dst = ensureBuffer(index, value);
                in.get(dst.array(), dst.arrayOffset(), value);
                in.reset();
                bufferOffset += value;
            } else
                buffers[index] = null;

            values[index] = value;
        }

        in.position(bufferOffset);

        if (isBlipIDValue((short) 390))
        {
            Picture image =
                    group.m_imageTable.getImage(getInt((short) 390) - 1);
            if (!image.hasTexture()) {

                String resourceName = null;
                if (isComplexValue((short) 391))
                    resourceName = getString((short) 391);
                PictureBlob texture = new PictureBlob(resourceName, image.getImageArray(), image.getPrimaryGUID(), 0xFF);

                image.setTexture(texture);
                group.m_cache.addTexture(texture);
            }
        }

    }

    void compact() {
        resetDirty();

        for (int i = size; i-- > 0;)
            if (values[i] == getDefault(keyAt(i)))
                removeAt(i);
    }

    int sizeInBytes() {
        int numProps = 0;
        for (int i = 0; i < size; ++i) {
            numProps += 6;

            if (buffers[i] != null)
                numProps += values[i];
        }

        return numProps;
    }

    void writeRecords(GrowableBuffer out) throws InvalidFileException {
        sort();

        int bufferOffset = out.position() + size*6;
        if (bufferOffset > out.limit()) {
            out.limit(bufferOffset);
        }

        for (int i = 0; i < size; ++i) {
            short id = keys[i];
            int value = values[i];

            out.putShort(id);
            out.putInt(value);

            if ((id & 0x8000) != 0) {

                out.mark();
                out.position(bufferOffset);

                ByteBuffer buf = buffers[i];
                buf.rewind();
                out.put(buf);
                out.reset();

                bufferOffset += buf.limit();
            }
        }

        out.position(bufferOffset);
    }

    private void insertIntoIndex(int slot, short id) {
        int hash = hashOf(id);

        while (hashIndex[hash] != -1)
            hash = (hash + 1)%hashIndex.length;

        hashIndex[hash] = (byte)slot;
    }

    private void removeAt(int index) {
        for (int i = index; i < size - 1; ++i) {
            keys[i] = keys[i + 1];
            values[i] = values[i + 1];
            buffers[i] = buffers[i + 1];
        }

        resize(size - 1);

        invalidateIndex();
    }

    private int indexOf(short id) {
        int index = -1;

        if (size > 0) {
            ensureIndex();

            int hash = hashOf(id);
            while ((index = hashIndex[hash]) != -1 && keyAt(index) != id)
                hash = (hash + 1)%hashIndex.length;
        }
        return index;
    }

    private int hashOf(short id) {
        return (id ^ id >>> 6)%hashIndex.length;
    }

    private void invalidateIndex() {
        hashIndex = null;
    }

    private void ensureIndex() {
        if (hashIndex == null) {
            hashIndex = new byte[keys.length*4];
            Arrays.fill(hashIndex, (byte)-1);

            for (int i = 0; i < size; ++i)
                insertIntoIndex(i, keyAt(i));
        }
    }

    private int flaggedSlot(short id, boolean complex, boolean blip) {
        int index;
        index = ensureSlot(id);

        short key = keys[index];
        if (blip)
            key |= 0x4000;

        if (complex)
            key |= 0x8000;

        keys[index] = key;

        return index;
    }

    private int blipSlot(short id) {
        return flaggedSlot(id, false, true);
    }

    private int complexSlot(short id) {
        return flaggedSlot(id, true, false);
    }

    private int ensureSlot(short id) {
        int index;
        index = indexOf(id);

        if (index == -1) {
            index = size;

            resize(size + 1);

            keys[index] = id;

            if (hashIndex != null)
                insertIntoIndex(index, id);
        }

        return index;
    }

    private int slotForRecord(short record) {
        return flaggedSlot(idOf(record), (record & 0x8000) != 0,
                (record & 0x4000) != 0);
    }

    private void resize(int newSize) {
        int oldSize = keys != null ? keys.length : 0;

        // Capacity grows in steps of four.
        int capacity = newSize != 0 ? newSize + (4 - newSize%4) : 0;

        if (capacity != oldSize) {
            if (capacity > 0) {
                short[] keys = new short[capacity];
                int[] values = new int[capacity];
                ByteBuffer[] buffers = new ByteBuffer[capacity];

                if (this.keys != null) {
                    int copy = Math.min(newSize, size);

                    System.arraycopy(this.keys, 0, keys, 0, copy);
                    System.arraycopy(this.values, 0, values, 0, copy);
                    System.arraycopy(this.buffers, 0, buffers, 0, copy);
                }

                this.keys = keys;
                this.values = values;
                this.buffers = buffers;
            } else {
                this.keys = null;
                this.values = null;
                this.buffers = null;
            }

            invalidateIndex();
        }

        size = newSize;
    }

    private void sort() {
        if (size > 1) {
            int distance = size;
            do {
                distance /= 2;

                for (int i = distance; i < size; ++i) {
                    short key = keys[i];
                    short baseKey = keys[i - distance];
                    int value = values[i];
                    int baseValue = values[i - distance];
                    ByteBuffer buffer = buffers[i];
                    ByteBuffer baseBuffer = buffers[i - distance];

                    int j = i;
                    while (idOf(key) < idOf(baseKey)) {
                        keys[j] = baseKey;
                        values[j] = baseValue;
                        buffers[j] = baseBuffer;

                        j -= distance;
                        if (j < distance)
                            break;

                        baseKey = keys[j - distance];
                        baseValue = values[j - distance];
                        baseBuffer = buffers[j - distance];
                    }

                    keys[j] = key;
                    values[j] = value;
                    buffers[j] = buffer;
                }
            } while (distance > 1);

            invalidateIndex();
        }
    }

    public final ByteBuffer initByteBuffer(short id, int size) {

        return ensureBuffer(complexSlot(id), size);
    }

    private ByteBuffer ensureBuffer(int slot, int size) {
        ByteBuffer buffer = buffers[slot];

        if (buffer == null || buffer.capacity() < size) {

            buffer = buffers[slot] = BufferUtil.allocate(size);
        } else {

            buffer.limit(size);
            buffer.rewind();
        }

        values[slot] = size;

        return buffer;
    }

    private void setBuffer(int slot, ByteBuffer buffer) {
        values[slot] = buffer.limit();
        buffers[slot] = buffer;
    }

    private static int toFixed(double d) {

        return (int)(d*65536.0);
    }

    private static double fromFixed(int f) {
        return f/65536.0;
    }


    private static int bitOf(short id) {

        return 31 - (id & 0x1F);
    }

    private static short groupOf(short id) {
        return (short)(id | 0x1F);
    }

    private static short idOf(short record) {
        return (short)(record & 0x3FFF);
    }

    private short keyAt(int index) {
        return idOf(keys[index]);
    }

    private boolean isBlipIdAt(int index) {
        return (keys[index] & 0x4000) != 0 && !isComplexAt(index);
    }

    private boolean isComplexAt(int index) {
        return (keys[index] & 0x8000) != 0;
    }

    private void resetDirty() {
        dirtyMask = -1;
    }

    private void markDirty(short id) {
        dirtyMask |= 1 << (id >>> 6);
    }

    private static void setDefaultBit(short id) {
        short group = groupOf(id);
        defaults[group] = setFlag(id, defaults[group]);
    }
}
