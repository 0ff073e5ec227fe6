/*
 * A chart number format that records whether it follows the source data's format. Each explicit
 * format setter first applies the format through the base class and then clears the link.
 * applyValueFormatIfLinked copies a source value format only while the link is set. Validation
 * errors are ignored for number-format properties but rethrown for all others. Copying through the
 * container interface is unsupported.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.ErrorDefinitions;
import app.binary.FormatFlag;
import app.binary.GenericResourceType;
import app.binary.NumberFormat;
import app.binary.NumberFormatImpl;
import app.binary.PropertyHolder;

public class LinkedNumberFormat extends NumberFormatImpl implements DataSourceLinked {

    private ChartContext context;
    /**
     * Starts false, and becomes true only through setLinkedToDataSource(true).
     */
    private boolean m_bLinked;

    public LinkedNumberFormat( ChartContext context ) {
        super( context );
        this.context = context;
    }
    public CopyableContainer newInstance( CopyInfo copyInfo ) {
        throw new UnsupportedOperationException();
    }
    public void copy( CopySource src, CopyInfo copyInfo ) {
        throw new UnsupportedOperationException();
    }
    public boolean isLinkedToDataSource() {
        return m_bLinked;
    }
    public void setAccountingFormat( int nDecimals ) {
        // Each setter applies the format before clearing the link, so the base class state is
        // updated even though the link is dropped afterwards.
        super.setAccountingFormat( nDecimals );
        this. setLinkedToDataSource( false );
    }
    public void setAccountingFormat( int presetIndex, int nDecimals ) {
        super.setAccountingFormat( presetIndex, nDecimals );
        this.setLinkedToDataSource( false );
    }
    public void setCurrencyFormat( int nDecimals, NumberFormat.ENegative negativeSign ) {
        super.setCurrencyFormat( nDecimals, negativeSign );
        this.setLinkedToDataSource( false );
    }
    public void setCurrencyFormat( int presetIndex, NumberFormat.ENegative negativeSign, int nDecimals ) {
        super.setCurrencyFormat( presetIndex, negativeSign, nDecimals );
        this.setLinkedToDataSource( false );
    }
    public void setCustomFormat( String mvarFormat ) throws GenericResourceType {
        super.setCustomFormat( mvarFormat );
        this.setLinkedToDataSource( false );
    }
    public void setCustomFormatLocal( String mvarFormat ) throws GenericResourceType {
        super.setCustomFormatLocal( mvarFormat );
        this.setLinkedToDataSource( false );
    }
    public void setFixedFormat( int nDecimals, NumberFormat.ENegative negativeSign, boolean bThousandsSeparator ) {
        super.setFixedFormat( nDecimals, negativeSign, bThousandsSeparator );
        this.setLinkedToDataSource( false );
    }
    public void setFractionFormat( NumberFormat.EFraction fractionType ) {
        super.setFractionFormat( fractionType );
        this.setLinkedToDataSource( false );
    }
    public void setGeneralFormat() {
        super.setGeneralFormat();
        this.setLinkedToDataSource( false );
    }
    // Every explicit format change above unlinks the format from the source data.
    public void setLinkedToDataSource( boolean bLinkedToDataSource ) {
        m_bLinked = bLinkedToDataSource;
        // The linked property is marked as defined even when set to false, so an explicit unlink
        // counts as a set value and not as an absent one.
        setDefineProp( eLinked, true );
    }
    public void setPercentFormat( int nDecimals ) {
        super.setPercentFormat( nDecimals );
        this.setLinkedToDataSource( false );
    }
    public void setPresetDateFormat( int index ) {
        super.setPresetDateFormat( index );
        this.setLinkedToDataSource( false );
    }
    public void setPresetDateFormat( int localeId, int index ) {
        super.setPresetDateFormat( localeId, index );
        this.setLinkedToDataSource( false );
    }
    public void setPresetSpecialFormat( int index ) {
        super.setPresetSpecialFormat( index );
        this.setLinkedToDataSource( false );
    }
    public void setPresetSpecialFormat( int localeId, int index ) {
        super.setPresetSpecialFormat( localeId, index );
        this.setLinkedToDataSource( false );
    }
    public void setPresetTimeFormat( int index ) {
        super.setPresetTimeFormat( index );
        this.setLinkedToDataSource( false );
    }
    public void setPresetTimeFormat( int localeId, int index ) {
        super.setPresetTimeFormat( localeId, index );
        this.setLinkedToDataSource( false );
    }
    public void setScientificFormat( int nDecimals ) {
        super.setScientificFormat( nDecimals );
        this.setLinkedToDataSource( false );
    }
    public void setTextFormat() {
        super.setTextFormat();
        this.setLinkedToDataSource( false );
    }
    public void setValueFormat( FormatFlag ff ) {
        super.setValueFormat( ff );
        this.setLinkedToDataSource( false );
    }
    /**
     * Failures on NumberFormat properties are ignored, so those never stop validation. Failures on
     * any other property type still propagate to the caller.
     */
    public void validateProperty( PropertyHolder.EProperty property ) throws ErrorDefinitions {
        try {
            super.validateProperty( property );
        } catch ( ErrorDefinitions ej2Error ) {
            if( !( property instanceof NumberFormat.EProperty ) ) {
                throw ej2Error;
            }
        }
    }
    /**
     * Does nothing when unlinked or when no format is given. It calls setValueFormatObject, not
     * the overridden setValueFormat, which would clear the link.
     */
    void applyValueFormatIfLinked( FormatFlag formatFlag ) {
        if( ( m_bLinked ) && ( formatFlag != null ) )
            setValueFormatObject( formatFlag );
    }
}
