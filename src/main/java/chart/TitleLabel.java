/*
 * A chart title whose text is a CellValue pulled from the data source by updateTitleValue. getText
 * and isVisible format that value into the owner's chart wizard buffer through formatValueInto.
 * The title counts as visible only when a value exists and formats to at least one character, and
 * reset asks the owning chart to repaint and re-layout everything.
 */
package chart;

import app.binary.CellValue;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;

/**
 * A chart title that takes its value from the chart source.
 */
public class TitleLabel extends LabelBase
	implements ChartTitle
{
	/**
	 * Null until updateTitleValue runs or when the source has no title; a null value makes getText
	 * return null and isVisible return false.
	 */
	CellValue value;

	TitleLabel( ChartImpl chart )
	{
		super( chart );
	}

	protected TitleLabel( TitleLabel other, CopyInfo copyInfo )
	{
		super( other, copyInfo );
	}

	@Override
	public CopyableContainer sharedNewInstance( CopyInfo info )
	{
		// This label cannot be created through the shared-instance path; calling it always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void sharedCopy( CopySource source, CopyInfo info )
	{
		super.sharedCopy( source, info );
	}

	public String getText()
	{
		return value != null
			? valueToBuffer( owner.getChartWizardBuffer() ).toString()
			: null;
	}

	public boolean isVisible()
	{
		if( value == null )
			return false;
		FormattedNumberBuffer buf
			= valueToBuffer( owner.getChartWizardBuffer() );
		// A value that formats to an empty string still hides the title.
		return buf.getLength() > 0;
	}

	public FormattedNumberBuffer valueToBuffer( FormattedNumberBuffer dst )
	{
		return owner.formatValueInto( value, null, dst );
	}

	@Override
	LabelBase getParentLabel()
	{
		// The parent is the owning chart's main label, m_label.
		return owner.m_label;
	}

	@Override
	void reset()
	{
		// repaint and re-layout the whole chart
		owner.fireTitleChanged( 1536 );
	}

	@Override
	void updateTitleValue()
	{
		// Refreshes the cached value; until this runs, getText and isVisible keep using the
		// previous value.
		value = getDataSource().getTitleValue();
	}
}
