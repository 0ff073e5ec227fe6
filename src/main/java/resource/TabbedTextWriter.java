package resource;

import java.io.OutputStream;

/**
 * The output that tabbed text is written to: the bytes go to a Java OutputStream.
 */
public class TabbedTextWriter extends StreamOutput
{
  public TabbedTextWriter( OutputStream out )
  {
    super( out );
  }

} // TabbedTextWriter
