/*
 * Represents a drawing shape whose kind is the short code in m_eShape. The constructors store that
 * code through setShape, which also creates a text body for codes 3 and 4. The code then drives
 * the default name, the default properties and whether text is allowed. The copy path is
 * sharedNewInstance, which builds a shell through the copy constructor, and then sharedCopy, which
 * fills in row, col and author.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.FileRecoverable;
import app.paint.Palette;
import drawing.resources.DrawingResources;

public class AutoShape extends ShapeImpl
{
	private short row, col;
	private String author;

	/**
	 * Copies only what the superclass copies; row, col and author stay at their defaults until
	 * sharedCopy runs.
	 */
	protected AutoShape (AutoShape orig, CopyInfo info)
	{
		super (orig, info);
	}

	protected CopyableContainer sharedNewInstance (CopyInfo info)
	{
		return new AutoShape (this, info);
	}

	/**
	 * The cast means obj must be an AutoShape, or this throws ClassCastException.
	 */
	protected void sharedCopy (CopySource obj, CopyInfo info)
	{
		super.sharedCopy (obj, info);
		AutoShape orig = (AutoShape) obj;
		row = orig.row;
		col = orig.col;
		author = orig.author;
	}

	/**
	 * Codes 0 to 3 each get their own resource id; any other code, 4 included, keeps the fallback
	 * id. The shape index is passed as the string argument to format.
	 */
	protected String getDefaultName ()
	{
		int resID = 1073741872;
		switch (m_eShape) {
			case 0:
				resID = 1073741873;
				break;
			case 1:
				resID = 1073741874;
				break;
			case 2:
				resID = 1073741875;
				break;
			case 3:
				resID = 1073741876;
				break;
			default:
				break;
		}
		DrawingResources resources = DrawingResources.getResources (getGroup ());
		return resources.formatString (resID, Integer.toString (getShapeIndex ()));
	}

	/**
	 * Palette entry 0 gives the outline color and entry 1 the fill color. Code 2 writes no fill
	 * color at all, code 4 writes both colors plus two packed values, and every other code writes
	 * a flag plus both colors.
	 */
	public void initProperties ()
	{
		int outlineColor, fillColor;
		Palette palette =
			m_dg.m_dgg.m_client.getPalette ();

		switch (m_eShape) {
			case 2:
				outlineColor = ShapeUtils.getMsoColor (palette, 0);
				putBool ((short) 188, true);
				putInt ((short) 324, 4);
				putBool ((short) 383, false);
				putBool ((short) 443, false);
				putInt ((short) 448, outlineColor);
				putBool ((short) 507, true);
				break;
			case 4:
				fillColor = ShapeUtils.getMsoColor (palette, 1);
				outlineColor = ShapeUtils.getMsoColor (palette, 0);
				putInt ((short) 385, fillColor);
				putInt ((short) 448, outlineColor);
				putInt ((short) 447, 0x100010);
				putInt ((short) 959, 0x20002);
				break;
			default:
				fillColor = ShapeUtils.getMsoColor (palette, 1);
				outlineColor = ShapeUtils.getMsoColor (palette, 0);
				putBool ((short) 188, true);
				putInt ((short) 385, fillColor);
				putInt ((short) 448, outlineColor);
				break;
		}
	}

	/**
	 * Of the codes 0 to 4, only 2 is excluded; any code outside that range also returns false.
	 */
	public boolean isAllowText ()
	{
		return m_eShape == 0 ||
			m_eShape == 1 ||
			m_eShape == 3 ||
			m_eShape == 4;
	}

	public AutoShape (ShapeSheet shapeSheet,
		ClientAnchor clientAnchor, short shape)
	{
		super (shapeSheet, clientAnchor, (short) 1);
		setShape (shape);
	}

	public AutoShape (ShapeSheet shapeSheet,
		int isidSpawnNew, GroupShapeImpl groupShape, short creationOptions,
		FileRecoverable file) throws Exception
	{
		super (shapeSheet, isidSpawnNew, groupShape,
			(short) 1, file);
		setShape (creationOptions);
	}

	/**
	 * Both public constructors call this after super, so the code is set before any other method
	 * reads it.
	 */
	private void setShape (short shape)
	{
		this.m_eShape = shape;
		// text boxes and comments carry a text body
		if (shape == 3 ||
			shape == 4)
			ensureTextbox ();
	}

	public void setRow (short row)
	{
		this.row = row;
	}

	public short getRow ()
	{
		return row;
	}

	public void setCol (short col)
	{
		this.col = col;
	}

	public short getCol ()
	{
		return col;
	}

	public void setAuthor (String author)
	{
		this.author = author;
	}

	public String getAuthor ()
	{
		return author;
	}

}
