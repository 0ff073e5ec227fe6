/*
 * Keeps a compound file in memory as a tree of Element objects; storages hold ordered children
 * whose names are matched ignoring case. parse turns file bytes into that tree, and write lays a
 * tree out again as header, sectors, allocation tables and directory. Each CompoundStorage wraps
 * one Element and nested ones share the tree's Element objects, so changes made through them reach
 * the root. openStream copies an element's bytes into a StreamBuffer, which puts its bytes back
 * into the element only on its last release. A stream's bytes reach the file only if that stream
 * is released before the root's last release, which writes the file to output.
 */
package compound;

import resource.SeekableBuffer;
import resource.SeekableStream;
import resource.StorageFile;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A storage of a compound file held in memory. The root storage of a file made by
 * StorageFactory.createStorage writes the whole file, in version 3 form (512-byte sectors), to its
 * output on its last release.
 */
class CompoundStorage implements StorageFile
{
  /**
   * Marker values stored in allocation-table entries and in directory links instead of sector or
   * entry numbers.
   */
  private static final int ENDOFCHAIN = -2;
  private static final int FREESECT = -1;
  private static final int FATSECT = -3;
  private static final int DIFSECT = -4;
  private static final int NOSTREAM = -1;
  private static final int SECTOR = 512;
  private static final int MINI_SECTOR = 64;
  /**
   * Streams shorter than this many bytes are stored in the mini stream.
   */
  private static final int MINI_CUTOFF = 4096;
  private static final byte[] SIGNATURE = { (byte)0xD0, (byte)0xCF, 0x11, (byte)0xE0, (byte)0xA1, (byte)0xB1, 0x1A, (byte)0xE1 };

  /**
   * A stream or a storage of the file.
   */
  static class Element
  {
    String name;
    final boolean storage;
    byte[] data = new byte[0];
    final List children = new ArrayList();
    byte[] clsid = new byte[16];
    /**
     * Directory entry index, assigned by write; the root is 0.
     */
    int id;

    Element( String name, boolean storage )
    {
      this.name = name;
      this.storage = storage;
    }
  }

  /**
   * A stream opened or made in a storage; its bytes become the element's data when it is released
   * for the last time.
   */
  private static class StreamBuffer extends SeekableBuffer
  {
    private final Element element;

    StreamBuffer( Element element )
    {
      this.element = element;
    }

    public int release() throws IOException
    {
      // A count of 1 means this is the last release, so the bytes are saved before the superclass
      // lowers the count.
      if (refCount == 1)
        element.data = toByteArray();
      return super.release();
    }
  }

  private final Element element;
  private final SeekableStream output;
  protected int refCount = 1;

  CompoundStorage( Element element, SeekableStream output )
  {
    this.element = element;
    this.output = output;
  }

  // <> StorageFile

  public SeekableStream openStream( String name, int mode ) throws IOException
  {
    Element e = find( name, false );
    StreamBuffer stream = new StreamBuffer( e );
    // Copies the data and rewinds, so reading starts at the first byte.
    stream.write( e.data, 0, e.data.length );
    stream.seek( 0L );
    return stream;
  }

  public StorageFile openStorage( String name, int mode ) throws IOException
  {
    // The wrapper has no output, so releasing it writes no file.
    return new CompoundStorage( find( name, true ), null );
  }

  public SeekableStream createStream( String name, int mode ) throws IOException
  {
    // add drops any existing child with the same name, ignoring case, so creating a stream
    // replaces it.
    return new StreamBuffer( add( new Element( name, false ) ) );
  }

  public StorageFile createStorage( String name, int mode ) throws IOException
  {
    return new CompoundStorage( add( new Element( name, true ) ), null );
  }

  public String[] getElementNames()
  {
    String[] names = new String[element.children.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = ((Element)element.children.get( i )).name;
    return names;
  }

  public void moveElementTo( String name, StorageFile dest, String newName, int flags ) throws IOException
  {
    // Throws FileNotFoundException when the name is absent; dest must be a CompoundStorage.
    Element e = find( name );
    element.children.remove( e );
    // Renamed before adding, so add in dest replaces a child that has the new name.
    e.name = newName;
    ((CompoundStorage)dest).add( e );
  }

  public int addRef()
  {
    return ++refCount;
  }

  public int release() throws IOException
  {
    if (--refCount == 0 && output != null)
    {
      // Rewinds a seekable output so that the file overwrites it from the start.
      if (output.isSeekable())
        output.seek( 0L );
      byte[] file = write( element );
      output.write( file, 0, file.length );
      output.flush();
    }
    return refCount;
  }

  // <> Elements

  private Element find( String name ) throws FileNotFoundException
  {
    for (int i = 0; i < element.children.size(); i++)
    {
      Element e = (Element)element.children.get( i );
      if (e.name.equalsIgnoreCase( name ))
        return e;
    }
    throw new FileNotFoundException( name );
  }

  private Element find( String name, boolean storage ) throws FileNotFoundException
  {
    Element e = find( name );
    // A name found with the wrong kind is reported as not found.
    if (e.storage != storage)
      throw new FileNotFoundException( name );
    return e;
  }

  private Element add( Element e )
  {
    try
    {
      element.children.remove( find( e.name ) );
    }
    catch (FileNotFoundException none)
    {
    }
    element.children.add( e );
    return e;
  }

  // <> Reading

  /**
   * Reads the tree of storages and streams of a compound file.
   */
  static Element parse( byte[] file ) throws IOException
  {
    if (file.length < SECTOR)
      throw new IOException();
    for (int i = 0; i < SIGNATURE.length; i++)
      if (file[i] != SIGNATURE[i])
        throw new IOException();
    // The header stores sector sizes as powers of two: a shift of 9 gives 512 bytes and 128 table
    // entries per sector.
    int sectorSize = 1 << getShort( file, 30 );
    int miniSectorSize = 1 << getShort( file, 32 );
    int fatCount = getInt( file, 44 );
    int dirStart = getInt( file, 48 );
    int miniCutoff = getInt( file, 56 );
    int miniFatStart = getInt( file, 60 );
    int difatStart = getInt( file, 68 );
    int perSector = sectorSize / 4;

    // The sectors of the allocation table: 109 in the header, the rest in a chain of DIFAT sectors.
    int[] fatSectors = new int[fatCount];
    int n = 0;
    for (int i = 0; i < 109 && n < fatCount; i++)
      fatSectors[n++] = getInt( file, 76 + i * 4 );
    // Each DIFAT sector holds perSector - 1 table-sector numbers and links to the next one in its
    // last slot. The walk ends at a negative link or once every table sector is known.
    for (int s = difatStart; n < fatCount && s >= 0; s = getInt( file, offset( s, sectorSize ) + (perSector - 1) * 4 ))
      for (int i = 0; i < perSector - 1 && n < fatCount; i++)
        fatSectors[n++] = getInt( file, offset( s, sectorSize ) + i * 4 );
    // The full allocation table is the concatenation of its sectors' entries.
    int[] fat = new int[fatCount * perSector];
    for (int i = 0; i < fatCount; i++)
      for (int j = 0; j < perSector; j++)
        fat[i * perSector + j] = getInt( file, offset( fatSectors[i], sectorSize ) + j * 4 );

    // A size of -1 reads the whole directory chain.
    byte[] dir = readChain( file, fat, dirStart, sectorSize, 0, -1 );
    byte[] miniFatBytes = readChain( file, fat, miniFatStart, sectorSize, 0, -1 );
    int[] miniFat = new int[miniFatBytes.length / 4];
    for (int i = 0; i < miniFat.length; i++)
      miniFat[i] = getInt( miniFatBytes, i * 4 );
    if (dir.length < 128)
      throw new IOException();
    // The root entry (offset 116 start, 120 size) describes the mini stream that small streams
    // live in.
    byte[] miniStream = readChain( file, fat, getInt( dir, 116 ), sectorSize, 0, getInt( dir, 120 ) );

    Element root = new Element( "Root Entry", true );
    System.arraycopy( dir, 80, root.clsid, 0, 16 );
    // Offset 76 of an entry is its child tree; 68 and 72 are the left and right siblings.
    addChildren( root, getInt( dir, 76 ), dir, file, fat, miniStream, miniFat, sectorSize, miniSectorSize, miniCutoff, 0 );
    return root;
  }

  /**
   * Adds to the storage the entries of the sibling tree under the entry id, in tree order.
   */
  private static void addChildren( Element storage, int id, byte[] dir, byte[] file, int[] fat, byte[] miniStream,
          int[] miniFat, int sectorSize, int miniSectorSize, int miniCutoff, int depth ) throws IOException
  {
    if (id == NOSTREAM)
      return;
    // A tree deeper than the count of entries has a loop.
    if (id < 0 || (id + 1) * 128 > dir.length || depth > dir.length / 128)
      throw new IOException();
    int at = id * 128;
    // Left subtree first, then this entry, then the right subtree, which keeps children in the
    // tree's sorted order.
    addChildren( storage, getInt( dir, at + 68 ), dir, file, fat, miniStream, miniFat, sectorSize, miniSectorSize, miniCutoff, depth + 1 );
    int type = dir[at + 66];
    // The stored length counts bytes including the terminator, so 12 bytes give 5 characters. The
    // result is clamped to 0 through 31.
    int nameLength = getShort( dir, at + 64 ) / 2 - 1;
    // Only storages (1) and streams (2) are kept; entries of other types are skipped, but their
    // siblings are still walked.
    if (type == 1 || type == 2)
    {
      char[] name = new char[Math.max( 0, Math.min( nameLength, 31 ) )];
      for (int i = 0; i < name.length; i++)
        name[i] = (char)getShort( dir, at + i * 2 );
      Element e = new Element( new String( name ), type == 1 );
      System.arraycopy( dir, at + 80, e.clsid, 0, 16 );
      if (e.storage)
        addChildren( e, getInt( dir, at + 76 ), dir, file, fat, miniStream, miniFat, sectorSize, miniSectorSize, miniCutoff, depth + 1 );
      else
      {
        int start = getInt( dir, at + 116 );
        int size = getInt( dir, at + 120 );
        // Streams under the cutoff are read from the mini stream through the mini table.
        e.data = size < miniCutoff ? readChain( miniStream, miniFat, start, miniSectorSize, -1, size )
                : readChain( file, fat, start, sectorSize, 0, size );
      }
      storage.children.add( e );
    }
    addChildren( storage, getInt( dir, at + 72 ), dir, file, fat, miniStream, miniFat, sectorSize, miniSectorSize, miniCutoff, depth + 1 );
  }

  /**
   * Reads the sectors of a chain, size bytes of them or all when size is negative. With header 0
   * the sectors follow the one-sector header of the file; with -1 they are the mini sectors of the
   * mini stream, from its start.
   */
  private static byte[] readChain( byte[] data, int[] table, int start, int sectorSize, int header, int size ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int count = 0;
    // Stops at any negative entry, such as ENDOFCHAIN, or once enough bytes are read.
    for (int s = start; s >= 0 && (size < 0 || out.size() < size); s = table[s])
    {
      int at = header < 0 ? s * sectorSize : offset( s, sectorSize );
      // Rejects sector numbers past the table and chains longer than the table, which would mean a
      // loop.
      if (s >= table.length || ++count > table.length || at + sectorSize > data.length)
        throw new IOException();
      out.write( data, at, sectorSize );
    }
    byte[] bytes = out.toByteArray();
    if (size < 0 || bytes.length == size)
      return bytes;
    if (bytes.length < size)
      throw new IOException();
    // The last sector is cut to the recorded size; a chain too short for that size throws.
    byte[] trimmed = new byte[size];
    System.arraycopy( bytes, 0, trimmed, 0, size );
    return trimmed;
  }

  private static int offset( int sector, int sectorSize )
  {
    // Sector 0 begins after the header sector, so with 512-byte sectors sector 2 starts at 1536.
    return (sector + 1) * sectorSize;
  }

  private static int getShort( byte[] b, int at )
  {
    return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
  }

  private static int getInt( byte[] b, int at )
  {
    // The top byte is not masked, so it sets the sign and markers such as -2 read back negative.
    return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | b[at + 3] << 24;
  }

  // <> Writing

  /**
   * Lays the tree out as a compound file.
   */
  private static byte[] write( Element root ) throws IOException
  {
    List entries = new ArrayList();
    entries.add( root );
    root.id = 0;
    // Numbers entries breadth first: each storage's children are sorted, then given consecutive
    // ids after all earlier entries. Sorting must come first because link builds its balanced tree
    // from the sorted order.
    for (int i = 0; i < entries.size(); i++)
    {
      Element e = (Element)entries.get( i );
      sort( e.children );
      for (int k = 0; k < e.children.size(); k++)
      {
        Element c = (Element)e.children.get( k );
        c.id = entries.size();
        entries.add( c );
      }
    }

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    IntList fat = new IntList();
    IntList miniFat = new IntList();
    ByteArrayOutputStream miniStream = new ByteArrayOutputStream();
    int[] starts = new int[entries.size()];
    // Streams under the cutoff go to the mini stream in 64-byte sectors, the others to sectors.
    for (int i = 1; i < entries.size(); i++)
    {
      Element e = (Element)entries.get( i );
      if (e.storage)
        continue;
      if (e.data.length >= MINI_CUTOFF)
        starts[i] = allocate( e.data, SECTOR, body, fat );
      else
        starts[i] = allocate( e.data, MINI_SECTOR, miniStream, miniFat );
    }
    int miniSize = miniStream.size();
    starts[0] = allocate( miniStream.toByteArray(), SECTOR, body, fat );

    // Rounds up to a multiple of four 128-byte entries, one whole sector: 5 entries become 8,
    // which is 1024 bytes. Spare entries keep type 0 and NOSTREAM links.
    byte[] dir = new byte[(entries.size() + 3) / 4 * 4 * 128];
    for (int at = 0; at < dir.length; at += 128)
    {
      putInt( dir, at + 68, NOSTREAM );
      putInt( dir, at + 72, NOSTREAM );
      putInt( dir, at + 76, NOSTREAM );
    }
    for (int i = 0; i < entries.size(); i++)
    {
      int at = i * 128;
      Element e = (Element)entries.get( i );
      int length = Math.min( e.name.length(), 31 );
      for (int k = 0; k < length; k++)
        putShort( dir, at + k * 2, e.name.charAt( k ) );
      // The length counts the terminating zero, which the fresh array already holds.
      putShort( dir, at + 64, (length + 1) * 2 );
      dir[at + 66] = (byte)(i == 0 ? 5 : e.storage ? 1 : 2);
      // Every node is black.
      dir[at + 67] = 1;
      System.arraycopy( e.clsid, 0, dir, at + 80, 16 );
      if (e.storage)
        putInt( dir, at + 76, link( e.children, 0, e.children.size() - 1, dir ) );
      // The root records the mini stream's start and size; each stream records its own.
      if (i == 0 || !e.storage)
      {
        putInt( dir, at + 116, starts[i] );
        putInt( dir, at + 120, i == 0 ? miniSize : e.data.length );
      }
    }
    int dirStart = allocate( dir, SECTOR, body, fat );

    // 128 entries fit in a sector, so 130 mini sectors need 2 sectors, with spare entries marked
    // FREESECT.
    int miniFatCount = (miniFat.size + SECTOR / 4 - 1) / (SECTOR / 4);
    byte[] miniFatBytes = new byte[miniFatCount * SECTOR];
    for (int i = 0; i < miniFatBytes.length / 4; i++)
      putInt( miniFatBytes, i * 4, i < miniFat.size ? miniFat.get( i ) : FREESECT );
    int miniFatStart = allocate( miniFatBytes, SECTOR, body, fat );

    // The allocation table covers the sectors so far and its own sectors and those of the DIFAT.
    int used = fat.size;
    int fatCount = 1;
    int difatCount = 0;
    // Grows the table until it covers the used sectors plus its own and the DIFAT sectors. With
    // 200 used, 1 sector gives 128 < 202 and 2 give 256 >= 202. Past 109 table sectors, every 127
    // more need one DIFAT sector.
    while (true)
    {
      difatCount = fatCount <= 109 ? 0 : (fatCount - 109 + 126) / 127;
      if (fatCount * (SECTOR / 4) >= used + fatCount + difatCount)
        break;
      fatCount++;
    }
    // Table sectors follow the used sectors and DIFAT sectors follow them, so their numbers start
    // at used and at used + fatCount.
    for (int i = 0; i < fatCount; i++)
      fat.add( FATSECT );
    for (int i = 0; i < difatCount; i++)
      fat.add( DIFSECT );

    byte[] header = new byte[SECTOR];
    System.arraycopy( SIGNATURE, 0, header, 0, SIGNATURE.length );
    putShort( header, 24, 0x3E );
    putShort( header, 26, 3 );
    putShort( header, 28, 0xFFFE );
    putShort( header, 30, 9 );
    putShort( header, 32, 6 );
    putInt( header, 44, fatCount );
    putInt( header, 48, dirStart );
    putInt( header, 56, MINI_CUTOFF );
    // An empty mini table is recorded as ENDOFCHAIN with a count of 0.
    putInt( header, 60, miniFatCount > 0 ? miniFatStart : ENDOFCHAIN );
    putInt( header, 64, miniFatCount );
    putInt( header, 68, difatCount > 0 ? used + fatCount : ENDOFCHAIN );
    putInt( header, 72, difatCount );
    // The header lists the first 109 table-sector numbers, with the rest left FREESECT.
    for (int i = 0; i < 109; i++)
      putInt( header, 76 + i * 4, i < fatCount ? used + i : FREESECT );

    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.write( header );
    file.write( body.toByteArray() );
    byte[] sector = new byte[SECTOR];
    // Writes the table a sector at a time and pads its tail with FREESECT.
    for (int i = 0; i < fatCount * (SECTOR / 4); i++)
    {
      putInt( sector, (i % (SECTOR / 4)) * 4, i < fat.size ? fat.get( i ) : FREESECT );
      if ((i + 1) % (SECTOR / 4) == 0)
        file.write( sector );
    }
    for (int d = 0; d < difatCount; d++)
    {
      for (int k = 0; k < 127; k++)
      {
        int f = 109 + d * 127 + k;
        putInt( sector, k * 4, f < fatCount ? used + f : FREESECT );
      }
      // Each DIFAT sector's last slot links to the next DIFAT sector or ends the chain.
      putInt( sector, 127 * 4, d + 1 < difatCount ? used + fatCount + d + 1 : ENDOFCHAIN );
      file.write( sector );
    }
    return file.toByteArray();
  }

  /**
   * Appends data in whole sectors and chains them in the table.
   * @return The first sector, or ENDOFCHAIN for no data.
   */
  private static int allocate( byte[] data, int sectorSize, ByteArrayOutputStream out, IntList table )
  {
    if (data.length == 0)
      return ENDOFCHAIN;
    int start = table.size;
    // One table entry per sector keeps table and out in step: 1000 bytes in 512-byte sectors give
    // entries start + 1 and ENDOFCHAIN, and 24 padding zeros.
    int count = (data.length + sectorSize - 1) / sectorSize;
    for (int i = 0; i < count; i++)
      table.add( i + 1 < count ? start + i + 1 : ENDOFCHAIN );
    out.write( data, 0, data.length );
    for (int i = data.length; i < count * sectorSize; i++)
      out.write( 0 );
    return start;
  }

  /**
   * Links the sorted children first to last into a balanced tree of siblings.
   * @return The id of the tree's top, or NOSTREAM.
   */
  private static int link( List children, int first, int last, byte[] dir )
  {
    if (first > last)
      return NOSTREAM;
    // The middle child becomes the top, so children 0 to 4 give 2 at the top, 0 and 3 below it,
    // and 1 and 4 under those.
    int mid = (first + last) / 2;
    int at = ((Element)children.get( mid )).id * 128;
    putInt( dir, at + 68, link( children, first, mid - 1, dir ) );
    putInt( dir, at + 72, link( children, mid + 1, last, dir ) );
    return ((Element)children.get( mid )).id;
  }

  /**
   * Sorts the way the file compares names: shorter first, then by upper case.
   */
  private static void sort( List children )
  {
    children.sort( ( a, b ) -> {
      String x = ((Element)a).name, y = ((Element)b).name;
      // For example, "B" sorts before "AA" because it is shorter.
      return x.length() != y.length() ? x.length() - y.length() : x.toUpperCase().compareTo( y.toUpperCase() );
    } );
  }

  private static void putShort( byte[] b, int at, int value )
  {
    b[at] = (byte)value;
    b[at + 1] = (byte)(value >> 8);
  }

  private static void putInt( byte[] b, int at, int value )
  {
    putShort( b, at, value );
    putShort( b, at + 2, value >> 16 );
  }

  private static class IntList
  {
    int[] values = new int[64];
    int size;

    void add( int value )
    {
      if (size == values.length)
      {
        // Doubles the capacity whenever the array is full.
        int[] grown = new int[size * 2];
        System.arraycopy( values, 0, grown, 0, size );
        values = grown;
      }
      values[size++] = value;
    }

    int get( int i )
    {
      return values[i];
    }
  }

} // CompoundStorage
