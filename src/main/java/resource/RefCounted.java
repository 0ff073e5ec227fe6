package resource;

import java.io.IOException;

/**
 * An object shared by several holders: each holder takes a reference with addRef and gives it
 * back with release; the last release frees what the object holds.
 */
public interface RefCounted
{
  /**
   * @return The count of references after this one is added.
   */
  int addRef();

  /**
   * @return The count of references left.
   */
  int release() throws IOException;

} // RefCounted
