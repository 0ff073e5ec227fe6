/*
 * Holds one set of picture crop values (top, bottom, left, right), each with a define flag. put
 * loads the values from a shape and marks them all defined. add then keeps a flag only while each
 * further shape has the same value, so a flag means every shape seen so far agrees. get writes the
 * defined values back to a picture shape, clamps them, and moves its anchor rectangle to match.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.binary.PropertyState;
import app.paint.ObjectBounds;
import app.paint.LongRect;

public class CropProperties extends PropertyState
	implements PictureCrop, ControlSource
{
	/**
	 * These are in the scale that readCropValue returns; clampCrop converts them back to a
	 * fraction of the image before they are applied.
	 */
	private double cropBottom, cropLeft, cropRight, cropTop;

	public CropProperties (DrawingGroupHolder holder)
	{
		super (holder);
	}

	/**
	 * Copying is not supported; both copy entry points throw.
	 */
	public CopyableContainer newInstance (CopyInfo info)
	{
		throw new UnsupportedOperationException ();
	}

	public void copy (CopySource orig, CopyInfo info)
	{
		throw new UnsupportedOperationException ();
	}

	public double getCropBottom () {
		return (cropBottom);
	}

	public double getCropLeft () {
		return (cropLeft);
	}

	public double getCropRight () {
		return (cropRight);
	}

	public double getCropTop () {
		return (cropTop);
	}

	/**
	 * Each setter range-checks first, so an out-of-range value leaves both the field and its flag
	 * unchanged.
	 */
	public void setCropBottom (double crBottom) throws ErrorDefinitions {
		checkCropRange (crBottom);
		this.cropBottom = crBottom;
		setDefineProp (eCropBottom, true);
	}

	public void setCropLeft (double crLeft) throws ErrorDefinitions {
		checkCropRange (crLeft);
		this.cropLeft = crLeft;
		setDefineProp (eCropLeft, true);
	}

	public void setCropRight (double crRight) throws ErrorDefinitions {
		checkCropRange (crRight);
		this.cropRight = crRight;
		setDefineProp (eCropRight, true);
	}

	public void setCropTop (double crTop) throws ErrorDefinitions {
		checkCropRange (crTop);
		this.cropTop = crTop;
		setDefineProp (eCropTop, true);
	}

	/**
	 * Accepts only PictureCrop properties and rejects every other kind.
	 */
	public void validateProperty (PropertyHolder.EProperty prop)
		throws ErrorDefinitions
	{
		if (!(prop instanceof PictureCrop.EProperty))
			throw new ErrorDefinitions ();
	}

	/**
	 * Does nothing unless the shape's fill is overridden, and in that case treats it as a
	 * PictureShape. `or` is the uncropped rectangle, and each defined side moves its edge in by
	 * the crop fraction of that size. For example, top crop 0.1, nHeight 1000 and or.top 0 give
	 * rectCur.top 100. Top is clamped against the shape's current bottom before bottom is clamped
	 * against the just-set top, and left and right follow the same order.
	 */
	public void get (ShapeImpl si)
	{
		if (!si.isFillOverridden ())
			return;
		PictureShape ps = (PictureShape) si;
		LongRect rectCur = new LongRect ();
		ObjectBounds or = new ObjectBounds ();
		ObjectBounds rectOld = new ObjectBounds ();
		ClientAnchor ca = ps.getClientAnchor ();
		ps.m_dg.getClient ().getRectEMUs (ca, rectCur);
		rectOld.copy(rectCur);
		ps.calculateNoCropRect(rectOld, or);
		int nWidth = or.getWidth ();
		int nHeight = or.getHeight ();
		if (isDefineProp (eCropTop)) {
			double crop = cropTop;
			crop = clampCrop (ps, crop, ps.getCropBottom (), false);
			ps.setCropTop (crop);
			rectCur.top = or.top + (int) (crop * nHeight);
		}
		if (isDefineProp (eCropBottom)) {
			double crop = cropBottom;
			crop = clampCrop (ps, crop, ps.getCropTop (), false);
			ps.setCropBottom (crop);
			rectCur.bottom = or.bottom - (int) (crop * nHeight);
		}
		if (isDefineProp (eCropLeft)) {
			double crop = cropLeft;
			crop = clampCrop (ps, crop, ps.getCropRight (), true);
			ps.setCropLeft (crop);
			rectCur.left = or.left + (int) (crop * nWidth);
		}
		if (isDefineProp (eCropRight)) {
			double crop = cropRight;
			crop = clampCrop (ps, crop, ps.getCropLeft (), true);
			ps.setCropRight (crop);
			rectCur.right = or.right - (int) (crop * nWidth);
		}
		// A negative edge shifts the whole rectangle back to 0 and keeps its width or height.
		if (rectCur.left < 0) {
			rectCur.right -= rectCur.left;
			rectCur.left = 0;
		}
		if (rectCur.top < 0) {
			rectCur.bottom -= rectCur.top;
			rectCur.top = 0;
		}
		// The anchor is written first, and only then is the layout invalidated and the anchor
		// released.
		ps.m_dg.getClient ().setRectEMUs (ca, rectCur);
		ps.invalidateObjLayout ();
		ps.releaseClientAnchor ();
	}
	public void put (ShapeImpl si)
	{
		if (si.isFillOverridden ()) {
			setDefineProp (eCropBottom, true);
			setDefineProp (eCropLeft, true);
			setDefineProp (eCropRight, true);
			setDefineProp (eCropTop, true);
			cropBottom = readCropValue (si, (short) 257, false);
			cropLeft = readCropValue (si, (short) 258, true);
			cropRight = readCropValue (si, (short) 259, true);
			cropTop = readCropValue (si, (short) 256, false);
		}
	}
	/**
	 * The comparison is exact on doubles, so any tiny difference clears the flag.
	 */
	public void add (ShapeImpl si)
	{
		if (si.isFillOverridden ()) {
			if (isDefineProp (eCropBottom))
				setDefineProp (eCropBottom, cropBottom ==
					readCropValue (si, (short) 257, false));
			if (isDefineProp (eCropLeft))
				setDefineProp (eCropLeft, cropLeft ==
					readCropValue (si, (short) 258, true));
			if (isDefineProp (eCropRight))
				setDefineProp (eCropRight, cropRight ==
					readCropValue (si, (short) 259, true));
			if (isDefineProp (eCropTop))
				setDefineProp (eCropTop, cropTop ==
					readCropValue (si, (short) 256, false));
		}
	}

	/**
	 * Values outside -169093.0 to 169093.0, inclusive, are rejected.
	 */
	private void checkCropRange (double dCropValue) throws ErrorDefinitions
	{
		if (dCropValue < -169093.0 || dCropValue > 169093.0)
			throw new ErrorDefinitions ();
	}
	/**
	 * For a type 3 shape that has an image, the stored fraction is scaled by the image's EMU size
	 * over 12700. For example, 0.25 with emuWidth 127000 gives 2.5. Any other shape returns the
	 * raw value.
	 */
	private double readCropValue (ShapeImpl si, short prop, boolean fHorizontal) {
		double crop = si.getDouble (prop);
		if (si.getType () == 3) {
			PictureShape ps = (PictureShape) si;
			if (ps.hasImage ()) {
				Picture pi = ps.getImageObj ();
				crop = crop * (fHorizontal ? pi.emuWidth : pi.emuHeight) / 12700.0;
			}
		}
		return crop;
	}
	/**
	 * Turns crop back into a fraction, for example 2.5 * 12700 / 127000 = 0.25. It then caps the
	 * fraction so that it plus the opposite fraction leaves at least 45720 EMU. With emuImage
	 * 127000 and cropOpp 0.2 the cap is 81280 / 127000 - 0.2 = 0.44, so 0.25 is kept.
	 */
	private double clampCrop (PictureShape ps, double crop, double cropOpp, boolean fHorizontal) {
		int emuImage = 1;
		if (ps.hasImage ()) {
			Picture pi = ps.getImageObj ();
			emuImage = fHorizontal ? pi.emuWidth : pi.emuHeight;
		}
		int emuMin = 45720;
		crop = crop * 12700.0 / emuImage;
		cropOpp = (emuImage - emuMin) / (double) emuImage - cropOpp;
		return Math.min (crop, cropOpp);
	}
}
