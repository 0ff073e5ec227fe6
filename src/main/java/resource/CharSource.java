package resource;

/**
 * Reference-counted character source, read one character at a time from the start.
 */
public abstract class CharSource implements RefCounted
{

  /**
   * Returns the next character of the source.
   */
  public abstract char getNextChar();

  /**
   * Sets the position in the source to the first character.
   */
  public abstract void restart() throws Exception;

} // CharSource
