package resource;

import java.io.IOException;

/**
 * A storage of a compound file: a directory of named streams and storages. The modes are those of
 * structured storage: 16 opens to read, 18 to read and write.
 */
public interface StorageFile extends RefCounted
{
  /**
   * @throws IOException when the storage holds no stream of that name.
   */
  SeekableStream openStream( String name, int mode ) throws IOException;

  /**
   * @throws IOException when the storage holds no storage of that name.
   */
  StorageFile openStorage( String name, int mode ) throws IOException;

  /**
   * Makes a new empty stream, replacing any element of that name; its data is kept when the
   * stream is released.
   */
  SeekableStream createStream( String name, int mode ) throws IOException;

  /**
   * Makes a new empty storage, replacing any element of that name.
   */
  StorageFile createStorage( String name, int mode ) throws IOException;

  /**
   * @return The names of the streams and storages this storage holds.
   */
  String[] getElementNames() throws IOException;

  /**
   * Moves an element of this storage into another storage under a new name.
   */
  void moveElementTo( String name, StorageFile dest, String newName, int flags ) throws IOException;

} // StorageFile
