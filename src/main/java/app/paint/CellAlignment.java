/*
 * Holds a cell's text alignment: horizontal and vertical alignment, an orientation with a custom
 * rotation angle, word wrap and reading order. It also keeps a per-property "defined" flag through
 * setDefineProp and isDefineProp. The enum setters store a value and mark it defined; the short
 * overloads first translate numeric codes through the getE* tables. The add methods merge several
 * inputs: when isUseProp is false the value is simply set, otherwise the property stays defined
 * only if it was defined and the new value matches. combine overlays another alignment's defined
 * properties, and get, set and add move values to and from a TextStyle.
 */
package app.paint;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.binary.PropertyHolder;

public class CellAlignment extends StyleBase implements TextAlignment
{
	/**
	 * Accepts -90 through 91 inclusive, so 91 (the top-to-bottom code in getEOrientation) passes
	 * alongside real angles; 45 passes, while -91 and 92 fail.
	 */
	protected boolean isValidRotation(short value)
	{
		return value >= -90 && value <= 91;
	}

	protected CellAlignment(CellAlignment other, CopyInfo version)
	{
		super(other, version);
	}

	public CellAlignment(DocumentContext context)
	{
		super(context);
	}

	@Override
	public void init()
	{
		// Defaults are left, top, no orientation and context reading order; no define flag is set
		// here, so these act only as fallback values.
		super.init();
		horizontal = eHorizontalLeft;
		vertical = eVerticalTop;
		orientation = eOrientationNone;
		readingOrder = eReadingOrderContext;
	}

	@Override
	public EHorizontal getHorizontalAlignment()
	{
		return horizontal;
	}

	@Override
	public EOrientation getOrientation()
	{
		return orientation;
	}

	@Override
	public EReadingOrder getReadingOrder()
	{
		return readingOrder;
	}

	@Override
	public short getRotation()
	{
		return rotation;
	}

	@Override
	public EVertical getVerticalAlignment()
	{
		return vertical;
	}

	@Override
	public boolean isWordWrap()
	{
		return wordWrap;
	}

	@Override
	public void setHorizontalAlignment(EHorizontal alignment)
	{
		horizontal = alignment;
		// Flagging the property as defined is what lets get(TextStyle) and combine carry it
		// onward.
		setDefineProp(eHorizontalAlignment, true);
	}

	@Override
	public void setOrientation(EOrientation o)
	{
		orientation = o;
		setDefineProp(eOrientation, true);
	}

	@Override
	public void setReadingOrder(EReadingOrder order)
	{
		readingOrder = order;
		setDefineProp(eReadingOrder, true);
	}

	@Override
	public void setRotation(short value) throws ErrorDefinitions
	{
		// The check runs before any field changes, so a rejected angle leaves both rotation and
		// orientation as they were.
		if (!isValidRotation(value))
		{
			throw new ErrorDefinitions();
		}

		rotation = value;
		// Rotation has no define flag of its own, so it is recorded as a custom orientation under
		// eOrientation.
		orientation = eOrientationCustom;
		setDefineProp(eOrientation, true);
	}

	@Override
	public void setVerticalAlignment(EVertical alignment)
	{
		vertical = alignment;
		setDefineProp(eVerticalAlignment, true);
	}

	@Override
	public void setWordWrap(boolean wrap)
	{
		wordWrap = wrap;
		setDefineProp(eWordWrap, true);
	}

	/**
	 * Merges one contribution into the accumulated alignment. For example, if horizontal is Left
	 * and defined and Center arrives, the flag is cleared while the field stays Left. Any
	 * throwable, such as an out-of-range rotation from setRotation, ends the merge at that step
	 * without being reported.
	 */
	public void add(EHorizontal horizontalAlignment, TextAlignment.EVertical verticalAlignment, short orientation, boolean wordWrap, TextAlignment.EReadingOrder readingOrder)
	{
		boolean b;

		try
		{
			if (isUseProp(eHorizontalAlignment))
			{
				b = isDefineProp(eHorizontalAlignment) && this.horizontal == horizontalAlignment;
				setDefineProp(eHorizontalAlignment, b);
			}
			else
			{
				setHorizontalAlignment(horizontalAlignment);
			}

			if (isUseProp(eVerticalAlignment))
			{
				b = isDefineProp(eVerticalAlignment) && this.vertical == verticalAlignment;
				setDefineProp(eVerticalAlignment, b);
			}
			else
			{
				setVerticalAlignment(verticalAlignment);
			}

			// The orientation short is either a named orientation code or an angle;
			// getEOrientation decides which, and anything unlisted counts as custom.
			TextAlignment.EOrientation ori = getEOrientation(orientation);

			if (isUseProp(CellAlignment.eOrientation))
			{
				b = this.orientation == ori;

				// The enum alone cannot tell two custom angles apart, so the stored rotation must
				// match as well: 30 and 45 both map to custom, but merging them clears the flag.
				if (b && ori == eOrientationCustom)
				{
					b = this.rotation == orientation;
				}

				b = isDefineProp(CellAlignment.eOrientation) && b;
				setDefineProp(CellAlignment.eOrientation, b);
			}
			else
			{
				setOrientationOrRotation(ori, orientation);
			}

			if (isUseProp(eWordWrap))
			{
				b = isDefineProp(eWordWrap) && this.wordWrap == wordWrap;
				setDefineProp(eWordWrap, b);
			}
			else
			{
				setWordWrap(wordWrap);
			}

			if (isUseProp(eReadingOrder))
			{
				b = isDefineProp(eReadingOrder) && this.readingOrder == readingOrder;
				setDefineProp(eReadingOrder, b);
			}
			else
			{
				setReadingOrder(readingOrder);
			}
		}
		catch (Throwable t)
		{
		}
	}

	public void add(short horizontalAlignment, short verticalAlignment, short orientation, boolean wordWrap, short readingOrder) throws ErrorDefinitions, LocalizedException
	{
		// Validates the angle here because the enum-based add swallows the exception from
		// setRotation. For example, 200 maps to custom, fails the -90..91 range and is rejected
		// before anything changes.
		if (getEOrientation(orientation) == eOrientationCustom && !isValidRotation(orientation))
		{
			throw new ErrorDefinitions();
		}

		add(getEHorizontal(horizontalAlignment), getEVertical(verticalAlignment), orientation, wordWrap, getEReadingOrder(readingOrder));
	}

	public void set(EHorizontal horizontalAlignment, EVertical verticalAlignment, short orientation, boolean wordWrap, EReadingOrder readingOrder) throws ErrorDefinitions
	{
		setHorizontalAlignment(horizontalAlignment);
		setVerticalAlignment(verticalAlignment);
		// 0, 90, -90 and 91 select named orientations; any other value goes through setRotation
		// and its range check.
		setOrientationOrRotation(orientation);
		setWordWrap(wordWrap);
		setReadingOrder(readingOrder);
	}

	public void set(short horizontalAlignment, short verticalAlignment, short orientation, boolean wordWrap, short readingOrder) throws ErrorDefinitions, LocalizedException
	{
		set(getEHorizontal(horizontalAlignment), getEVertical(verticalAlignment), orientation, wordWrap, getEReadingOrder(readingOrder));
	}

	public void setHorizontalAlignment(short alignment) throws ErrorDefinitions, LocalizedException
	{
		setHorizontalAlignment(getEHorizontal(alignment));
	}

	public void setOrientation(short orientation) throws ErrorDefinitions
	{
		setOrientationOrRotation(orientation);
	}

	/**
	 * Custom values take the range-checked setRotation path; named orientations use
	 * setOrientation, which leaves the stored rotation as it was.
	 */
	public void setOrientationOrRotation(EOrientation o, short value) throws ErrorDefinitions
	{
		if (o == eOrientationCustom)
		{
			setRotation(value);
		}
		else
		{
			setOrientation(o);
		}
	}

	public void setOrientationOrRotation(short value) throws ErrorDefinitions
	{
		setOrientationOrRotation(getEOrientation(value), value);
	}

	public void setReadingOrder(short order) throws ErrorDefinitions
	{
		setReadingOrder(getEReadingOrder(order));
	}

	public void setVerticalAlignment(short alignment) throws ErrorDefinitions
	{
		setVerticalAlignment(getEVertical(alignment));
	}

	@Override
	public void validateProperty(PropertyHolder.EProperty p) throws ErrorDefinitions
	{
		//To save time we only check types
		if (!(p instanceof TextAlignment.EProperty))
		{
			throw new ErrorDefinitions();
		}
	}

	public String toString()
	{
		return super.toString();
	}

	/**
	 * Codes 1, 2, 3 and 5 map to left, center, right and justify; 4 and every other value throw
	 * ErrorDefinitions.
	 */
	public EHorizontal getEHorizontal(short value) throws LocalizedException
	{
		switch (value)
		{
		case 1:
			return eHorizontalLeft;

		case 2:
			return eHorizontalCenter;

		case 3:
			return eHorizontalRight;

		case 5:
			return eHorizontalJustify;

		default:
			throw new ErrorDefinitions();
		}

	}

	/**
	 * Never throws: an unlisted value such as 45 maps to custom, and callers then treat the same
	 * short as the rotation angle.
	 */
	public EOrientation getEOrientation(short value)
	{
		switch (value)
		{
		case -90:
			return eOrientationClockwise;

		case 0:
			return eOrientationNone;

		case 90:
			return eOrientationCounterClockwise;

		case 91:
			return eOrientationTopToBottom;

		default:
			return eOrientationCustom;
		}

	}

	public EReadingOrder getEReadingOrder(short value) throws ErrorDefinitions
	{
		switch (value)
		{
		case 0:
			return eReadingOrderContext;

		case 1:
			return eReadingOrderLeftToRight;

		case 2:
			return eReadingOrderRightToLeft;

		default:
			throw new ErrorDefinitions();
		}

	}

	public EVertical getEVertical(short value) throws ErrorDefinitions
	{
		switch (value)
		{
		case 0:
			return eVerticalTop;

		case 1:
			return eVerticalCenter;

		case 2:
			return eVerticalBottom;

		case 3:
			return eVerticalJustify;

		default:
			throw new ErrorDefinitions();
		}

	}

	public CopyableContainer newInstance(CopyInfo version)
	{
		return new CellAlignment(this, version);
	}

	public void copy(CopySource s, CopyInfo version)
	{
		// The source must be a CellAlignment, otherwise the cast throws ClassCastException.
		CellAlignment sc = (CellAlignment)s;

		this.horizontal = sc.horizontal;
		this.vertical = sc.vertical;
		this.orientation = sc.orientation;
		this.wordWrap = sc.wordWrap;
		this.readingOrder = sc.readingOrder;
		this.rotation = sc.rotation;
		// This class's fields are copied first, then StyleBase copies its own state, including
		// whatever it keeps for the define flags.
		super.copy(s, version);
	}

	/**
	 * Only properties defined in the source are applied, through the setters, so each one also
	 * becomes defined here; a source with nothing defined changes nothing.
	 */
	public void combine(CellAlignment source)
	{
		if (source.isDefined())
		{
			if (source.isDefined(eHorizontalAlignment))
			{
				setHorizontalAlignment(source.horizontal);
			}

			if (source.isDefined(eVerticalAlignment))
			{
				setVerticalAlignment(source.vertical);
			}

			if (source.isDefined(eOrientation))
			{
				setOrientation(source.orientation);
				// setOrientation does not carry the angle, so it is copied directly;
				// get(TextStyle) reads it only when the orientation is custom.
				this.rotation = source.rotation;
			}

			if (source.isDefined(eWordWrap))
			{
				setWordWrap(source.wordWrap);
			}

			if (source.isDefined(eReadingOrder))
			{
				setReadingOrder(source.readingOrder);
			}
		}
	}

	/**
	 * Reports only equality, not an ordering: a nonzero base result is returned first, then 1 if
	 * any field differs and 0 if all match.
	 */
	public int compare(CopySource s, CopyInfo version)
	{
		int parentReturn = super.compare(s, version);

		if (parentReturn != 0)
		{
			return parentReturn;
		}
		CellAlignment sc = (CellAlignment)s;

		if (this.horizontal != sc.horizontal || this.vertical != sc.vertical || this.orientation != sc.orientation || this.wordWrap != sc.wordWrap || this.readingOrder != sc.readingOrder
				|| this.rotation != sc.rotation)
		{
			return 1;
		}

		return 0;
	}

	public void get(TextStyle value)
	{
		// Writes only properties flagged as defined, leaving every other TextStyle setting
		// untouched.
		if (isUsed())
		{
			if (isDefineProp(eOrientation))
			{
				// Named orientations export their enum value and custom ones export the stored
				// angle, which is checked again before use; for example, custom 45 exports 45 and
				// turns automatic orientation off.
				short rotationValue = getOrientation() != eOrientationCustom ? getOrientation().getValue() : getRotation();

				if (isValidRotation(rotationValue))
				{
					value.setOrientationAuto(false);
					value.setOrientationValue(rotationValue);
				}
			}

			if (isDefineProp(eHorizontalAlignment))
			{
				value.setHorizontalAlignment(getHorizontalAlignment().getValue());
			}

			if (isDefineProp(eVerticalAlignment))
			{
				value.setVerticalAlignment(getVerticalAlignment().getValue());
			}

			if (isDefineProp(eReadingOrder))
			{
				value.setReadingOrder(getReadingOrder().getValue());
			}

			if (isDefineProp(eWordWrap))
			{
				value.setWordWrap(isWordWrap());
			}
		}

	}

	/**
	 * Properties are converted and set one at a time, so an invalid code throws partway through,
	 * leaving the earlier properties already set and defined.
	 */
	public void set(TextStyle value) throws ErrorDefinitions, LocalizedException
	{
		setHorizontalAlignment(this.getEHorizontal((short)value.getHorizontalAlignment()));
		setVerticalAlignment(this.getEVertical((short)value.getVerticalAlignment()));
		short orientation = (short)value.getOrientationValue();
		setOrientationOrRotation(getEOrientation(orientation), orientation);
		setReadingOrder(this.getEReadingOrder((short)value.getReadingOrder()));
		setWordWrap(value.isWordWrap());

	}

	/**
	 * Uses the same merge rule as add(...), but exceptions propagate; each code is converted
	 * before its property is touched, so an invalid code throws before that property changes.
	 */
	public void add(TextStyle value) throws ErrorDefinitions, LocalizedException
	{
		boolean b;

		EHorizontal hal = this.getEHorizontal((short)value.getHorizontalAlignment());

		if (isUseProp(eHorizontalAlignment))
		{
			b = isDefineProp(eHorizontalAlignment) && this.horizontal == hal;
			setDefineProp(eHorizontalAlignment, b);
		}
		else
		{
			setHorizontalAlignment(hal);
		}

		EVertical v = this.getEVertical((short)value.getVerticalAlignment());

		if (isUseProp(eVerticalAlignment))
		{
			b = isDefineProp(eVerticalAlignment) && this.vertical == v;
			setDefineProp(eVerticalAlignment, b);
		}
		else
		{
			setVerticalAlignment(v);
		}

		short orientation = (short)value.getOrientationValue();
		TextAlignment.EOrientation ori = getEOrientation(orientation);

		if (isUseProp(CellAlignment.eOrientation))
		{
			b = this.orientation == ori;

			if (b && ori == eOrientationCustom)
			{
				b = this.rotation == orientation;
			}

			b = isDefineProp(CellAlignment.eOrientation) && b;
			setDefineProp(CellAlignment.eOrientation, b);
		}
		else
		{
			setOrientationOrRotation(ori, orientation);
		}

		EReadingOrder o = this.getEReadingOrder((short)value.getReadingOrder());

		if (isUseProp(eReadingOrder))
		{
			b = isDefineProp(eReadingOrder) && this.readingOrder == o;
			setDefineProp(eReadingOrder, b);
		}
		else
		{
			setReadingOrder(o);
		}

		b = value.isWordWrap();

		if (isUseProp(eWordWrap))
		{
			b = isDefineProp(eWordWrap) && this.wordWrap == b;
			setDefineProp(eWordWrap, b);
		}
		else
		{
			setWordWrap(b);
		}


	}

	protected EHorizontal horizontal;
	protected EVertical vertical;
	protected EOrientation orientation;
	protected boolean wordWrap;
	protected EReadingOrder readingOrder;
	/**
	 * An angle in degrees that is meaningful only while the orientation is custom.
	 */
	protected short rotation;

}
