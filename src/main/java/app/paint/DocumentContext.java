package app.paint;

import app.binary.GroupSource;

/**
 * The document that formats and styles belong to; their colour indexes resolve against its
 * palette.
 */
public interface DocumentContext extends GroupSource {
    public Palette getPalette();
}
