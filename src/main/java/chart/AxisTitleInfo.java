package chart;

import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.Size;
import app.paint.Point2;

/**
 * Title box for one axis. Offsets are kept in the model relative to the axis length and plot
 * bounds, so a moved title follows resizing.
 */
public class AxisTitleInfo extends TitleBox {
	public ChartComponent m_axisInfo;

	public AxisTitleInfo(ChartComponent axisInfo) {
		super(axisInfo.m_painter);
		m_axisInfo = axisInfo;
	}

	public void calculateMaxSize(DrawContext painter, Size maxSize) {
		// Percent sizes are converted in place to inner size. A vertical axis swaps them so the
		// long side runs along the axis.
		int dim1 = 78, dim2 = 18;
		if (m_axisInfo.m_bVerticalForTickLabels) {
			dim1 = 18;
			dim2 = 78;
		}
		maxSize.cx = dim1;
		maxSize.cy = dim2;
		m_painter.getInnerSizeFromPercent(maxSize);
	}

	public boolean doFontManagerFromLayout() {
		return !m_painter.m_bAutoLayout;
	}

	public int getAxisLength() {
		return m_axisInfo.getLength2D();
	}

	public void getInsets(DrawContext painter, ObjectBounds insets) {
		if (isVisible()) {
			// preLayout sets width and height before they are read below.
			preLayout(painter);
			if (m_axisInfo.m_bVerticalForTickLabels) {
				// The inset goes on the tick side. Math.max keeps any larger inset already claimed
				// there.
				int xSum = width+getOffsetFromLabels(painter);
				if (m_axisInfo.m_bTickSwitched)
					insets.right = Math.max(insets.right, xSum);
				else
					insets.left = Math.max(insets.left, xSum);

			} else {
				int ySum = height+getOffsetFromLabels(painter);
				if (m_axisInfo.m_bTickSwitched)
					insets.top = Math.max(insets.top, ySum);
				else
					insets.bottom = Math.max(insets.bottom, ySum);
			}
		}
	}

	public int getOffsetFromLabels(DrawContext painter) {
		if (m_painter.getChart().getExtendedFeatures().isAllowExtraSpacing())
			return m_axisInfo.m_bVerticalForTickLabels ? m_painter.m_iX72 : m_painter.m_iY72;
		else
			return 0;
	}

	public ChartTitle getTitle() {
		return m_axisInfo.m_axis.getTitle();
	}

	public boolean isVisible() {
		return getTitle().isVisible() && m_axisInfo.isTitleViewable();
	}

	public void preLayout(DrawContext painter) {
		if (isVisible())
			layoutWithFontManager(painter);
	}

	//Offsets are stored in thousandths of the reference length.
	public void model2ViewXYOffset(AutoBounds auto) {
		Point2 pt = auto.getOffset();
		int x = pt.x;
		int y = pt.y;
		if (x != 0 || y != 0) {
			int dim;
			Bounds tickSpace = m_painter.getPlotBounds();
			dim = getAxisLength();
			// Rounds half away from zero. With y=250 and dim=400: (100000+500)/1000 = 100, then
			// negated to -100 because view y grows downward.
			if (m_axisInfo.m_bVerticalForTickLabels) {
				//vertical axis
				//y offset is measured along the axis
				y = -((y*dim+(y<0 ? -1000 : 1000)/2)/1000);
				//x offset is measured across the axis
				x = (x*tickSpace.width+(x<0 ? -1000 : 1000)/2)/1000;
				
				if (m_axisInfo.m_bTickSwitched)
					x = -x;
			} else {
				//y offset is measured along the axis and moves the title horizontally
				int along = (y*dim+(y<0 ? -1000 : 1000)/2)/1000;
				//x offset is measured across the axis and moves the title vertically
				int across = (x*tickSpace.height+(x<0 ? -1000 : 1000)/2)/1000;
				if (!m_axisInfo.m_bTickSwitched)
					across = -across;
				x = along;
				y = across;
			}
			// Adds to the current position, so applying it twice doubles the offset.
			this.x += x;
			this.y += y;
		}
	}

	public void view2ModelXYOffset(AutoBounds auto) {
		// The offset is measured from the default position recorded by placeTitle.
		int x = this.x - m_iDefaultX;
		int y = this.y - m_iDefaultY;
		if (auto.isAutoLocation() || (x == 0 && y == 0))
			x = y = 0;
		else {
			int dim;
			Bounds tickSpace = m_painter.getPlotBounds();
			dim = getAxisLength();
			if (m_axisInfo.m_bVerticalForTickLabels) {
				//vertical axis
				//x offset is measured across the axis
				int h = tickSpace.width;
				// This is the inverse of model2ViewXYOffset. With x=100 and h=400:
				// (100000+200)/400 = 250 thousandths.
				x = (x*1000+(x<0 ? -h : h)/2)/h;
				if (m_axisInfo.m_bTickSwitched)
					x = -x;
				//y offset is measured along the axis
				y = -((y*1000+(y<0 ? -dim : dim)/2)/dim);

			} else {
				//horizontal movement is stored as offset along the axis
				int along = (x*1000+(x<0 ? -dim : dim)/2)/dim;
				//vertical movement is stored as offset across the axis
				int h = tickSpace.height;
				x = (y*1000+(y<0 ? -h : h)/2)/h;
				if (!m_axisInfo.m_bTickSwitched)
					x = -x;
				y = along;
			}
		}
		auto.setOffset(x, y);
	}

	/**
	 * Shrinks by grow and lays out again within the reduced size. m_maxSize caps the layout only
	 * for this call.
	 */
	void layoutGrown(DrawContext painter, Point2 grow) {
		if (!grow.isEmpty()) {
			m_painter.selectFontForLayout(painter, getTitle());
			prepareLayout(painter);
			grow(-grow.x, -grow.y);
			m_maxSize.set(width, height);
			layoutWithFontManager(painter);
			placeTitle(painter);
			m_maxSize.set(-1, -1);
		}
	}

	/**
	 * The title may use the full axis length along the axis.
	 */
	void layoutFull(DrawContext painter) {
		if (m_axisInfo.m_bVerticalForTickLabels) {
			y = 0;
			height = getAxisLength();
		} else {
			x = 0;
			width = getAxisLength();
		}
		m_maxSize.set(width, height);
		layoutWithFontManager(painter);
		placeTitle(painter);
		m_maxSize.set(-1, -1);
	}

	void placeTitle(DrawContext painter) {
		Point2 pixelPoint = m_painter.getGlobalPoint();
		m_axisInfo.getTitleCoordinates(painter, pixelPoint);
		int x = pixelPoint.x;
		int y = pixelPoint.y;
		// Coordinates are copied out before the shared global point is released.
		m_painter.releaseGlobalPoint();
		
		//ensure that title doesn't overlap axis
		boolean fShadow = getBackDrop().getLineStyle().isShadow(); 
		if (m_axisInfo.m_bVerticalForTickLabels) {
			//we are positioning top left
			if (!m_axisInfo.m_bTickSwitched) {
				// Puts the title outside the axis line, with the shadow width kept clear of it.
				x -= width;
				if (fShadow)
					//shadow is on the right usually.
					x -= getShadowWidth();
			}
			y-= halfHeight();
		} else {
			x-= halfWidth();
			if (m_axisInfo.m_bTickSwitched) {
				y -= height;
				if (fShadow)
					//shadow is on the bottom usually
					y -= getShadowHeight();
			}
		}

		// The default position is recorded so view2ModelXYOffset can measure a drag from it.
		this.x = m_iDefaultX = x;
		this.y = m_iDefaultY = y;
		if (m_painter.m_bAutoLayout)
			view2Model();
		else
			model2View();
	}

	public void delete() {
		ChartHost2 dataSource = m_painter.getView().getViewSource();
		dataSource.deleteAxisTitle(m_axisInfo.m_axis.getType(), m_axisInfo.m_axis.getIndex());
	}

	public void getAPISelectionParams(int[] params) {
		m_axisInfo.getAPISelectionParams(params);
	}

	public String getSelectedTip() {
		return m_painter.getRscString(1073741850);
	}

	public short getSelectedType() {
		return 6;
	}
}
