package app.binary;

//**************************************************************************
//
//    CharMetrics, text metric information for a character
//
//**************************************************************************
public class CharMetrics {
	/**
	 * Plain public fields with no checks; callers fill and read them directly.
	 */
	public char m_cChar;
	public int m_nCharWidth;
	public int m_nPos;
	public int m_nWidthOfStringBefore;
}
