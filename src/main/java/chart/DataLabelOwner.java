package chart;

/**
 * The settings of a data label: what it shows and where.
 */
public interface DataLabelOwner
{
	short getPosition();

	short getDefaultPosition();

	String getText();

	boolean isAutoText();

	void setText(String text, boolean auto);
}
