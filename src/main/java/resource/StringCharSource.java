/*
 * Serves the characters of a fixed string one at a time, with restart rewinding to the first, and
 * counts references without freeing anything.
 */
package resource;

import java.io.IOException;

public class StringCharSource extends CharSource
{
  private int length;
  private int position;
  private String text;
  protected int refCount;

  /**
   * @see resource.CharSource#getNextChar()
   */
  public char getNextChar()
  {
    // Past the end each call returns (char)0 without advancing the position.
    return position >= length ? (char)0 : text.charAt( position++ );
  }

  /**
   * @see resource.CharSource#restart()
   */
  public void restart()
  {
    position = 0;
  }

  public StringCharSource( String src )
  {
    refCount = 1;
    text = src;
    position = 0;
    length = src.length();
  }

  /**
   * @see resource.RefCounted#addRef()
   */
  public int addRef()
  {
    return ++refCount;
  }

  /**
   * @see resource.RefCounted#release()
   */
  public int release() throws IOException
  {
    return --refCount;
  }
}
