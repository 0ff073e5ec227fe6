/*
 * Holds the state of a category axis: label frequency, tick frequency and whether label frequency
 * is automatic. The layout methods turn the category count into label and tick counts and map
 * layout positions back to category indices. When the axis uses polar axes or has multiple label
 * levels, both frequencies are treated as 1. The three fields are carried over by copy and init
 * and are reset by initDefaults; the setters mark the layout dirty only when a value actually
 * changes.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FormattedNumberBuffer;
import app.binary.LocalizedException;

public class CategoryAxis extends AbstractScale {

    public int m_iLabelFrequency;
    public int m_iTickFrequency;
    public boolean m_bAutoLabelFrequency;

    CategoryAxis(Axis3 axis) {
        super(axis);
    }

    protected CategoryAxis( CategoryAxis categoryAxis, CopyInfo info ) {
        super( categoryAxis, info  );
    }
    @Override public CopyableContainer newInstance( CopyInfo copyInfo ) {
        return new CategoryAxis( this, copyInfo  );
    }
    @Override public void copy( CopySource src, CopyInfo copyInfo) {
        CategoryAxis sc = (CategoryAxis)src;
        // The three fields are copied before super.copy runs, so the base copy already sees the
        // new frequencies.
        m_iLabelFrequency = sc.m_iLabelFrequency;
        this.m_iTickFrequency = sc.m_iTickFrequency;
        this.m_bAutoLabelFrequency = sc.m_bAutoLabelFrequency;
        super.copy( src, copyInfo );
    }
    /**
     * Crossing between is on for every chart type code except 13. That choice decides whether
     * categories sit between ticks or on them.
     */
    @Override public boolean doCrossBetween(){
        return getChartType2() != 13;
    }
    public boolean doOptimizeLabelFrequency() {
        return true;
    }
    /**
     * Labels are counted from the divisions. Example with label frequency 3 and 10 categories:
     * crossing between gives 10 divisions, and 10/3 is 3 with remainder 1, so 4 labels. Not
     * crossing gives 9 divisions, and 9/3 is 3 plus 1, so 4 labels.
     */
    @Override public int getLabelCountForLayout(){
        int nCategories = getMajorDivisionsForLayout();
        int nValuesPerLabel = checkCategoryScaleValue();
        int nLabels = nCategories / nValuesPerLabel;
        if( doCrossBetween() ) {
            if ((nCategories % nValuesPerLabel) > 0)
                ++nLabels;
        }else{
            ++nLabels;
        }
        return nLabels;
    }
    @Override public int getLabelFrequency() throws LocalizedException {
        return m_iLabelFrequency;
    }
    /**
     * Layout label n sits at category n times the effective label frequency. Example: frequency 3
     * maps layout index 2 to category 6.
     */
    @Override public int getLabelIndexFromLayoutIndex( int n ) {
        return checkCategoryScaleValue() * n;
    }
    /**
     * Without crossing between, the categories mark the boundaries, so the gaps are one fewer than
     * the values. The result is raised to at least 1, so a single category still yields one
     * division.
     */
    @Override public int getMajorDivisionsForLayout(){
        int nCategories = getValueCount();
        if ( !this.doCrossBetween() )
            --nCategories;
        if (nCategories < 1 )
            nCategories = 1;
        return nCategories;
    }
    /**
     * Example: 10 divisions with tick frequency 2 gives 10/2+1 = 6 ticks. When tick marks are off
     * the count is 0.
     */
    @Override public int getTickCountForLayout( boolean bTics ){
        return bTics ? getMajorDivisionsForLayout() / this.getAxisScaleValues() + 1 : 0;
    }
    @Override public int getTickFrequency() throws LocalizedException {
        return m_iTickFrequency;
    }
    @Override public int getTickIndexFromLayoutIndex( int n, boolean bTics ) {
        return ( bTics ) ? ( n * getAxisScaleValues() ) : n;
    }
    @Override public short getType(){
        return 3;
    }
    @Override public boolean isAutoLabelFrequency() throws LocalizedException {
        return m_bAutoLabelFrequency;
    }
    @Override public boolean isScaledForLayout() {
        return m_bAutoLabelFrequency && !isMultipleLevels();
    }
    /**
     * Stores the frequency directly, without validation and without marking the layout dirty.
     */
    public void scaleLinear( int nLabelFrequency ) {
        m_iLabelFrequency = nLabelFrequency;
    }
    @Override public void setLabelFrequency( int labelFrequency ) throws LocalizedException {
        setLabelFrequency( labelFrequency, false );
    }
    @Override public void setLabelFrequency( int labelFrequency, boolean bAutoAdjust ) throws LocalizedException {
        // A frequency is validated only when it is set explicitly. In automatic mode the stored
        // frequency is kept and only the flag changes.
        if( !bAutoAdjust && !CopyUtil.checkCategoryScaleValue( labelFrequency ) )
            throwF1BadArgument();
        if( ( m_iLabelFrequency != labelFrequency ) || ( bAutoAdjust != m_bAutoLabelFrequency ) ) {
            m_bAutoLabelFrequency = bAutoAdjust;
            if( !bAutoAdjust ) {
                m_iLabelFrequency = labelFrequency;
            }
            this.setLayoutDirty( false );
        }
    }
    @Override public void setTickFrequency( int tickFrequency ) throws LocalizedException {
        if( !CopyUtil.checkCategoryScaleValue( tickFrequency ) ) {
            throwF1BadArgument();
        }
        if( m_iTickFrequency != tickFrequency ) {
            m_iTickFrequency = tickFrequency;
            this.setLayoutDirty( false );
        }
    }
    public void updateValues(){
    }

    public void validate(){
    }
    @Override public FormattedNumberBuffer valueToBufferForLayout( int value, int categoryIndex, FormattedNumberBuffer buffer ) {
        return valueToBufferWithFormat( value, getLabelIndexFromLayoutIndex( categoryIndex ), buffer );
    }
    /**
     * Effective label frequency. It is forced to 1 for polar or multi-level axes, so every
     * category gets a label there.
     */
    int checkCategoryScaleValue() {
        return ( !usesPolarAxes() && !isMultipleLevels() ) ? m_iLabelFrequency : 1;
    }
    /**
     * Effective tick frequency, with the same polar and multi-level override as the label
     * frequency.
     */
    int getAxisScaleValues() {
        return ( usesPolarAxes() || isMultipleLevels() ) ? 1 : m_iTickFrequency;
    }
    @Override void initDefaults() {
        super.initDefaults();
        m_iTickFrequency = 1;
        m_iLabelFrequency = 1;
        m_bAutoLabelFrequency = true;
    }
    public void init( CategoryAxis scale ) {
        super.init( scale );
        m_iLabelFrequency = scale.m_iLabelFrequency;
        m_iTickFrequency = scale.m_iTickFrequency;
        m_bAutoLabelFrequency = scale.m_bAutoLabelFrequency;
    }
    @Override void updateData(){
        getOwner().getAxisScaleValues( getAxisType(), getAxisIndex(), getLabelLevelsArray() );
    }
}
