package sheet;

import app.binary.EnumBase;
import app.binary.ErrorDefinitions;
import app.drawing.ShapeTag;

/** An object positioned on a sheet, with a placement style for row/col changes. */
public interface Positionable extends ShapeTag
{
	// place and size with cells.
	public final static EPlacement eMoveAndSize = new EPlacement();
	// place with cells.
	public final static EPlacement eMove = new EPlacement();
	// stay in place on row/col changes.
	public final static EPlacement eFreeFloating = new EPlacement();

	/**
	 * Placement styles are the three shared constants above. Compare them by identity.
	 */
	final static class EPlacement extends EnumBase
	{}

	public EPlacement getPlacementStyle();

	public void setPlacementStyle(EPlacement eStyle);

	/** Get left edge of the object. */
	public double getLeft();

	/** Get right edge of the object. */
	public double getRight();

	/** Get top edge of the object. */
	public double getTop();

	/** Get bottom edge of the object. */
	public double getBottom();

	/**
	 * All four edges are set in one call. It throws ErrorDefinitions when the position cannot be
	 * applied.
	 */
	public void setPosition(double left, double top, double right, double bottom) throws ErrorDefinitions;
}
