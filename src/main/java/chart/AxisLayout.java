package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Point2;
import app.paint.Segment;

/**
 * Lays out one axis of the pair held by owner. The sibling axis supplies the segment that grid and
 * axis lines span.
 */
abstract class AxisLayout extends ChartComponent {

	AxisGroup owner;

	AxisLayout(AxisGroup group) {
		super(group.owner);
		owner = group;
	}

	/**
	 * For label type 3 on the non-primary axis, the inset is measured from the intersection point
	 * instead of the segment end. Example: x1=100, height=40, iPoint=130 gives 10.
	 */
	public int adjustInsetsForIntersection(int height) {
		//Do we need to adjust for intersection?
		switch (getLabelPositionType()) {
		// Other label types return height unchanged.
		case 3:
			boolean fIsPrimaryStart = owner.isPrimaryAxis(this);

			if (!fIsPrimaryStart) {
				AxisLayout secondary = getSiblingAxis();
				int iPoint = secondary.getPointOfIntersection();
				if (m_bVertical) // vertical axis labels
				{
					if (m_bTickSwitched)
						height = iPoint - (secondary.m_segment.x2 - height);
					else
						height = secondary.m_segment.x1 + height - iPoint;
				} else //labels on baseline
				{
					if (m_bTickSwitched)
						height = secondary.m_segment.y1 + height - iPoint;
					else
						height = iPoint - (secondary.m_segment.y2 - height);
				}
			}
			break;
		}
		return height;
	}

	public Segment createSegment() {
		return new Segment();
	}

	public AxisTitleInfo createTitleInfo() {
		return new AxisTitleInfo(this);
	}

	//Get the position of the axis line in MODEL coords.
	//Gets alternate coords from scale range.
	public void getAxisLineCoordinates(Point2 pt1,  Point2 pt2, 
			double dValue, boolean isMaxScale) {
		int alternate = getPointOfValueForAxisLine(dValue);
		setLineEndpoints(pt1, pt2, alternate);
	}

	//Set position of grid line for tick into two points.
	public void getGridCoordinates(Point2 pt1,  Point2 pt2, int iTick, 
			boolean isMajor, boolean fOppositeAxis) {
		int alternate = getPointOfValueForTick(iTick, fOppositeAxis);
		setLineEndpoints(pt1, pt2, alternate);
	}
	
	/**
	 * The alternate coordinate fixes the line across our axis. The other coordinate spans the
	 * sibling segment from end to end.
	 */
	private void setLineEndpoints(Point2 pt1,  Point2 pt2, int alternate) {
		//Line is at value of alternate coord, spanning the sibling axis segment.
		Segment bp = bottom();
		if (m_bVertical) {
			pt1.x = bp.x1;
			pt2.x = bp.x2;
			pt1.y = pt2.y = alternate;
		} else {
			pt1.x = pt2.x = alternate;
			pt1.y = bp.y1;
			pt2.y = bp.y2;
		}
	}

	//Get the label coord for subdivision iLabel.
	//Figures out alternate coords from scale range.
	public void getLabelCoordinates(Point2 pt, int iLabel, int type) {
		int alternate = getPointOfValueForLabel(iLabel, type);
		if (m_bVertical)
			pt.y = alternate;
		else
			pt.x = alternate;

		//Modify according to format of Labels, that is whether they're to
		//be next to axis or intersection.
		switch (getLabelPositionType()) {
		// Label types other than 1, 2 and 3 keep only the alternate coordinate. The other field of
		// pt stays as the caller passed it.
		case 3:
			//Stay on the axis
			if (m_bVertical)
				//Vertical axis.  Axis line is x= left or right.
				pt.x = m_segment.x1;
			else
				pt.y = m_segment.y1;
			break;
		case 1:
		case 2:
			getLabelPositionOuter(pt);
			break;
		}
	}

	/**
	 * Sets only the coordinate across the axis.
	 */
	public void getLabelPositionOuter(Point2 pt) {
		Bounds devBounds = owner.bounds;
		//If labels are switched, they go on our start, unswitched, our end.
		if (m_bVertical) {
			//Vertical axis.  Axis line is x= left or right of devbounds
			pt.x = m_bLabelsSwitched ? devBounds.right() : devBounds.x;
		} else {
			//Horizontal axis.  Axis line is y = top or bottom of devbounds.
			pt.y = m_bLabelsSwitched ? devBounds.y : devBounds.bottom();
		}
	}

	//Set position of tick into two points.
	public void getTickCoordinates(Point2 start, Point2 end, int iTick, 
				int tickLength, short tickPosition, boolean fOppositeTicks) {
		// The tick starts on the axis line. getTickCoordinatesCartesian fills in end.
		int alternate = getPointOfValueForTick(iTick, fOppositeTicks);
		if (m_bVertical) {
			start.x = m_segment.x1;
			start.y = alternate;
		} else {
			start.x = alternate;
			start.y = m_segment.y1;
		}
		getTickCoordinatesCartesian( start, end, iTick, 
				tickLength, tickPosition );
	}

	//Get the position for the title of the axis.
	//Default position for the axis title is the midpoint of the axis line,
	//moved out by the offset from the labels.
	public void getTitleCoordinates(DrawContext painter, Point2 pt) {
		// iExtra is 0 unless extra spacing is allowed. Integer midpoint: y1=50 and length 301 give
		// 200.
		int iExtra = m_titleInfo.getOffsetFromLabels(painter);
		if (m_bVertical) {
			//Vertical axis.  Axis line is x= left or right, y= abs center
			pt.x = m_bTickSwitched ? owner.right()+iExtra : owner.x-iExtra;
			pt.y = m_segment.y1+getLength2D()/2;
		} else {
			//Horizontal axis.  Axis line is y = top or bottom, x= abs center
			pt.x = m_segment.x1+getLength2D()/2;
			pt.y = m_bTickSwitched ? owner.y-iExtra : owner.bottom()+iExtra;
		}
	}

	//Returns true if axis is to cross midway between categories
	//or "on" at interval boundries.
	public boolean isCrossBetweenForInit() {
		return m_scale.doCrossBetween();
	}

	/**
	 * A primary axis paints labels only when its switch state differs from its secondary's, so
	 * both never use one side. Secondary axes always return true.
	 */
	public boolean isLabelsPaintableForInit() {
		boolean fResult = true;
		boolean fPrimary = owner.isPrimaryAxis(this);
		if (fPrimary) {
			fResult = (this.isLabelsSwitchedForInit() != owner.secondaryAxis.isLabelsSwitchedForInit());
		}
		return fResult;
	}

	public boolean isLabelsSwitchedForInit() {
		return owner.isLabelReversed(this);
	}

	/**
	 * Same rule as isLabelsPaintableForInit, applied to tick switching.
	 */
	public boolean isPaintableForInit() {
		boolean fResult = true;
		boolean fPrimary = owner.isPrimaryAxis(this);
		if (fPrimary) {
			fResult = (this.isTickSwitchedForInit() != owner.secondaryAxis.isTickSwitchedForInit());
		}
		return fResult;
	}

	public boolean isReverseOrderForInit() {
		return m_scale.isReverseOrder();
	}

	public boolean isTickSwitchedForInit() {
		return owner.isDefaultReversed(this);
	}

	/**
	 * Only a secondary axis in a group of two or more axes can be hidden.
	 */
	public boolean isTitleViewable() {
		boolean fVisible = true;
		//If we have more that one X or Y axis on my side, don't paint my label
		//if axis is not first or last on building.
		if (!owner.isPrimaryAxis(this)) {
			AxesLayout axes = getOwnerGroup();
			int count = axes.getAxisCount();
			if (count > 1) {
				int loc = owner.getAxisIndex();
				if (loc == 0) {
					//I am first of 2 at least.  Paint iff switched
					fVisible = m_bTickSwitched;
				} else if (loc == (count-1)) {
					//I am last.  Paint iff not switched
					fVisible = !m_bTickSwitched;
				} else {
					//I am middle
					fVisible = false;
				}
			}
		}
		return fVisible;
	}

	public boolean isVerticalForInit() {
		return m_axis.isVertical();
	}

	public boolean isVerticalForTickLabelsForInit() {
		return m_axis.isVertical();
	}

	// isVisible not true, this will be false, but if true, then it may still
	//be false if a tandem axis exists.
	public boolean isVisibleForInit() {
		// A secondary axis shows only if its primary sibling allows adjacent display.
		boolean fVisible = m_axis.isVisible();
		if (fVisible) {
			//Are we a secondary axis of a pair whose primary axis is not paintable?
			if (!owner.isPrimaryAxis(this)) {
				AxisLayout primaryAxisGroup = getSiblingAxis();
				fVisible = primaryAxisGroup.m_axis.isShowAdjacentForLayout();
			}
		}
		return fVisible;
	}

	/////////////////////////////////////////////////////////////////////////////////
	//Methods that must be overridden by subclasses.

	abstract int getLengthOfDivision(double dWidth);
	abstract int getNumTrendLinePoints();
	abstract int getPointOfDivision(double iDivision);
	abstract int getPointOfIntersection();
	//Get point # for a untransformed scale value.  
	//If primary = true, for primary group axis, else for secondary group axis.
	abstract int getPointOfValue(double dValue, boolean primary);
	//Iterate to convert from untransformed subdivision # to coordinate
	abstract int getPointOfValueForLabel(int iTick, int labelType);
	abstract int getPointOfValueForTick(int iTick,  boolean fOppositeAxis);
	abstract int getPointOfValueForAxisLine(double dValue);

	/////////////////////////////////////////////////////////////////////////////////
	//Utility methods
	AxesLayout getOwnerGroup() {
		return owner.getAxesLayout();
	}

	private AxisLayout getSiblingAxis() {
		return owner.getOtherAxis(this);
	}

	private Segment bottom() {
		return getSiblingAxis().m_segment;
	}

}//AxisLayout
