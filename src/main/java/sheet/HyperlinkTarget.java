/*
 * Read-only view of a hyperlink's type, link string, tooltip and range.
 */
package sheet;

public interface HyperlinkTarget
{
	public int getType();
	
	public String getLinkString();
	
	public String getToolTipString();
	
	public String getRange();
}
