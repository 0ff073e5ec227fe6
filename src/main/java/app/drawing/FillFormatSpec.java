/*
 * Declares the accessors a fill exposes: colours, opacity, solid, pattern, gradient, picture and
 * texture settings, plus copying and pushing colours into a PropertyBag. Its constants are
 * identity tokens built on EnumConstant. Pattern and texture tokens carry a short code, while the
 * fill type, gradient colour and gradient style tokens take none. m_patterns fixes an ordering of
 * pattern constants, mixing those declared here with ones from FillPatterns, so each listed
 * pattern has a fixed array index. Implementations supply the state behind every getter and
 * setter.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.EnumConstant;
import app.paint.FillPatterns;

/**
 *  A list of standard instances for FillSpec objects applied to fills.
 *
 */
public interface FillFormatSpec extends FillPatterns {
    //  Specifications.
    static final EProperty  eOpacity =
                                new EProperty();

    /**
     * Pattern codes declared in this interface run from 19 to 49, with each value used once. The
     * constants are ordered by name rather than by code, so check the numbers, not the positions,
     * when adding one. As interface fields they are implicitly public static final and shared by
     * every implementer.
     */
    static final EPattern   ePattern5Percent =
                                new EPattern( (short) 19 );
    /**
     * The six percentage patterns declared here take consecutive codes 19 to 24 in rising
     * percentage order. The 10, 20, 25, 30, 50 and 70 percent patterns used by m_patterns come
     * from FillPatterns.
     */
    static final EPattern   ePattern40Percent =
                                new EPattern( (short) 20 );
    static final EPattern   ePattern60Percent =
                                new EPattern( (short) 21 );
    static final EPattern   ePattern75Percent =
                                new EPattern( (short) 22 );
    static final EPattern   ePattern80Percent =
                                new EPattern( (short) 23 );
    static final EPattern   ePattern90Percent =
                                new EPattern( (short) 24 );
    /**
     * The dashed patterns take 32, 33, 36 and 37 (vertical, horizontal, downward, upward), with
     * the wide diagonals filling 34 and 35 between them.
     */
    static final EPattern   ePatternDashedDownwardDiagonal =
                                new EPattern( (short) 36 );
    static final EPattern   ePatternDashedHorizontal =
                                new EPattern( (short) 33 );
    static final EPattern   ePatternDashedUpwardDiagonal =
                                new EPattern( (short) 37 );
    static final EPattern   ePatternDashedVertical =
                                new EPattern( (short) 32 );
    static final EPattern   ePatternDiagonalBrick =
                                new EPattern( (short) 29 );
    /**
     * Codes 41 to 48 go to the two confettis, zig-zag, divot, wave, shingle, weave and plaid, in
     * that code order; sphere takes 49.
     */
    static final EPattern   ePatternDivot =
                                new EPattern( (short) 44 );
    static final EPattern   ePatternDottedDiamond =
                                new EPattern( (short) 40 );
    static final EPattern   ePatternDottedGrid =
                                new EPattern( (short) 27 );
    static final EPattern   ePatternHorizontalBrick =
                                new EPattern( (short) 28 );
    static final EPattern   ePatternLargeCheckerBoard =
                                new EPattern( (short) 25 );
    static final EPattern   ePatternLargeConfetti =
                                new EPattern( (short) 41 );
    static final EPattern   ePatternLargeGrid =
                                new EPattern( (short) 26 );
    static final EPattern   ePatternNarrowHorizontal =
                                new EPattern( (short) 31 );
    static final EPattern   ePatternNarrowVertical =
                                new EPattern( (short) 30 );
    static final EPattern   ePatternOutlinedDiamond =
                                new EPattern( (short) 39 );
    static final EPattern   ePatternPlaid =
                                new EPattern( (short) 48 );
    static final EPattern   ePatternShingle =
                                new EPattern( (short) 46 );
    static final EPattern   ePatternSmallConfetti =
                                new EPattern( (short) 42 );
    static final EPattern   ePatternSolidDiamond =
                                new EPattern( (short) 38 );
    static final EPattern   ePatternSphere =
                                new EPattern( (short) 49 );
    static final EPattern   ePatternWave =
                                new EPattern( (short) 45 );
    static final EPattern   ePatternWeave =
                                new EPattern( (short) 47 );
    static final EPattern   ePatternWideDownwardDiagonal =
                                new EPattern( (short) 34 );
    static final EPattern   ePatternWideUpwardDiagonal =
                                new EPattern( (short) 35 );
    static final EPattern   ePatternZigZag =
                                new EPattern( (short) 43 );

    /**
     * These tokens, and the gradient colour and gradient style tokens below, get no code from
     * their constructors, so instances are told apart only by reference.
     */
    static final EType          eFillGradient =
                                    new EType();
    static final EType          eFillPicture =
                                    new EType();
    static final EType          eFillTextured =
                                    new EType();
    static final EGradientColor      eGradientOneColor =
                                    new EGradientColor();
    static final EGradientColor      eGradientTwoColors =
                                    new EGradientColor();
    /**
     * setTwoColorGradient takes one of these seven EGradient tokens plus a short variant;
     * getGradientStyle and getGradientVariant return the same two types.
     */
    static final EGradient      eGradientDiagonalDown =
                                    new EGradient();
    static final EGradient      eGradientDiagonalUp =
                                    new EGradient();
    static final EGradient      eGradientFromCenter =
                                    new EGradient();
    static final EGradient      eGradientFromCorner =
                                    new EGradient();
    static final EGradient      eGradientFromTile =
                                    new EGradient();
    static final EGradient      eGradientHorizontal =
                                    new EGradient();
    static final EGradient      eGradientVertical =
                                    new EGradient();
    /**
     * Texture codes cover 65 through 88, each used once across these 24 constants, listed out of
     * code order; Newsprint holds the lowest code and MediumWood the highest.
     */
    static final ETexture       eTextureBouquet =
                                    new ETexture( (short) 76 );
    static final ETexture       eTextureCanvas =
                                    new ETexture( (short) 78 );
    static final ETexture       eTextureDenim =
                                    new ETexture( (short) 79 );
    static final ETexture       eTextureGranite =
                                    new ETexture( (short) 72 );
    static final ETexture       eTextureMediumWood =
                                    new ETexture( (short) 88 );
    static final ETexture       eTextureOak =
                                    new ETexture( (short) 87 );
    static final ETexture       eTexturePapyrus =
                                    new ETexture( (short) 77 );
    static final ETexture       eTexturePinkTissuePaper =
                                    new ETexture( (short) 74 );
    static final ETexture       eTextureRecycledPaper =
                                    new ETexture( (short) 66 );
    static final ETexture       eTextureStationery =
                                    new ETexture( (short) 68 );
    static final ETexture       eTextureWaterDroplets =
                                    new ETexture( (short) 81 );
    static final ETexture       eTextureWovenMat =
                                    new ETexture( (short) 80 );
    static final ETexture       eTextureBlueTissuePaper =
                                    new ETexture( (short) 73 );
    static final ETexture       eTextureBrownMarble =
                                    new ETexture( (short) 71 );
    static final ETexture       eTextureCork =
                                    new ETexture( (short) 85 );
    static final ETexture       eTextureFishFossil =
                                    new ETexture( (short) 83 );
    static final ETexture       eTextureGreenMarble =
                                    new ETexture( (short) 69 );
    static final ETexture       eTextureNewsprint =
                                    new ETexture( (short) 65 );
    static final ETexture       eTexturePaperBag =
                                    new ETexture( (short) 82 );
    static final ETexture       eTextureParchment =
                                    new ETexture( (short) 67 );
    static final ETexture       eTexturePurpleMesh =
                                    new ETexture( (short) 75 );
    static final ETexture       eTextureSand =
                                    new ETexture( (short) 84 );
    static final ETexture       eTextureWalnut =
                                    new ETexture( (short) 86 );
    static final ETexture       eTextureWhiteMarble =
                                    new ETexture( (short) 70 );

    /**
     * Colours travel as int values, named rgb on the setters. No packing or range is fixed at this
     * level, and the same holds for the double opacity.
     */
    int             getBackColor();
    int             getForeColor();
    EGradientColor  getGradientColorType();
    double          getGradientDegree();
    EGradient       getGradientStyle();
    short           getGradientVariant();
    double          getOpacity();
    String          getPatternName();
    String          getPictureName();
    /**
     * Preset textures go in as ETexture tokens through setPresetTexture, and user textures as a
     * file name through setUserTexture.
     */
    ETexture        getPresetTexture();
    String          getTextureName();
    boolean         isTextureTypeUser();
    boolean         isAuto();
    /**
     * isCustomColorAllowed has no matching setter in this interface, so its value rests on the
     * implementation.
     */
    boolean         isCustomColorAllowed();
    boolean         isSolid();
    void            setAuto( boolean auto );
    void            setBackColor( int rgb );
    void            setForeColor( int rgb );
    void            setOpacity( double opacity );
    void            setPresetTexture( ETexture texture );
    void            setSolid();
    void            setTwoColorGradient( EGradient style, short variant );
    void            setUserTexture( String fileName );

    /**
     * clone and copy both take a CopyInfo; clone returns a new CopySource, while copy is given the
     * source to copy from.
     */
    CopySource      clone( CopyInfo info );
    void            copy( CopySource source, CopyInfo info );
    void            updateMSOColors( PropertyBag properties );

    static final class ETexture extends EnumConstant {
        /**
         * Passes the short code to EnumConstant. The constructor is public, so textures beyond the
         * listed constants can be made with new ETexture(code).
         */
        public ETexture( short text ) { super( text ); }
    }
    /**
     * Declaring no constructor, EGradient and EGradientColor rely on EnumConstant's no-argument
     * constructor and pass no code.
     */
    static final class EGradient extends EnumConstant {}
    static final class EGradientColor extends EnumConstant {}

    /**
     * Fixed ordering of 48 patterns, including constants from FillPatterns such as
     * ePattern50Percent and ePatternTrellis; every pattern declared above appears once. Entries
     * come in six runs of eight, each opening with two percentage patterns (5 and 50, 10 and 60,
     * up to 40 and 90). The array index, not the pattern code, decides a pattern's position, so
     * reordering changes which pattern a given index yields.
     */
    static final EPattern            m_patterns[] = new EPattern[] {
        ePattern5Percent,
        ePattern50Percent,
        ePatternLightDownwardDiagonal,
        ePatternLightVertical,
        ePatternDashedDownwardDiagonal,
        ePatternZigZag,
        ePatternDivot,
        ePatternSmallGrid,
        ePattern10Percent,
        ePattern60Percent,
        ePatternLightUpwardDiagonal,
        ePatternLightHorizontal,
        ePatternDashedUpwardDiagonal,
        ePatternWave,
        ePatternDottedGrid,
        ePatternLargeGrid,
        ePattern20Percent,
        ePattern70Percent,
        ePatternDarkDownwardDiagonal,
        ePatternNarrowVertical,
        ePatternDashedHorizontal,
        ePatternDiagonalBrick,
        ePatternDottedDiamond,
        ePatternSmallCheckerBoard,
        ePattern25Percent,
        ePattern75Percent,
        ePatternDarkUpwardDiagonal,
        ePatternNarrowHorizontal,
        ePatternDashedVertical,
        ePatternHorizontalBrick,
        ePatternShingle,
        ePatternLargeCheckerBoard,
        ePattern30Percent,
        ePattern80Percent,
        ePatternWideDownwardDiagonal,
        ePatternDarkVertical,
        ePatternSmallConfetti,
        ePatternWeave,
        ePatternTrellis,
        ePatternOutlinedDiamond,
        ePattern40Percent,
        ePattern90Percent,
        ePatternWideUpwardDiagonal,
        ePatternDarkHorizontal,
        ePatternLargeConfetti,
        ePatternPlaid,
        ePatternSphere,
        ePatternSolidDiamond
    };
}
