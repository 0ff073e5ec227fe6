/*
 * Wraps a drawing shape and exposes its anchor data and picture content, taking the workbook lock
 * around each access. The constructor that takes a shape finds the worksheet from the drawing's
 * client, while the no-argument one leaves both fields null. getID, getNextObject and getType read
 * the ShapeAnchor held in the shape's m_cd. The three image setters load picture data from bytes,
 * a URL or a file.
 */
package sheet;

import app.binary.ChartData;
import app.binary.LocalizedException;
import app.drawing.ControlSource;
import app.drawing.DrawingTag;
import app.drawing.PictureShape;
import app.drawing.ShapeImpl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ShapeObject
    extends ChartData
    implements DrawingTag, ControlSource
{
    private ShapeImpl shapeImpl;
    private Worksheet model;

    public ShapeObject()
    {
    }

    public ShapeObject(ShapeImpl shapeImpl)
    {
        this.shapeImpl = shapeImpl;
        this.model = Worksheet.fromDrawingClient(this.shapeImpl.m_dg.getClient());
    }

    public ShapeImpl getShapeImpl()
    {
        return shapeImpl;
    }

    public int getID()
    {
        lockBook();

        int id = getCellData().shapeId;

        unlockBook();

        return id;
    }

    public ShapeObject getNextObject()
    {
        lockBook();

        ShapeAnchor a = getCellData();

        // Asks the worksheet for the object that follows this shape's id.
        ShapeObject so = model.nextGRObject(a.shapeId);

        unlockBook();

        return so;
    }

    /**
     * The kind in the codes addObject takes: the anchor's object type less one (a line is object
     * type 1 and code 0, a chart 5 and 4, a picture 8 and 7).
     */
    public short getType()
    {
        lockBook();

        int t = getCellData().objectType - 1;

        unlockBook();

        return (short)t;
    }

    public static boolean isValidObjectType(short s)
    {
        boolean bIsValidType = false;

        // Accepts the codes 0 through 13 inclusive; for example 14 and -1 return false.
        switch (s)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                bIsValidType = true;
                break;
            }
        }

        return bIsValidType;
    }

    public void setImage(byte[] b)
        throws LocalizedException
    {
        // This check guards the PictureShape cast below, and it throws before the lock is taken.
        if (shapeImpl.m_eType != 3)
        {
            throw new LocalizedException((short) 37);
        }

        lockBook();

        ((PictureShape)shapeImpl).initFromOldObj(b);

        unlockBook();
    }

    public void setImageURL(String s)
        throws LocalizedException
    {
        if (shapeImpl.m_eType != 3)
        {
            throw new LocalizedException((short) 37);
        }

        lockBook();

        try
        {
            // A malformed address raises MalformedURLException, which is an IOException, so it
            // takes the same fallback as a failed read.
            URL url = new URL(s);
            InputStream is = url.openStream();

            try
            {
                ((PictureShape)shapeImpl).initFromOldObj(is);
            }
            finally
            {
                // The stream is closed even if initialising the picture throws.
                closeQuietly(is);
            }

            unlockBook();
        }
        catch (IOException ie)
        {
            ((PictureShape)shapeImpl).initFromOldObj((byte[])null);
            // After a failure the picture is initialised from null bytes, and the lock is still
            // released.
            unlockBook();
        }
    }

    public void setImageFileName(String s)
        throws LocalizedException
    {
        if (shapeImpl.m_eType != 3)
        {
            throw new LocalizedException((short) 37);
        }

        lockBook();

        try
        {
            // Only a missing file is caught, and it falls back to a picture initialised from null
            // bytes.
            FileInputStream fis = new FileInputStream(s);

            try
            {
                ((PictureShape)shapeImpl).initFromOldObj(fis);
            }
            finally
            {
                closeQuietly(fis);
            }

            unlockBook();
        }
        catch (FileNotFoundException fe)
        {
            ((PictureShape)shapeImpl).initFromOldObj((byte[])null);
            unlockBook();
        }
    }

    /**
     * Errors on close are ignored, so they never replace the result of the load.
     */
    private static void closeQuietly(InputStream is)
    {
        try
        {
            is.close();
        }
        catch (IOException ie)
        {
        }
    }

    /**
     * Each call must be paired with unlockBook on the same workbook.
     */
    private void lockBook()
    {
        Workbook book = model.m_book;

        book.getLock();
    }

    private void unlockBook()
    {
        Workbook book = model.m_book;

        book.releaseLock();
    }

    /**
     * The shape's m_cd must be a ShapeAnchor, or the cast fails.
     */
    private ShapeAnchor getCellData()
    {
        return (ShapeAnchor)shapeImpl.m_cd;
    }
}
