/*
 * Holds a line's format: a type of auto, none or custom, plus style, weight, colour and shadow,
 * and separately the automatic colour index and weight. The style, weight and colour setters
 * switch the type to custom and mark their property defined. setAuto and setAutoColor restore the
 * automatic values with a solid style. readFrom fills every property from a LineFormat3 and marks
 * all defined; applyTo writes back only defined properties, and style, colour and weight only for
 * custom lines. Static helpers turn numeric style codes and line widths into style and weight
 * values.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.paint.Palette;
import app.paint.StyleBase;

public class LineFormat2 extends StyleBase implements LineFormat
{
    private EStyle style;
    private EType type;
    private EWeight weight;

    /**
     * Holds either a palette index or an RGB value with alpha forced to 0xFF; isColorIndex tells
     * them apart through Palette.isPaletteColor.
     */
    private int color;
    private boolean shadow;

    private int autoColorIndex;
    /**
     * autoColorIndex and autoWeight are the values resetToSolid restores.
     */
    private EWeight autoWeight;

    public LineFormat2( ChartContext painter ) {
        super( painter );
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
        // Both the weight and the automatic weight start as hairline.
        autoWeight = weight = eHairline;
        style = eLineSolid;
        type = eAuto;
        autoColorIndex = 0;
        color = 0;
        shadow = false;
    }

    public int getAutoColorIndex() {
        return autoColorIndex;
    }

    @Override
    public int getColor() {
        // Returns the stored value passed through getRGB rather than the raw palette index or RGB.
        return getRGB( color );
    }

    public int getColorIndex() {
        return getPalette().asPaletteIndex( color );
    }

    @Override
    public EStyle getStyle() {
        return style;
    }

    @Override
    public EType getType() {
        return type;
    }

    @Override
    public EWeight getWeight() {
        return weight;
    }

    @Override
    public boolean isAuto() {
        return type == eAuto;
    }

    @Override
    public boolean isNone() {
        return type == eNone;
    }

    public boolean isColorIndex() {
        return Palette.isPaletteColor( color );
    }

    @Override
    public boolean isShadow() {
        return shadow;
    }

    @Override
    public void setAuto() {
        setType( eAuto );
        // Marks only the type defined; the colour, weight and style restored by resetToSolid are
        // not marked.
        resetToSolid();
    }

    @Override
    public void setColor( int color ) {
        // Shift binds tighter than OR, so 0x112233 is stored as 0xFF112233.
        this.color = color | 0xFF << 24;
        setCustom();
        setDefineProp( eColor, true );
    }

    @Override
    public void setColorIndex( int index ) {
        this.color = index;
        setCustom();
        setDefineProp( eColor, true );
    }

    @Override
    public void setCustom() {
        setType( eCustom );
    }

    @Override
    public void setNone() {
        setType( eNone );
    }

    @Override
    public void setShadow( boolean shadow ) {
        this.shadow = shadow;
        setDefineProp( eShadow, true );
    }

    @Override
    public void setStyle( EStyle style ) {
        this.style = style;
        setCustom();
        setDefineProp( eStyle, true );
    }

    @Override
    public void setWeight( EWeight weight ) {
        this.weight = weight;
        setCustom();
        setDefineProp( eWeight, true );
    }

    @Override
    public void setType( EType type ) {
        this.type = type;
        setDefineProp( eType, true );
    }

    @Override
    public void validateProperty( PropertyHolder.EProperty property ) throws ErrorDefinitions {
        if( !(property instanceof LineFormat.EProperty ) ) {
            throw new ErrorDefinitions();
        }
    }

    int getWeightValue() {
        return weight.getValue();
    }

    void setWeightFromIndex( int line ) {
        setWeight( getEWeight( line ) );
    }

    // 255 stands for "no line"
    short getStyleCode() {
        // 255 stands for a line of type none, whatever style is stored.
        return isNone() ? 255 : style.getValue();
    }

    void setStyleCode( short style ) {
        // Any code other than 255 goes through getEStyle and setStyle, which also make the line
        // custom.
        if( style == 255 )
            setNone();
        else
            setStyle( getEStyle( style ) );
    }

    void setAutoColor( int colorIndex, int line ) {
        autoColorIndex = colorIndex;
        autoWeight = getEWeight( line );
        // Custom lines keep their own colour, weight and style; only auto and none lines take the
        // new automatic values.
        if( isAuto() || isNone() ) {
            resetToSolid();
        }
    }

    void resetToSolid() {
        color = autoColorIndex;
        weight = autoWeight;
        style = eLineSolid;
    }

    public static EStyle getEStyle( short code ) {
        // Example: codes 2 and 3 give dot and 4 and 6 give dash; any code not listed, such as 0 or
        // 10, gives solid.
        switch( code )
        {
        case 2:
        case 3:
            return eLineDot;
        case 4:
        case 6:
            return eLineDash;
        case 5:
        case 7:
            return eLineDashDot;
        case 8:
        case 9:
            return eLineDashDotDot;
        }
        return eLineSolid;
    }

    public static EWeight getEWeight( int line ) {
        // Example: 20 gives narrow, 44 medium, 45 or more wide, and anything under 15, negatives
        // included, hairline.
        if( line < 15 )
            return eHairline;
        if( line < 30 )
            return eNarrow;
        if( line < 45 )
            return eMedium;
        return eWide;
    }

    void applyTo( LineFormat3 line ) {
        if( isUsed() ) {
            // apply line type
            if( isDefineProp( eType ) ) {
                if( isAuto() )
                    line.setAuto();
                else if( isNone() )
                    line.setNone();
                else {
                    // A custom line is first taken out of auto mode before its defined style,
                    // colour and weight are applied.
                    line.setAuto( false );
                    // apply line style
                    if( isDefineProp( eStyle ) )
                        line.setStyle( style.getValue() );
                    // apply line color
                    if( isDefineProp( eColor ) )
                       line.setColor( getPalette().asPaletteIndex( color, 0 ) );
                    // apply line weight
                    if( isDefineProp( eWeight ) )
                       line.setWeight( weight.getValue() );
                }
            }
            // apply shadow
            if( isDefineProp( eShadow ) ) {
                line.setShadow( shadow );
            }
        }
    }

    void readFrom( LineFormat3 line ) {
        // All five properties are marked defined before the type is known, so applyTo will write
        // each of them back.
        setDefineProp( eType, true );
        setDefineProp( eStyle, true );
        setDefineProp( eColor, true );
        setDefineProp( eWeight, true );
        setDefineProp( eShadow, true );
        if( line.isAuto() )
            type = eAuto;
        else if( line.isNone() )
            type = eNone;
        else {
            type = eCustom;
            // For auto and none lines, colour, weight and style keep their earlier values.
            color = line.getColor();
            // translate line weight and style values
            weight = getEWeight( line.getWeight() );
            style = getEStyle( (short)line.getStyle() );
        }
        shadow = line.isShadow();
    }
}
