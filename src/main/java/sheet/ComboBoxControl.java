/*
 * Sheet control drawn as a framed box that shows the selected item's text, with a button holding a
 * triangle at its bottom-right. Each control keeps one Model and a singly linked list of the Views
 * that show it. Each View adds itself to that list when it is built and removes itself in destroy,
 * and recalc invalidates every listed view before the model recalculates. The Model passes item,
 * selection and recalc calls to a ListControl handler. Its type decides painting, hit testing and
 * selectability: with type 2 only the button square is drawn and hit, and the control cannot be
 * selected. Each View's Controller owns a ClickerMouser, which takes the mouse only when no
 * inherited handler does and the view reports a hit.
 */
package sheet;

import app.binary.CharBuffer;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.LocaleUtil;
import app.drawing.ClientAnchor;
import app.drawing.ContainerShape;
import app.drawing.ShapeSheet;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.Font;
import app.paint.ObjectBounds;
import app.paint.Palette;
import util.MathUtil;
import view.ComponentView;
import view.DocumentModel;
import view.MouseHandler;
import view.ViewController;

public class ComboBoxControl extends SheetObject implements CellDecoration
{
	/**
	 * Head of the view list, linked through View.m_next; addView pushes at the front and
	 * removeView unlinks.
	 */
	private View viewList;
	/**
	 * Set by the sheet constructors; the protected no-argument and copy constructors leave it
	 * null, and sharedCopy later sets it to a clone of the source's model.
	 */
	private Model model;

	/**
	 * For subclasses that are placed later, such as the field buttons of a chart; no model yet.
	 */
	protected ComboBoxControl()
	{
	}

	/**
	 * Used by sharedNewInstance; the model is not set here but in sharedCopy.
	 */
	protected ComboBoxControl(ComboBoxControl fc, CopyInfo copyinfo)
	{
		super(fc, copyinfo);
	}

	public ComboBoxControl(Worksheet worksheet, ClientAnchor cr)
	{
		this(worksheet, cr, false);
	}

	/**
	 * Chains on with control kind 20, the same kind the stub constructor passes, and hands flag
	 * through unchanged.
	 */
	public ComboBoxControl(Worksheet worksheet, ClientAnchor cr, boolean flag)
	{
		this(worksheet, cr, (short) 20, flag);
	}

	/**
	 * The shape sheet is the worksheet's own drawing.
	 */
	ComboBoxControl(Worksheet worksheet, ClientAnchor cr, short eControl, boolean flag)
	{
		this(worksheet, worksheet.getDrawingImpl(), cr, eControl, flag);
	}

	ComboBoxControl(Worksheet worksheet, ShapeSheet sheetshape, ClientAnchor cr, short eControl, boolean flag)
	{
		super(worksheet, sheetshape, cr, eControl, flag);
		this.model = new Model(this);
		this.model.setGroup(worksheet.m_book.getGroup());
	}

	/**
	 * Builds the control from an existing container stub with kind 20 and gives it a fresh model
	 * in the book's group, as the anchor constructors do.
	 */
	ComboBoxControl(Worksheet worksheet, ContainerShape.Stub sheetshapestub)
	{
		super(worksheet, sheetshapestub, (short) 20);
		this.model = new Model(this);
		this.model.setGroup(worksheet.m_book.getGroup());
	}

	protected CopyableContainer sharedNewInstance(CopyInfo copyinfo)
	{
		return new ComboBoxControl(this, copyinfo);
	}

	protected void sharedCopy(CopySource copysource, CopyInfo copyinfo)
	{
		// The source's model is cloned with the same copy info before the superclass copy runs.
		this.model = (Model) SheetRefs.clone(((ComboBoxControl) copysource).model, copyinfo);
		super.sharedCopy(copysource, copyinfo);
	}

	private void addView(View view)
	{
		view.m_next = this.viewList;
		this.viewList = view;
	}

	public CellDecoration getCellDecoration()
	{
		return this;
	}

	protected String getDefaultName()
	{
		return "";
	}

	/**
	 * Width and height are both the sheet's default row size, so the decoration is square.
	 */
	public int getHeight()
	{
		return this.m_sheet.m_rowInfo.getDefaultSize();
	}

	public int getWidth()
	{
		return this.m_sheet.m_rowInfo.getDefaultSize();
	}

	/**
	 * Only type 2 controls take a cell hit, and only on the top-left cell of their client anchor.
	 */
	public boolean hit(int row, int col)
	{
		if (this.model.getType() != 2)
		{
			return false;
		}
		else
		{
			ObjectAnchor anchorsheet = ((ShapeAnchor) this.m_cd).getClientAnchor();
			return row == anchorsheet.getRow1() && col == anchorsheet.getCol1();
		}
	}

	public DocumentModel getModel()
	{
		return this.model;
	}

	public boolean isAllowSelection()
	{
		return this.model.getType() != 2;
	}

	public void recalc()
	{
		// Views are invalidated first, then the model and the superclass recalculate.
		for (View view = this.viewList; view != null; view = view.m_next)
			view.invalidate();

		this.model.recalc();
		super.recalc();
	}

	private void removeView(View view)
	{
		// The head is unlinked directly; otherwise the loop finds the predecessor and splices the
		// view out. A view that is not in the list leaves the list unchanged.
		if (this.viewList != view)
		{
			for (View view1 = this.viewList; view1 != null; view1 = view1.m_next)
				if (view1.m_next == view)
				{
					view1.m_next = view.m_next;
					break;
				}

		}
		else
		{
			this.viewList = view.m_next;
		}
	}

	/**
	 * All formula accessors pass the same index straight to the model.
	 */
	public Formula getFormula(int formulaIndex)
	{
		return this.model.getFormulaAt(formulaIndex);
	}

	public FormulaHolder getFormulaContainer(int formulaIndex)
	{
		return this.model.getFormulaControlAt(formulaIndex);
	}

	public int getFormulaCount()
	{
		return this.model.countFormulas();
	}

	public static class Controller extends ViewController
	{
		View view;
		protected ClickerMouser createClickerMouser;

		protected final CopyableContainer sharedNewInstance(CopyInfo copyinfo)
		{
			throw new UnsupportedOperationException();
		}

		protected final void sharedCopy(CopySource copysource, CopyInfo copyinfo)
		{
			throw new UnsupportedOperationException();
		}

		protected boolean pickLock(MouseHandler amousehandler[])
		{
			boolean flag = super.pickLock(amousehandler);
			// Inherited handlers take precedence; the clicker fills slot 0 only when none was
			// picked and its hit test passes.
			if (!flag && this.createClickerMouser.hit())
			{
				amousehandler[0] = this.createClickerMouser;
				flag = true;
			}
			return flag;
		}

		/**
		 * Called from the constructor, so an override runs before the subclass's own field
		 * initialisers.
		 */
		public ClickerMouser createClickerMouser()
		{
			return new ClickerMouser(this);
		}

		public Controller(View view1)
		{
			super(view1);
			this.view = view1;
			this.createClickerMouser = this.createClickerMouser();
		}
	}

	public static class ClickerMouser extends MouseHandler
	{
		public boolean hit()
		{
			// A popup trigger never counts as a hit. Otherwise the cursor is set on each test, 12
			// for types other than 2 and 0 for type 2, and the answer comes from View.hit at the
			// handler's coordinates.
			if (this.isPopupTrigger())
				return false;
			View view = (View) this.getView();
			this.setCursor(view.getComboBoxModel().getType() != 2 ? (short) 12 : (short) 0);
			return view.hit(this.getX(), this.getY());
		}

		ClickerMouser(Controller controller)
		{
			super(controller, (short) 12, false);
		}
	}

	public static class View extends ComponentView
	{
		public View m_next;
		public ComboBoxControl m_comboBox;
		/**
		 * Source of the view rectangle, the painter and the book view.
		 */
		public ObjectShape m_fcv;
		/**
		 * Comes from the book view and may be null; onCancel checks before forwarding.
		 */
		public PopupListener m_listener;
		/**
		 * Pressed state: paintChildButton receives it, and the triangle shifts one pixel right and
		 * down while it is true.
		 */
		public boolean m_bDown = false;
		/**
		 * Scratch objects built once in the constructor and reused on every paint.
		 */
		Font paintFont;
		Bounds textBounds;
		int xPoints[];
		int yPoints[];

		protected CopyableContainer sharedNewInstance(CopyInfo copyinfo)
		{
			throw new UnsupportedOperationException();
		}

		protected final void sharedCopy(CopySource copysource, CopyInfo copyinfo)
		{
			throw new UnsupportedOperationException();
		}

		public void destroy()
		{
			// Unregisters from the control before the superclass teardown.
			this.m_comboBox.removeView(this);
			super.destroy();
		}

		public Model getComboBoxModel()
		{
			return (Model) this.getModel();
		}

		public Palette getPalette()
		{
			return this.m_fcv.getPainter().m_view.getPalette();
		}

		public Font getPaintFont()
		{
			return this.paintFont;
		}

		public ObjectBounds getViewRect()
		{
			return this.m_fcv.getRC();
		}

		/**
		 * x and y are relative to the view rectangle. For types other than 2 the whole rectangle
		 * hits; for type 2 only the button square in the bottom-right corner does. Example: width
		 * 100, height 30 and a button size of min(100, 30, 20) = 20 give x 80..99 and y 10..29.
		 */
		public boolean hit(int x, int y)
		{
			int width = this.getViewRect().getWidth();
			int height = this.getViewRect().getHeight();
			if (this.getComboBoxModel().getType() != 2)
				return x >= 0 && y >= 0 && x < width && y < height;
			int buttonSize = this.getButtonSize();
			return x >= width - buttonSize && y >= height - buttonSize && x < width && y < height;
		}

		public void onCancel()
		{
			// Repaints only when the pressed state actually changes, then always tells the
			// listener if there is one.
			if (this.m_bDown)
			{
				this.m_bDown = false;
				this.invalidate();
			}
			if (this.m_listener != null)
				this.m_listener.onCancel();
		}

		/**
		 * Default row size scaled by pixPerDevY/1440 and rounded to nearest: 300 * 96 / 1440 =
		 * 20.
		 */
		public int getMaxSimpleSize()
		{
			return (int) (((double) this.m_comboBox.m_sheet.m_rowInfo.getDefaultSize() * this.getPainter().pixPerDevY) / 1440D + 0.5D);
		}

		/**
		 * Painter for the book view's active pane; getMaxSimpleSize reads its vertical pixel
		 * density.
		 */
		public SheetGridPainter getPainter()
		{
			BookView2 view2 = this.m_fcv.m_ssView;
			BookView2 view_ = this.m_fcv.m_ssView;
			return this.m_fcv.m_ssView.getPainter(this.m_fcv.m_ssView.getSheetViewInfo().getActivePane(), 123);
		}

		public void paint(DrawContext drawcontext, int x, int y, int width, int height)
		{
			byte byte0 = 1;
			// byte0 is the frame width and i1 the button side, the view height minus a one-pixel
			// frame on each side. Type 2 replaces both: no frame, and the side becomes
			// getButtonSize.
			int i1 = this.getViewRect().getHeight() - byte0 * 2;
			int j1 = this.getComboBoxModel().getType();
			int k1 = this.getButtonOffset(j1);
			if (j1 != 2)
			{
				ComboBoxControl.Model combomodel = (ComboBoxControl.Model) this.getModel();
				if (combomodel.is3DShading())
				{
					drawcontext.paintThick3dRect(0, 0, this.getViewRect().getWidth(), this.getViewRect().getHeight(), false, 1);
					byte0 = 2;
				}
				else
				{
					drawcontext.setPen(4);
					drawcontext.setFill(1);
					drawcontext.rectangle(0, 0, this.getViewRect().getWidth(), this.getViewRect().getHeight());
				}
				this.drawText(drawcontext, x, y, width, height);
			}
			else
			{
				byte0 = 0;
				i1 = this.getButtonSize();
			}
			// Button top-left, placed so the button fills the bottom-right corner inside the
			// frame, plus one pixel for type 2. Example: width 100, height 20, no 3D: i1 = 18, l1
			// = 100 - 1 - 18 = 81, i2 = 20 - 1 - 18 = 1.
			int l1 = this.getViewRect().getWidth() - byte0 - i1 + k1;
			int i2 = this.getViewRect().getHeight() - byte0 - i1 + k1;
			drawcontext.paintChildButton(l1, i2, i1, i1, this.m_bDown);
			// drop-down arrow triangle inside the button
			int j2 = (i1 - 4) / 4 * 2 | 1;
			int k2 = l1 + (i1 - j2 - 1) / 2;
			int l2 = i2 + (i1 - (j2 + 1) / 2) / 2 + 1;
			if (this.m_bDown)
			{
				k2++;
				l2++;
			}
			// The four points close the triangle: top-left, tip, top-right and back to top-left.
			// The example gives (86,9), (90,13), (94,9), (86,9), because the tip is offset by (7 +
			// 1) / 2 = 4 both ways.
			int ai[] = this.xPoints;
			int ai1[] = this.xPoints;
			int ai2[] = this.xPoints;
			this.xPoints[3] = k2;
			ai2[0] = k2;
			ai[1] = ai1[0];
			int ai3[] = this.yPoints;
			int ai4[] = this.yPoints;
			int ai5[] = this.yPoints;
			this.yPoints[3] = l2;
			ai5[0] = l2;
			ai3[1] = ai4[0];
			this.xPoints[1] += (j2 + 1) / 2;
			this.yPoints[1] += (j2 + 1) / 2;
			this.xPoints[2] = k2 + j2 + 1;
			this.yPoints[2] = l2;
			// Pen and fill share one colour, so the outline matches the filled triangle.
			int i3 = this.getComboBoxModel().getButtonColor();
			drawcontext.setPen(i3);
			drawcontext.setFill(i3);
			drawcontext.fillPolygon(this.xPoints, this.yPoints, 4);
			drawcontext.polyLine(this.xPoints, this.yPoints, 4);
			super.paint(drawcontext, x, y, width, height);
		}

		void drawText(DrawContext drawcontext, int x, int y, int width, int height)
		{
			drawcontext.setFont(this.getPaintFont());
			// Centres the text vertically and insets 8 pixels on each side, then moves it down one
			// pixel. Example: height 20 and text height 14 give an inset of 3. The text is the
			// selected item's, with bRemoveCRLF true.
			int inset = (height - drawcontext.getTextHeight()) / 2;
			this.textBounds.setBounds(x, y, width, height);
			this.textBounds.grow(-8, -inset);
			this.textBounds.y++;
			drawcontext.drawText(this.getComboBoxModel().getItemText(this.getComboBoxModel().getSelection(), true), this.textBounds, 0L);
		}

		protected int getButtonOffset(int type)
		{
			return type != 2 ? 0 : 1;
		}

		protected int getButtonSize()
		{
			// The smallest of the view's width and height and getMaxSimpleSize, so the button
			// never overflows the view.
			return MathUtil.min(this.getViewRect().getWidth(), this.getViewRect().getHeight(), this.getMaxSimpleSize());
		}

		public View(ObjectShape fcv)
		{
			// The shape objects are created before addView so that the view is complete when the
			// control can reach it. The font gets its size and the UI locale's font name last.
			super(((SheetObject) fcv.getShape()).getModel(), fcv.m_adapter);
			this.textBounds = new Bounds();
			this.xPoints = new int[4];
			this.yPoints = new int[4];
			this.paintFont = new Font(fcv.m_adapter.getGroup());
			this.m_fcv = fcv;
			this.m_comboBox = (ComboBoxControl) this.m_fcv.m_fc;
			this.m_comboBox.addView(this);
			this.m_listener = this.m_fcv.m_ssView.getComboBoxListener(this);
			this.controller = new Controller(this);
			this.controller.setUndoAdapter(this.m_fcv.m_ssView.getController().getUndoAdapter());
			String s = LocaleUtil.getUIFont(this.getGroup().getUILocale());
			this.paintFont.setFont(160, s, false, false);
		}
	}

	/**
	 * Inner class, so each model is bound to one control; a copy is created on the destination
	 * control found through getDstCopy.
	 */
	public class Model extends ListControl2
	{
		/**
		 * maxLines and minWidth are stored here but read only through superGetMaxLines and
		 * superGetMinWidth; getMaxLines and getMinWidth ask the handler.
		 */
		int maxLines;
		int minWidth;
		int type;
		/**
		 * Receives item text, counts, selection and recalc calls; the public constructor sets a
		 * ListControl bound to this model.
		 */
		ListControl handler;
		boolean useSpecialColor;

		protected CopyableContainer sharedNewInstance(CopyInfo copyinfo)
		{
			return ((ComboBoxControl) ComboBoxControl.this.getDstCopy(copyinfo)).new Model(this, copyinfo);
		}

		protected void sharedCopy(CopySource copysource, CopyInfo copyinfo)
		{
			Model combomodel = (Model) copysource;
			this.maxLines = combomodel.maxLines;
			this.minWidth = combomodel.minWidth;
			this.type = combomodel.type;
			this.useSpecialColor = combomodel.useSpecialColor;
			// The handler is cloned with the same copy info, so the copy gets its own handler
			// object from the clone call.
			this.handler = (ListControl) combomodel.handler.clone(copyinfo);
			super.sharedCopy(copysource, copyinfo);
		}

		public CharBuffer getItemText(int index, boolean bRemoveCRLF)
		{
			return this.handler.getItemText(index, bRemoveCRLF);
		}

		public int getButtonColor()
		{
			// The worksheet's filter colour when the flag is set, otherwise 3.
			if (this.getUseSpecialColor())
				return Worksheet.getFilterColor();
			else
				return 3;
		}

		public ListControl getHandler()
		{
			return this.handler;
		}

		public int getMaxLines()
		{
			return this.handler.getMaxLines();
		}

		public int getMinWidth()
		{
			return this.handler.getMinWidth();
		}

		public int getNumItems()
		{
			return this.handler.getNumItems();
		}

		public int getSelection()
		{
			return this.handler.getSelection();
		}

		public int getType()
		{
			return this.type;
		}

		public boolean getUseSpecialColor()
		{
			return this.useSpecialColor;
		}

		public void recalc()
		{
			this.handler.recalc();
		}

		public void setHandler(ListControl listcontrol)
		{
			this.handler = listcontrol;
		}

		public void setMaxLines(int maxLines)
		{
			this.maxLines = maxLines;
		}

		public void setMinWidth(int minWidth)
		{
			this.minWidth = minWidth;
		}

		public void setSelection(int index, boolean bValidate)
		{
			this.handler.setSelection(index, bValidate);
		}

		public void setType(int type)
		{
			// Values outside 0..3 become 0, so setType(5) stores 0.
			if (type < 0 || type > 3)
				type = 0;
			this.type = type;
		}

		public void setUseSpecialColor(boolean flag)
		{
			this.useSpecialColor = flag;
		}

		/**
		 * The super-prefixed methods skip this class's overrides, which forward to the handler,
		 * and reach ListControl2's behaviour directly; the two min/max ones return the fields
		 * stored here.
		 */
		public CharBuffer superGetItemText(int index, boolean bRemoveCRLF)
		{
			return super.getItemText(index, bRemoveCRLF);
		}

		public int superGetMaxLines()
		{
			return this.maxLines;
		}

		public int superGetMinWidth()
		{
			return this.minWidth;
		}

		public int superGetNumItems()
		{
			return super.getNumItems();
		}

		public int superGetSelection()
		{
			return super.getSelection();
		}

		public void superRecalc()
		{
			super.recalc();
		}

		public void superSetSelection(int index, boolean bValidate)
		{
			super.setSelection(index, bValidate);
		}

		/**
		 * Starts from the defaults; sharedCopy then copies the source's values and handler.
		 */
		protected Model(Model combomodel, CopyInfo copyinfo)
		{
			super(combomodel, copyinfo);
			maxLines = 8;
			minWidth = 0;
			type = 0;
			useSpecialColor = false;
		}

		public Model(SheetObject shapeobject)
		{
			super(shapeobject);
			maxLines = 8;
			minWidth = 0;
			type = 0;
			useSpecialColor = false;
			this.setHandler(new ListControl(this));
		}
	}

}
