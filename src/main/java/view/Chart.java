/*
 * Keeps the print page setup of a sheet or chart as public fields with getter and setter pairs.
 * init fills the defaults, using the context's metric flag to pick the paper, and copy takes every
 * field from another Chart before handing over to ChartData's copy. Each setter writes its field
 * and then calls the modified() hook; the printer-related setters also clear m_bNew. Paper is
 * either a code into a static table, converted from tenths of a millimetre to twips on demand, or
 * code 0 with a custom width and height stored in twips.
 */
package view;

import app.binary.CalcContext;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;

/**
 * Page setup shared by sheets and charts: margins and header/footer margins in inches, the paper
 * (a Windows paper size code, or a custom size in twips with code 0), scale or fit to pages, page
 * numbering, copies and printer flags. The setters call modified(), which subclasses use to mark
 * their document as changed.
 */
public class Chart extends ChartData
{
    /**
     * Paper codes start at 1; code c reads its width from PAPER_SIZES[2c-2] and its height from
     * PAPER_SIZES[2c-1], so codes 1 and 2 use indices 0-1 and 2-3.
     */
    public static final short kPaperLetter = 1;
    public static final short kPaperLetterSmall = 2;
    public static final short kPaperTabloid = 3;
    public static final short kPaperLedger = 4;
    public static final short kPaperLegal = 5;
    public static final short kPaperStatement = 6;
    public static final short kPaperExecutive = 7;
    public static final short kPaperA3 = 8;
    public static final short kPaperA4 = 9;
    public static final short kPaperA4Small = 10;
    public static final short kPaperA5 = 11;
    public static final short kPaperB4 = 12;
    public static final short kPaperB5 = 13;
    public static final short kPaperFolio = 14;
    public static final short kPaperQuarto = 15;
    public static final short kPaper10x14 = 16;
    public static final short kPaper11x17 = 17;
    public static final short kPaperNote = 18;
    public static final short kPaperEnv9 = 19;
    public static final short kPaperEnv10 = 20;
    public static final short kPaperEnv11 = 21;
    public static final short kPaperEnv12 = 22;
    public static final short kPaperEnv14 = 23;
    public static final short kPaperCSheet = 24;
    public static final short kPaperDSheet = 25;
    public static final short kPaperESheet = 26;
    public static final short kPaperEnvDL = 27;
    public static final short kPaperEnvC5 = 28;
    public static final short kPaperEnvC3 = 29;
    public static final short kPaperEnvC4 = 30;
    public static final short kPaperEnvC6 = 31;
    public static final short kPaperEnvC65 = 32;
    public static final short kPaperEnvB4 = 33;
    public static final short kPaperEnvB5 = 34;
    public static final short kPaperEnvB6 = 35;
    public static final short kPaperEnvItaly = 36;
    public static final short kPaperEnvMonarch = 37;
    public static final short kPaperEnvPersonal = 38;
    public static final short kPaperFanfoldUS = 39;
    public static final short kPaperFanfoldStdGerman = 40;
    public static final short kPaperFanfoldLglGerman = 41;

    /**
     * Width and height of each paper code (index code - 1), in tenths of a millimetre.
     */
    private static final int[] PAPER_SIZES = {
        2159, 2794, 2159, 2794, 2794, 4318, 4318, 2794, 2159, 3556, 1397, 2159, 1842, 2667,
        2970, 4200, 2100, 2970, 2100, 2970, 1480, 2100, 2500, 3540, 1820, 2570, 2159, 3302,
        2150, 2750, 2540, 3556, 2794, 4318, 2159, 2794, 984, 2254, 1048, 2413, 1143, 2635,
        1207, 2794, 1270, 2921, 4318, 5588, 5588, 8636, 8636, 11176, 1100, 2200, 1620, 2290,
        3240, 4580, 2290, 3240, 1140, 1620, 1140, 2290, 2500, 3530, 1760, 2500, 1760, 1250,
        1100, 2300, 984, 1905, 921, 1651, 3778, 2794, 2159, 3048, 2159, 3302 };

    public double m_dLeftMargin;
    public double m_dRightMargin;
    public double m_dTopMargin;
    public double m_dBottomMargin;
    public double m_dHeaderMargin;
    public double m_dFooterMargin;
    public short m_sPaperSize;
    public short m_sScale;
    public short m_sRes;
    public short m_sVRes;
    public int m_iPageStart;
    public int m_iFitWidth;
    public int m_iFitHeight;
    public int m_iNumCopies;
    public boolean m_bLeftToRight;
    public boolean m_bLandscape;
    public boolean m_bNoColor;
    /**
     * True while no printer settings are stored (paper, scale, orientation, copies and page
     * numbering keep their defaults); the setters of those clear it.
     */
    public boolean m_bNew;
    /**
     * Only setAutoPageNumbering clears m_bNew; setting the start page leaves it untouched.
     */
    public boolean m_bAutoPageNumbering;
    public boolean m_bFitToPage;
    // A custom paper size in twips, used when m_sPaperSize is 0
    private int paperWidth;
    private int paperHeight;

    public Chart()
    {
    }

    /**
     * Sets the defaults: 0.75 inch side margins, 1 inch top and bottom, 0.5 inch header and
     * footer, A4 where the locale is metric and Letter elsewhere, 100%, one copy from page 1.
     */
    public void init(CalcContext context)
    {
        m_dLeftMargin = m_dRightMargin = 0.75;
        m_dTopMargin = m_dBottomMargin = 1.0;
        m_dHeaderMargin = m_dFooterMargin = 0.5;
        // context must be non-null because it is dereferenced here.
        m_sPaperSize = context.m_bMetric ? kPaperA4 : kPaperLetter;
        m_sScale = 100;
        // Both resolutions start at 600; no setter in this class changes them, so only init and
        // copy write them.
        m_sRes = m_sVRes = 600;
        m_iPageStart = 1;
        m_iFitWidth = m_iFitHeight = 1;
        m_iNumCopies = 1;
        m_bLeftToRight = false;
        m_bLandscape = false;
        m_bNoColor = false;
        m_bNew = true;
        m_bAutoPageNumbering = true;
        m_bFitToPage = false;
    }

    public void copy(CopySource src, CopyInfo info)
    {
        // src must be a Chart, or the cast throws ClassCastException before any field is copied.
        Chart other = (Chart) src;
        m_dLeftMargin = other.m_dLeftMargin;
        m_dRightMargin = other.m_dRightMargin;
        m_dTopMargin = other.m_dTopMargin;
        m_dBottomMargin = other.m_dBottomMargin;
        m_dHeaderMargin = other.m_dHeaderMargin;
        m_dFooterMargin = other.m_dFooterMargin;
        m_sPaperSize = other.m_sPaperSize;
        m_sScale = other.m_sScale;
        m_sRes = other.m_sRes;
        m_sVRes = other.m_sVRes;
        m_iPageStart = other.m_iPageStart;
        m_iFitWidth = other.m_iFitWidth;
        m_iFitHeight = other.m_iFitHeight;
        m_iNumCopies = other.m_iNumCopies;
        m_bLeftToRight = other.m_bLeftToRight;
        m_bLandscape = other.m_bLandscape;
        m_bNoColor = other.m_bNoColor;
        // m_bNew is copied as it stands rather than cleared, and copy calls no modified(), so a
        // copy does not count as a change.
        m_bNew = other.m_bNew;
        m_bAutoPageNumbering = other.m_bAutoPageNumbering;
        m_bFitToPage = other.m_bFitToPage;
        // The custom size is copied even when the source uses a table code, so a later switch to
        // code 0 shows the same dimensions in both objects.
        paperWidth = other.paperWidth;
        paperHeight = other.paperHeight;
        // ChartData's copy runs only after this class's fields are set.
        super.copy(src, info);
    }

    /**
     * Called by every setter.
     */
    public void modified()
    {
    }

    public double getLeftMargin()
    {
        return m_dLeftMargin;
    }

    public void setLeftMargin(double margin)
    {
        m_dLeftMargin = margin;
        modified();
    }

    public double getRightMargin()
    {
        return m_dRightMargin;
    }

    public void setRightMargin(double margin)
    {
        m_dRightMargin = margin;
        modified();
    }

    public double getTopMargin()
    {
        return m_dTopMargin;
    }

    public void setTopMargin(double margin)
    {
        m_dTopMargin = margin;
        modified();
    }

    public double getBottomMargin()
    {
        return m_dBottomMargin;
    }

    public void setBottomMargin(double margin)
    {
        m_dBottomMargin = margin;
        modified();
    }

    public double getHeaderMargin()
    {
        return m_dHeaderMargin;
    }

    public void setHeaderMargin(double margin)
    {
        m_dHeaderMargin = margin;
        modified();
    }

    public double getFooterMargin()
    {
        return m_dFooterMargin;
    }

    public void setFooterMargin(double margin)
    {
        m_dFooterMargin = margin;
        modified();
    }

    public short getPaperSize()
    {
        return m_sPaperSize;
    }

    public void setPaperSize(short paperSize)
    {
        m_sPaperSize = paperSize;
        m_bNew = false;
        modified();
    }

    /**
     * A size that matches a paper code selects that code; any other becomes a custom size.
     */
    public void setPaperSize(int width, int height)
    {
        // Scans the table pairs from code 1 upward and returns at the first pair whose rounded
        // twips equal both arguments exactly.
        for (short code = 1; code <= PAPER_SIZES.length / 2; code++) {
            // Width is compared with width and height with height, so a pair given in swapped
            // order only matches if some code happens to list it that way; otherwise it becomes a
            // custom size. A size one twip off any entry also becomes custom.
            if (twips(PAPER_SIZES[2 * code - 2]) == width && twips(PAPER_SIZES[2 * code - 1]) == height) {
                setPaperSize(code);
                return;
            }
        }
        // The custom dimensions are stored before the code is set to 0, so the getters read the
        // new values as soon as modified() runs.
        paperWidth = width;
        paperHeight = height;
        // Going through setPaperSize(short) clears m_bNew and calls modified() once, just as
        // choosing a table code does.
        setPaperSize((short) 0);
    }

    /**
     * Width of the paper in twips.
     */
    public int getPaperWidth()
    {
        // A table code is converted from the table on every call; any other code returns the
        // stored custom width, which is 0 until a custom size is set or copied.
        return isPaperCode() ? twips(PAPER_SIZES[2 * m_sPaperSize - 2]) : paperWidth;
    }

    /**
     * Height of the paper in twips.
     */
    public int getPaperHeight()
    {
        return isPaperCode() ? twips(PAPER_SIZES[2 * m_sPaperSize - 1]) : paperHeight;
    }

    private boolean isPaperCode()
    {
        // Code 0, negative codes and codes past the table's pair count all fall through to the
        // custom fields rather than indexing the table.
        return m_sPaperSize >= 1 && m_sPaperSize <= PAPER_SIZES.length / 2;
    }

    // tenths of a millimetre to twips, rounded
    private static int twips(int tenthsMm)
    {
        // Multiplies by 1440 twips per inch over 254 tenths of a millimetre per inch, then adds
        // 0.5 before truncating, so 254 gives 1440 and 1 gives 6 (5.67 rounded).
        return (int) (tenthsMm * 1440.0 / 254.0 + 0.5);
    }

    public int getScale()
    {
        return m_sScale;
    }

    public void setScale(int scale)
    {
        // The cast keeps only the low 16 bits, so 40000 is stored and returned as -25536. No range
        // check is made.
        m_sScale = (short) scale;
        m_bNew = false;
        modified();
    }

    public boolean isFitToPage()
    {
        return m_bFitToPage;
    }

    public void setFitToPage(boolean fitToPage)
    {
        // Switching fit-to-page leaves m_sScale and the fit counts as they are, so both sets of
        // values survive a toggle.
        m_bFitToPage = fitToPage;
        modified();
    }

    public int getFitWidth()
    {
        return m_iFitWidth;
    }

    public void setFitWidth(int fitWidth)
    {
        // Stored without a check; zero or negative counts are kept as given. Like the other fit
        // setters, this one leaves m_bNew unchanged.
        m_iFitWidth = fitWidth;
        modified();
    }

    public int getFitHeight()
    {
        return m_iFitHeight;
    }

    public void setFitHeight(int fitHeight)
    {
        m_iFitHeight = fitHeight;
        modified();
    }

    public int getStartPageNumber()
    {
        return m_iPageStart;
    }

    public void setStartPageNumber(int pageStart)
    {
        // Stored as given with no range check. Unlike setAutoPageNumbering, this setter does not
        // clear m_bNew.
        m_iPageStart = pageStart;
        modified();
    }

    public boolean isAutoPageNumbering()
    {
        return m_bAutoPageNumbering;
    }

    public void setAutoPageNumbering(boolean auto)
    {
        m_bAutoPageNumbering = auto;
        m_bNew = false;
        modified();
    }

    public int getNumCopies()
    {
        return m_iNumCopies;
    }

    public void setNumCopies(int copies)
    {
        // Stored as given, so zero or negative copy counts are not rejected.
        m_iNumCopies = copies;
        m_bNew = false;
        modified();
    }

    public boolean isLandscape()
    {
        return m_bLandscape;
    }

    public void setLandscape(boolean landscape)
    {
        // Only the flag changes; getPaperWidth and getPaperHeight keep returning the portrait
        // dimensions whatever this is set to.
        m_bLandscape = landscape;
        m_bNew = false;
        modified();
    }

    public boolean isLeftToRight()
    {
        return m_bLeftToRight;
    }

    public void setLeftToRight(boolean leftToRight)
    {
        m_bLeftToRight = leftToRight;
        m_bNew = false;
        modified();
    }

    public boolean isNoColor()
    {
        return m_bNoColor;
    }

    public void setNoColor(boolean noColor)
    {
        // Unlike the orientation and direction setters just above, this one leaves m_bNew set.
        m_bNoColor = noColor;
        modified();
    }
}
