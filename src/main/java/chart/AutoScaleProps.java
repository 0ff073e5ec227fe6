/*
 * Adds an auto-scale flag to the inherited character format properties and keeps it in step with
 * fonts. add folds several fonts into one state: the first font sets the flag, and each later font
 * keeps it marked defined only while its font basis agrees. get pushes the flag onto a font only
 * while it is defined, and set takes it from a single font. Validation lets errors about
 * FontFormat properties pass quietly.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.paint.FontFormat;
import app.paint.CharacterFormat;
import app.paint.DocumentContext;
import app.paint.Font;

public class AutoScaleProps extends CharacterFormat implements AutoScalable
{
    private boolean autoScale;

    public AutoScaleProps( DocumentContext dc ) {
        super( dc );
    }

    @Override
    public CopyableContainer newInstance( CopyInfo ci ) {
        // The format's copy for this CopyInfo is cast to ChartContext, so that copy must be a
        // ChartContext.
        return new AutoScaleProps( (ChartContext)CopyUtil.getDstCopy( format, ci ) );
    }
    
    @Override
    public boolean isAutoScale() { return( autoScale ); }
    
    @Override
    public void setAutoScale( boolean autoScale ) {
        this.autoScale = autoScale;
        // Marking the property defined is what lets get later apply the flag to a font.
        setDefineProp( eAutoScale, true );
    }
    
    @Override
    public String toString() { return( super.toString() ); }
    
    @Override
    public void validateProperty( PropertyHolder.EProperty prop ) throws ErrorDefinitions {
    	try {
    		super.validateProperty( prop );
    	}
    	catch( ErrorDefinitions e ) {
    		// Errors for FontFormat properties are swallowed, and every other property error is
    		// rethrown.
    		if( !(prop instanceof FontFormat.EProperty) )
    			throw e;
    	}
    }
    
    public void add( Font font ) {
        super.add( font );
        if( isUseProp( eAutoScale ) ) {
            // Example: the first font has a basis, so the flag is true and defined; a second font
            // without one clears the defined mark, and it stays cleared for every font after.
            setDefineProp( eAutoScale, isDefineProp( eAutoScale ) && autoScale == font.isFontBasis() );
        }
        else {
            setAutoScale( font.isFontBasis() );
        }
    }

    public void get( Font font ) {
        super.get( font );
        if( this.isUsed() ) {
            if( isDefineProp( eAutoScale ) ) {
                if( autoScale )
                    font.createFontBasis();
                else
                    font.clearFontBasis();
            }
            // Runs after super.get has applied the size, so the basis is initialised again when a
            // size is defined and the font uses a basis.
            if( isDefineProp( eSize ) && font.isFontBasis() )
                font.initFontBasis();
        }
    }
    
    public void set( Font font ) {
        super.set( font );
        setAutoScale( font.isFontBasis() );
    }

    public void copy( CopySource src, CopyInfo ci ) {
        super.copy( src, ci );
        // src is cast to AutoScaleProps, so it must be one.
        autoScale = ((AutoScaleProps)src).autoScale;
    }
}
