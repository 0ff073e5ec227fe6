/*
 * Holds data label settings: a bit mask of the parts shown, a position and a separator. readFrom
 * merges one or more DataLabel records: the first sets each property, and later ones keep it
 * defined only while they match. writeTo copies only the defined properties back into a label.
 * setType checks the mask against the chart before storing it, while setTypeNoCheck stores it
 * directly and unlinks the owner's value format when a percentage is shown. Copying and new
 * instances are not supported.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.binary.PropertyState;

public class DataLabelProps extends PropertyState implements DataLabelInfo
{
	/**
	 * Bits: 1 series name, 2 category name, 4 value, 8 percentage, 0x10 bubble size.
	 */
	private int type;
	private String separator;
	private DataLabelInfo.EPosition position;

	/**
	 * The owner series has its value format unlinked from the data source whenever the percentage
	 * bit is set through setTypeNoCheck.
	 */
	private SeriesFormat2 owner;
	private ChartContext chartContext;

	public DataLabelProps( ChartContext context, SeriesFormat2 owner ) {
		super( context );
		this.owner = owner;
		this.chartContext = context;
	}

	@Override
	public CopyableContainer newInstance( CopyInfo ci ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy( CopySource src, CopyInfo ci ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void init() {
		super.init();
		// Only the position is reset here; the type and separator keep their values.
		position = DataLabelInfo.ePositionDefault;
	}

	public EPosition getPosition() {
		return this.position;
	}

	public String getSeparator() {
		return this.separator;
	}

	public int getType() {
		return this.type;
	}

	public boolean isShowBubbleSize() {
		return (type & 0x10) != 0;
	}

	public boolean isShowCategoryName() {
		return (type & 2) != 0;
	}

	public boolean isShowPercentage() {
		return (type & 8) != 0;
	}

	public boolean isShowSeriesName() {
		return (type & 1) != 0;
	}

	public boolean isShowValue() {
		return (type & 4) != 0;
	}

	public void setPosition( EPosition position ) {
		this.position = position;
		setDefineProp( ePosition, true );
	}

	public void setSeparator( String separator ) {
		this.separator = separator;
		setDefineProp( eSeparator, true );
	}

	public void setShowBubbleSize( boolean show ) {
		// The setShow methods change only the mask and do not mark eType defined, unlike
		// setTypeNoCheck.
		if( show )
			this.type |= 0x10;
		else
			this.type &= ~0x10;
	}

	public void setShowCategoryName( boolean show ) {
		if( show )
			this.type |= 2;
		else
			this.type &= ~2;
	}

	public void setShowPercentage( boolean show ) {
		if( show )
			this.type |= 8;
		else
			this.type &= ~8;
	}

	public void setShowSeriesName( boolean show ) {
		if( show )
			this.type |= 1;
		else
			this.type &= ~1;
	}

	public void setShowValue( boolean show ) {
		if( show )
			this.type |= 4;
		else
			this.type &= ~4;
	}

	/**
	 * Example: type 0x0C (value and percentage) on a chart that uses axes passes the general check
	 * but fails isTypeAllowed, so ErrorDefinitions is thrown and nothing changes.
	 */
	public void setType( int type ) throws ErrorDefinitions {
		if( !CopyUtil.checkDataLabelType( type ) )
			throw new ErrorDefinitions();
		if( !isTypeAllowed( type ) )
			throw new ErrorDefinitions();
		setTypeNoCheck( type );
	}

	public void setPosition( short position ) throws ErrorDefinitions {
		setPosition( positionFromCode( position ) );
	}

	public void setTypeNoCheck( int type ) {
		this.type = type;
		setDefineProp( eType, true );
		// Shown percentages need their own number format, so the owner's value format is unlinked
		// from the data source.
		if( (this.type & 8) != 0 ) {
			owner.setValueFormatLinkedToDataSource( false );
		}
	}

	@Override
	public void validateProperty( PropertyHolder.EProperty prop ) throws ErrorDefinitions {
		// Any property outside DataLabelInfo.EProperty is rejected.
		if( !(prop instanceof DataLabelInfo.EProperty) )
			throw new ErrorDefinitions();
	}

	protected EPosition positionFromCode( short code ) throws ErrorDefinitions {
		// Codes 0 to 11 map to positions, for example 3 to centre; any other code throws
		// ErrorDefinitions.
		switch( code )
		{
		case 0:
			return ePositionDefault;
		case 1:
			return ePositionOutside;
		case 2:
			return ePositionInside;
		case 3:
			return ePositionCenter;
		case 4:
			return ePositionAxis;
		case 5:
			return ePositionAbove;
		case 6:
			return ePositionBelow;
		case 7:
			return ePositionLeft;
		case 8:
			return ePositionRight;
		case 9:
			return ePositionAuto;
		case 10:
			return ePositionMoved;
		case 11:
			return ePositionStacked;
		default:
			break;
		}
		throw new ErrorDefinitions();
	}

	// bubble sizes need size values, percentages are not allowed on charts with axes
	private boolean isTypeAllowed( int type ) {
		return
			((type & 0x10) == 0 || chartContext.getChart().usesSizeValues()) &&
			((type & 8) == 0 || !chartContext.getChart().usesAxes());
	}

	void readFrom( DataLabel label ) throws ErrorDefinitions {
		if( isUseProp( eType ) ) {
			// Example: a first label with type 5 sets and defines it; a second label with type 4
			// leaves it at 5 but no longer defined, so writeTo skips it.
			setDefineProp( eType, isDefineProp( eType ) && type == label.m_sType );
		}
		else {
			setTypeNoCheck( label.m_sType );
		}
		if( isUseProp( ePosition ) ) {
			// Compares the stored position's code with the label's raw code.
			setDefineProp( ePosition, isDefineProp( ePosition ) && position.getValue() == label.m_sPosition );
		}
		else {
			// An unknown code throws here after the type has already been taken from the label.
			setPosition( positionFromCode( label.m_sPosition ) );
		}
		if( isUseProp( eSeparator ) ) {
			setDefineProp( eSeparator, isDefineProp( eSeparator ) && label.equalsSeparator( separator ) );
		}
		else {
			setSeparator( label.m_separator );
		}
	}
	
	void writeTo( DataLabel label ) {
		if( isDefineProp( eType ) ) {
			label.m_sType = (short) type;
		}
		if( isDefineProp( ePosition ) ) {
			label.m_sPosition = position.getValue();
			// Writing a position also switches the owning label, if it has one, to automatic
			// location.
			if( label.owner.hasLabel() ) {
				label.owner.getLabelImpl().m_location.setAutoLocation( true );
			}			
		}
		if( isDefineProp( eSeparator ) ) {
			label.m_separator = separator;
		}
	}

}
