/*
 * Draws and sizes a combo-box-style button that shows a field name on a chart. The Controller
 * supplies this class's ClickerMouser for mouse handling. The View reaches the owning
 * ChartFieldButton and its chart through the FieldButtonShape held in m_fcv, and takes the chart
 * label's font and font colour from there. It paints a bevelled frame, the clipped name and, when
 * showArrow is set, the inherited drop-down. getPreferredSize measures the same name with the same
 * label font to report the button's width and height.
 */
package sheet;

import chart.ChartImpl;
import app.binary.CharBuffer;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.Size;
import util.MathUtil;

public class ChartFieldButton extends ComboBoxControl
{
	public static class Controller extends ComboBoxControl.Controller
	{


		public ComboBoxControl.ClickerMouser createClickerMouser()
		{
			return new ChartFieldButton.ClickerMouser(this);
		}

		public Controller(View view)
		{
			super(view);
		}

	}

	public static class View extends ComboBoxControl.View
	{

		protected int getButtonOffset(int i)
		{
			return -1;
		}

		protected int getButtonSize()
		{
			// The side is the smallest of view width minus kMargin, view height minus kMargin and
			// the maximum simple size; for example, a 40 by 18 view with kMargin 2 gives at most
			// 16.
			return MathUtil.min(getViewRect().getWidth() - kMargin, getViewRect().getHeight() - kMargin, getMaxSimpleSize());
		}

		private FieldButtonShape getButtonView()
		{
			// The cast is unchecked, so the view must have been built over a FieldButtonShape.
			return (FieldButtonShape) m_fcv;
		}

		public ChartImpl getChart()
		{
			return getButtonView().getChart();
		}

		public Font getPaintFont()
		{
			return getChart().getLabel().getFont();
		}

		public int getPaintFontColor()
		{
			return getChart().getLabel().getFontColorIndex();
		}

		public boolean hit(int i, int j)
		{
			return super.hit(i, j);
		}

		public void paint(DrawContext drawcontext, int i, int j, int k, int l)
		{
			// Draws inset top and left edges, then bottom and right edges in a second colour,
			// fills the interior inset by two, and frames the whole rectangle.
			drawcontext.fillWithColor(i + 1, j + 1, k - 1, 1, 67);
			drawcontext.fillWithColor(i + 1, j + 1, 1, l - 1, 67);
			drawcontext.fillWithColor(i + 1, j + l - 2, k - 2, 1, 72);
			drawcontext.fillWithColor(i + k - 2, j + 1, 1, l - 2, 72);
			drawcontext.fillWithColor(i + 2, j + 2, k - 4, l - 4, 2);
			drawcontext.setFill(71);
			drawcontext.frameRect(i, j, k, l);
			ChartFieldButton fcfieldbutton = getButtonView().getFcFieldButton();
			String s = fcfieldbutton.getFieldName();
			// With no field name, neither the text nor the arrow is drawn.
			if (s == null)
				return;
			drawcontext.setFont(getPaintFont());
			drawcontext.setTextColor(getPaintFontColor());
			cy.init(s);
			// The measured height in drawText is used below to centre the text vertically.
			drawcontext.getTextExtent(cy, drawText);
			drawcontext.saveClip();
			drawcontext.setClipRect(i, j, k, l);
			// Text starts 3 units in; the baseline is the vertical centre minus half the text
			// height plus the ascent, e.g. j=0, l=20, height 12, ascent 10 gives 0+10-6+10=14.
			drawcontext.drawText(cy.getChars(), 0, cy.getLength(), i + 3, (j + l / 2) - drawText.cy / 2 + drawcontext.getTextAscent());
			drawcontext.restoreClip();
			// The superclass paints the arrow last, over the frame and text.
			if (fcfieldbutton.isShowArrow())
				super.paint(drawcontext, i, j, k, l);
		}

		public View(ObjectShape objectshape)
		{
			super(objectshape);
			cy = new CharBuffer();
			drawText = new Size();
		}

		private CharBuffer cy;
		private Size drawText;
		public static int kMargin = 2;
	}

	public static class ClickerMouser extends ComboBoxControl.ClickerMouser
	{

		public boolean hit()
		{
			return super.hit();
		}

		ClickerMouser(Controller controller)
		{
			super(controller);
		}
	}


	public ChartFieldButton()
	{
	}

	public ChartImpl getChart()
	{
		return (ChartImpl) m_dg.getClient();
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void getPreferredSize(DrawContext drawcontext, Size textsize)
	{
		Font font = getChart().getLabel().getFont();
		drawcontext.setFont(font);
		// The arrow slot is the default row size converted from twips plus one, and it is zero
		// when no arrow is shown.
		int i = showArrow ? drawcontext.twips2DeviceY(m_sheet.m_rowInfo.getDefaultSize()) + 1 : 0;
		// Width is 6 plus the name's text width plus the arrow slot; height is 180 percent of the
		// font height, e.g. a height of 200 becomes 360 before conversion from twips.
		int j = 6 + drawcontext.getTextExtentX(getFieldName()) + i;
		int k = drawcontext.twips2DeviceY((font.getHeight() * 180) / 100);
		textsize.cx = j;
		textsize.cy = k;
	}

	public boolean isShowArrow()
	{
		return showArrow;
	}

	private boolean showArrow;
	private String fieldName;

}
