package resource;

import app.binary.SheetDeleteException;
import app.binary.CopyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility class for abstract file locations.
 */
public abstract class ResourceLocator
{
  /**
   * Create an ARL for a local file.
   * @param file The file.
   * @return An ARL representing the file.
   */
  public static ResourceLocator getARL( File file )
  {
    return new FileARL( file );
  }
  
  /**
   * Create an ARL from a URL.
   * @param url The URL Source.
   * @return An ARL that is backed by the URL.
   */
  public static ResourceLocator getARL( URL url )
  {
    return new UrlARL( url );
  }
  
  /**
   * Create a file ARL from a non-URL path name.
   * @param pathName The path name of the file.
   * @return An ARL representing the file.
   */
  public static ResourceLocator getARL( String pathName )
  {
    // Forward slashes are converted so portable paths like "a/b" work on any platform.
    pathName = toNativeSeparators( pathName );
    return new FileARL( new File( pathName ) );
  }
  
  // <> Interface Methods
  
  /**
   * @return True if ARL is absolute, that is, not relative to another parent.
   */
  public abstract boolean isAbsolute();
  
  /**
   * @return True if ARL is relative to some other parent.
   */
  public abstract boolean isRelative();
  
  /**
   * @return The native path representing the ARL.
   */
  public abstract String getNativePath();
  
  /**
   * @return The native path using a forward slash separator only.
   */
  public abstract String getRelativePath();
  
  /**
   * Makes the target relative to this ARL.
   * @param target The directory or file to relativize.
   * @return An ARL holding the path of the target relative to this one ("" if both
   * are the same), or the target itself if it cannot be made relative.
   * @throws IOException
   */
  public abstract ResourceLocator relativize( ResourceLocator target ) throws IOException;
  
  /**
   * @return A copy of this arl that is in absolute form (fully qualified).
   * @throws IOException
   */
  public abstract ResourceLocator getAbsoluteARL() throws IOException;
  
  /**
   * Resolves an arl relative to this one.
   * @param relative The relative arl to be resolved. If absolute, it is returned.
   * @return The absolute form of the relative arl in the context of this (parent)
   * arl, or <code>relative</code> if it is absolute.
   * @throws IOException
   */
  public abstract ResourceLocator resolve( ResourceLocator relative ) throws IOException;
  
  /**
   * Generates a Java InputStream to this ARL's native location.
   * @return A normal Java InputStream.
   * @throws IOException
   */
  public abstract InputStream getJavaInputStream() throws IOException;
  
  /**
   * Generate a java InputStream to an ARL resolved against this one.
   * @param relative The arl to open; if it is relative, it is resolved against
   * this ARL.
   * @return A Java InputStream pointing to relative against this ARL (in the role of
   * the parent path)
   * @throws IOException
   */
  public abstract InputStream getJavaInputStream( ResourceLocator relative ) throws IOException;
  
  /**
   * Gets a File, if applicable.
   * @return The File, or null if no native File representation.
   */
  public File getFile() { return null; }
  
  /**
   * @return A general-purpose input stream, not necessarily seekable.
   */
  public RandomAccessInput getInputStream() throws IOException
  {
    return new InputStreamAdapter( getJavaInputStream() );
  }
  
  /**
   * @param relative The arl to open relative to this one.
   * @return A general-purpose input stream, not necessarily seekable.
   * @throws IOException
   */
  public RandomAccessInput getInputStream( ResourceLocator relative ) throws IOException
  {
    return new InputStreamAdapter( getJavaInputStream( relative ) );
  }
  
  /**
   * @return A seekable input stream, possibly implemented over a SeekableBuffer.
   * @throws IOException
   */
  public RandomAccessInput getSeekableInputStream() throws IOException
  {
    return ensureSeekable( getInputStream() );
  }
  
  /**
   * @param relative The arl to open relative to this one.
   * @return A seekable input stream.
   * @throws IOException
   */
  public RandomAccessInput getSeekableInputStream( ResourceLocator relative ) throws IOException
  {
    return ensureSeekable( getInputStream( relative ) );
  }
  
  // <> Implementation Methods
  
  protected RandomAccessInput ensureSeekable( RandomAccessInput ras_ ) throws IOException
  {
    // A non-seekable input is read completely into memory and rewound to position 0.
    return ras_.isSeekable() ? ras_ : new SeekableBuffer( ras_ );
  }
  
  /**
   * An fast way to replace file separators with forward slashes.
   */
  protected static String toForwardSlashes( String pathName )
  {
    return pathName.replace( File.separatorChar, '/' );
  }
  
  /**
   * Fast way to replace forward slashes with file separators.
   */
  protected static String toNativeSeparators( String pathName )
  {
    return pathName.replace( '/', File.separatorChar );
  }
  
  /**
   * Opens a seekable input stream for an arl, resolved against a parent if one is given.
   * @param parent The parent arl, or null.
   * @param relative The arl to open.
   * @return A seekable input stream.
   * @throws IOException
   */
  public static RandomAccessInput getSeekableInputStream( ResourceLocator parent, ResourceLocator relative ) throws IOException
  {
    // Without a parent, relative is opened on its own and must locate the resource by itself.
    return parent != null ? parent.getSeekableInputStream( relative ) : relative.getSeekableInputStream();
  }
  
  // <> Inner Classes
  
  /**
   * File-based implementation of ResourceLocator.
   */
  static class FileARL extends ResourceLocator
  {
    // <> Implementation Members
    
    final File file;
    private boolean initialized;
    private boolean relative;
    
    // <> Implementation Methods
    
    private void computeRelative()
    {
      // Computed once and cached; file is final, so the result cannot change.
      if (!initialized)
      {
        if (file.isAbsolute())
          relative = false;
        else
        {
          // A non-absolute path is relative only if its topmost ancestor has a name. On Windows
          // "\a" has the root "\" with an empty name, so it is neither absolute nor relative.
          File root = file, parent;
          while ((parent = root.getParentFile()) != null)
            root = parent;
          String name = root.getName();
          relative = name != null && name.length() > 0;
        }
        initialized = true;
      }
    } // computeRelative
    
    // <> ResourceLocator Implementation
    
    /**
     * @see resource.ResourceLocator#isAbsolute()
     */
    public boolean isAbsolute()
    {
      return file.isAbsolute();
    }
    
    /**
     * @see resource.ResourceLocator#isRelative()
     */
    public boolean isRelative()
    {
      computeRelative();
      return relative;
    }
    
    /**
     * @see resource.ResourceLocator#getNativePath()
     */
    public String getNativePath()
    {
      return file.getPath();
    }
    
    /**
     * @see resource.ResourceLocator#getRelativePath()
     */
    public String getRelativePath()
    {
      return toForwardSlashes( file.getPath() );
    }
    
    private boolean isDirectoryOrRoot( File file )
    {
      // A filesystem root has an empty name and counts as a directory even when isDirectory() is
      // false.
      if (file.isDirectory())
        return true;
      String name = file.getName();
      return name == null || name.length() == 0;
    }
    
    /**
     * Builds the path from parentPath down to path, ending each directory with a separator. With
     * parentPath /a and path /a/b/c.txt the result is "b/c.txt"; if path is not under parentPath,
     * the recursion reaches the filesystem root and yields the full path, such as "/x/y".
     */
    private String relativePath( final File parentPath, final File path, final boolean isDirectory )
    {
      if (path.equals( parentPath ))
        return "";
      File parent = path.getParentFile();
      if (parent == null)
      {
        String parentPath1 = path.getPath();
        if (parentPath1 == null)
          parentPath1 = "";
        else if (parentPath1.length() > 0 && parentPath1.charAt( parentPath1.length() - 1 ) != File.separatorChar)
          parentPath1 = parentPath1 + File.separatorChar;
        return parentPath1;
      }
      String s = relativePath( parentPath, parent, true ) + path.getName() + (isDirectory ? File.separator : "");
      return s;
    } // relativePath
    
    /**
     * @see resource.ResourceLocator#relativize(resource.ResourceLocator)
     */
    public ResourceLocator relativize( ResourceLocator directoryOrFile ) throws IOException
    {
      if (directoryOrFile instanceof FileARL)
      {
        File parent = this.file;
        // A file is relativized against its containing directory.
        if (!isDirectoryOrRoot( parent ))
          parent = parent.getAbsoluteFile().getParentFile();
        // Both sides are made canonical so the equals() checks in relativePath match despite "."
        // segments or differing spellings.
        parent = parent.getCanonicalFile();
        File file = ((FileARL)directoryOrFile).file.getCanonicalFile();
        String s = relativePath( parent, file, file.isDirectory() );
        ResourceLocator relative = new FileARL( new File( s ) );
        return relative;
      }
      // Targets that are not files are returned unchanged.
      return directoryOrFile;
    }
    
    /**
     * @see resource.ResourceLocator#getAbsoluteARL()
     */
    public ResourceLocator getAbsoluteARL() throws IOException
    {
      File canon = file.getCanonicalFile();
      return canon != file ? new FileARL( canon ) : this;
    }
    
    private File directoryOf( File file )
    {
      return file.isDirectory() ? file : file.getParentFile();
    }

    private File resolveFile( ResourceLocator relative )
    {
      // Relative paths are kept with forward slashes and converted back here.
      return new File( directoryOf( file ), toNativeSeparators( relative.getRelativePath() ) );
    }
    
    /**
     * @see resource.ResourceLocator#resolve(resource.ResourceLocator)
     */
    public ResourceLocator resolve( ResourceLocator relative ) throws IOException
    {
      // Absolute locators, and every UrlARL, are returned unchanged.
      return relative.isRelative() ? new FileARL( resolveFile( relative ) ) : relative;
    }
    
    /**
     * @see resource.ResourceLocator#getJavaInputStream()
     */
    public InputStream getJavaInputStream() throws IOException
    {
      return new FileInputStream( file );
    }
    
    /**
     * @see resource.ResourceLocator#getJavaInputStream(resource.ResourceLocator)
     */
    public InputStream getJavaInputStream( ResourceLocator relative ) throws IOException
    {
      return relative.isRelative() ? new FileInputStream( resolveFile( relative ) ) : relative.getJavaInputStream();
    }
    
    /**
     * @see resource.ResourceLocator#getFile()
     */
    public File getFile() { return file; }

    /**
     * @see resource.ResourceLocator#getSeekableInputStream()
     */
    public RandomAccessInput getSeekableInputStream() throws IOException
    {
      // Files are opened for random access directly instead of being copied into a SeekableBuffer.
      return RandomAccessFiles.create( file, "r" );
    }
    
    /**
     * @see resource.ResourceLocator#getSeekableInputStream(resource.ResourceLocator)
     */
    public RandomAccessInput getSeekableInputStream( ResourceLocator relative ) throws IOException
    {
      return relative.isRelative() ?
              RandomAccessFiles.create(resolveFile(relative), "r") :
              relative.getSeekableInputStream();
    }
    
    /**
     * @see Object#toString()
     */
    public String toString()
    {
      return getClass().getName() + '@' + file.toString();
    }
    
    // <> Constructor
    
    /**
     * @param file The file.
     */
    FileARL( File file )
    {
      this.file = file;
    }
    
  } // FileARL
  
  /**
   * A ResourceLocator that's backed by a URL.
   */
  static class UrlARL extends ResourceLocator
  {
    // <> Items
    
    private final URL url;
    
    // <> ResourceLocator Implementation
    
    /**
     * @see resource.ResourceLocator#isAbsolute()
     */
    public boolean isAbsolute()
    {
      return true;
    }
    
    /**
     * @see resource.ResourceLocator#isRelative()
     */
    public boolean isRelative()
    {
      // A URL is never relative, so resolve() and getJavaInputStream(relative) on other locators
      // use it as it is.
      return false;
    }
    
    /**
     * @see resource.ResourceLocator#getNativePath()
     */
    public String getNativePath()
    {
      return url.toString();
    }
    
    /**
     * @see resource.ResourceLocator#getRelativePath()
     */
    public String getRelativePath()
    {
      return url.toString();
    }
    
    /**
     * Creates a string representing a relative url to another url.
     * @param parent The parent url.
     * @param url The child url.
     * @return A relative path from parent to url that uses forward slashes to separate
     * directories, "" if both url's are equal, or null if url is not a path under parent.
     */
    private String relativeUrl( URL parent, URL url )
    {
      try {
        if (url.equals( parent ))
          return "";
        String child = url.toString();
        URL grandparent = null;
        if (child.charAt( child.length()-1 ) != '/')
          grandparent = new URL( url, "./" );
        if (grandparent == null || grandparent.equals( url ))
          grandparent = new URL( url, "../" );
        String grandparentStr = grandparent.toString();
        if (!child.startsWith( grandparentStr ))
          return null;
        String result = relativeUrl( parent, grandparent );
        if (result != null)
          result += child.substring( grandparentStr.length() );
        return result;
      } catch (MalformedURLException mue) { throw new SheetDeleteException(mue); }
    }
    
    /**
     * Relativizes another UrlARL against the directory of this one; the result is a
     * file ARL holding the relative path.
     * @see resource.ResourceLocator#relativize(resource.ResourceLocator)
     */
    public ResourceLocator relativize( ResourceLocator directoryOrFile ) throws IOException
    {
      if (directoryOrFile instanceof UrlARL)
      {
        // The directory of this URL is the base.
        URL parent = new URL( url, "./" );
        URL that = ((UrlARL)directoryOrFile).url;
        String relativePath = relativeUrl( parent, that );
        if (relativePath != null)
        {
          // Returned as a file ARL so the result counts as relative and can later be resolved
          // against another locator; getRelativePath turns its separators back into slashes.
          relativePath = toNativeSeparators( relativePath );
          File file = new File( relativePath );
          return ResourceLocator.getARL( file );
        }
      }
      return directoryOrFile;
    }
    
    /**
     * @see resource.ResourceLocator#getAbsoluteARL()
     */
    public ResourceLocator getAbsoluteARL() throws IOException
    {
      return this;
    }
    
    /**
     * @see resource.ResourceLocator#resolve(resource.ResourceLocator)
     */
    public ResourceLocator resolve( ResourceLocator relative ) throws IOException
    {
      // Resolution follows URL rules, so ".." segments and absolute paths in relative are honored.
      return relative.isRelative() ? new UrlARL( new URL( url, relative.getRelativePath() )) : relative;
    }
    
    /**
     * @see resource.ResourceLocator#getJavaInputStream()
     */
    public InputStream getJavaInputStream() throws IOException
    {
      return openStream( url );
    }
    
    private static InputStream openStream( URL url ) throws IOException
    {
      // Only http and https get the credential handling below; other protocols open directly.
      return isHttp( url ) ? openHttpStream( url ) : url.openStream();
    }
    
    private static boolean isHttp( URL url )
    {
      String proto = url.getProtocol();
      return proto.equalsIgnoreCase( "http" ) || proto.equalsIgnoreCase( "https" );
    }

    private static InputStream openHttpStream( URL url ) throws IOException
    {
      URLConnection connection = url.openConnection();
      String userInfo = url.getUserInfo();
      // User info embedded in the URL, such as "user:pass", is sent as a Basic Authorization
      // header.
      if (userInfo != null && userInfo.length() > 0)
      {
        String encoded = CopyUtil.base64Encode( userInfo );
        connection.setRequestProperty( "Authorization", "Basic " + encoded );
      }
      return connection.getInputStream();
    }
    
    /**
     * @see resource.ResourceLocator#getJavaInputStream(resource.ResourceLocator)
     */
    public InputStream getJavaInputStream( ResourceLocator relative ) throws IOException
    {
      return relative.isRelative() ? openStream( new URL( url, relative.getRelativePath() ) )
              : relative.getJavaInputStream();
    }
    
    // <> Object Overrides
    
    /**
     * @see Object#toString()
     */
    public String toString()
    {
      return getClass().getName() + '@' + url.toString();
    }
    
    // <> Constructor
    
    UrlARL( URL url )
    {
      this.url = url;
    }
    
  } // UrlArl

} // ResourceLocator
