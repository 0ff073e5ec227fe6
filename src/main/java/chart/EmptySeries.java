package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;

public class EmptySeries extends Axis3
{
    EmptySeries( PlotGroupContainer plotGroupContainer ) {
        super( plotGroupContainer );
    }

    protected EmptySeries( EmptySeries that, CopyInfo ci ) {
        super( that, ci );
    }

    @Override
    public CopyableContainer sharedNewInstance( CopyInfo ci ) {
        return new EmptySeries( this, ci );
    }

    @Override
    public void sharedCopy( CopySource src, CopyInfo ci ) {
        super.sharedCopy( src, ci );
    }

    @Override
    public void createDefaultScale() {
        // An existing scale is kept only when it is a series scale; otherwise a new CategoryAxis
        // replaces it.
        if( m_scale == null || !isSeriesScale() )
            m_scale = new CategoryAxis( this );
    }

    @Override
    public boolean getDefaultScaleReverseOrder() {
        return( false );
    }

    @Override
    public int getIndex() {
        return( 0 );
    }

    @Override
    public short getType() {
        return( 2 );
    }

    @Override
    public double getValueMax( boolean excludeHidden ) {
        // Both bounds are 0 whatever excludeHidden says, so the range is empty.
        return( 0.0 );
    }

    @Override
    public double getValueMin( boolean excludeHidden ) {
        return( 0.0 );
    }

    @Override
    public boolean isVertical() {
        return( false );
    }

    @Override
    public boolean isVisible() {
        return( false );
    }
}
