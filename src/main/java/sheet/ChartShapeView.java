/*
 * Hosts a chart as a shape on a sheet view: it builds the ChartView and ChartController for the
 * shape's chart model, keeps the chart view's scale in step with the sheet painter, and registers
 * the client adapter's chart view listener between init and uninit. A selection inside the chart
 * changes sizer hit testing and paint order. The title and series deletions wrap the model change
 * in a properties edit fired through the controller when it wants one. It also hosts a nested
 * drawing layer, lazily creating one DrawingPane2 and choosing shape views for embedded objects.
 */
package sheet;

import app.drawing.DrawingApiHost;
import app.drawing.DrawingClient2;
import app.drawing.DrawingGroup;
import app.drawing.DrawingPane;
import app.drawing.DrawingPane2;
import app.drawing.GroupView;
import app.drawing.InsertDeleteEdit;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSelection;
import app.drawing.ShapeView;
import app.paint.DrawContext;
import app.paint.Size;
import chart.Chart;
import chart.Chart2;
import chart.ChartController;
import chart.ChartDataSource;
import chart.ChartHost2;
import chart.ChartListener2;
import chart.ChartView;
import chart.SelectionState;
import view.AbstractComponent;
import view.ComponentView;
import view.UndoableChange;
import view.ViewController;

public class ChartShapeView extends ObjectShape implements ChartHost2 {
	DrawingPane2 drawingView;

	public ChartShapeView(BookView2 ssView, AbstractComponent mc) {
		super(ssView, mc);
	}

	/**
	 * Clears both chart and drawing selections; any Throwable is swallowed, so the call never
	 * fails.
	 */
	public void clearPrivateState() {
		try {
			SelectionState af = this.getSelectionInfo2();
			af.clearSelections(true);
			af.clearDrawingSelections();
		} catch (Throwable e) {
		}

	}

	/**
	 * True for a chart sheet or when the chart view holds a selection; isPaintOnTop reuses this so
	 * such charts paint above others.
	 */
	public boolean isPrivateState() {
		return this.getFcChartImpl().isChartSheet() || this.getSelectionInfo2().isSelection();
	}

	public Chart getChart() {
		return this.getFcChartImpl().chart;
	}

	public Chart2 getChartModel() {
		// The model is re-attached to the current chart view on each call; before createView has
		// run the cast view is null and the model is returned as is.
		Chart2 cm = this.getFcChartImpl().getChartModel();
		ChartView cv = this.getChartView();
		if (cv != null) {
			cm.setChartView(cv);
		}

		return cm;
	}

	public ChartImpl getFcChartImpl() {
		return (ChartImpl)this.getShape();
	}

	@Override
	public short hitSizers(int x, int y) {
		// Chart sheets never report a sizer hit.
		if (this.getFcChartImpl().isChartSheet()) {
		return 0;
	} else {
		// With a chart selection active, coordinates are made relative to the shape rectangle,
		// e.g. x 150 with left 100 is tested as 50.
		return this.getChartView().isChartSelection() ? 
				this.getSelectionInfo2().hitSizers(x - this.getRC().left, y - this.getRC().top, true) 
				: super.hitSizers(x, y);
		}
	}

	public boolean isPaintOnTop() {
		return this.isPrivateState();
	}

	public void init(ShapeImpl shape, boolean pushed, DrawingPane drawingView, GroupView gv) {
		super.init(shape, pushed, drawingView, gv);

		// Must be paired with the removal in uninit, which uses the same adapter listener.
		ChartListener2 viewListener = this.getClientAdapter().getChartViewListener();
		if (viewListener != null) {
			this.getChart().addViewListener(viewListener);
		}

	}

	public void uninit() {
		ChartListener2 viewListener = this.getClientAdapter().getChartViewListener();
		if (viewListener != null) {
			this.getChart().removeViewListener(viewListener);
		}

		// The listener is removed before the base uninit runs, while the chart is still reachable.
		super.uninit();
	}

	public void viewScaleChanged() {
		int scale = this.getPainter().m_view.getViewScale();
		this.getChartView().setScale(scale);
		if (this.drawingView != null) {
			// The nested drawing pane is told of the new scale only if it has been created.
			this.drawingView.viewScaleChanged();
		}

	}

	ViewController createController(SheetObject shape) {
		ChartController controller = new ChartController(this.getChartView());
		// Links the controller back into the chart view so both refer to each other.
		this.getChartView().setController(controller);
		return controller;
	}

	ComponentView createView(SheetObject shape) {
		Chart chart = (Chart)shape.getModel();
		ChartView chartView = new ChartView(chart, this.m_adapter);
		chartView.setViewSource(this);
		chartView.setScale(this.getPainter().m_view.getViewScale());
		// Chart selection is enabled only when this shape is the single selected shape.
		if(this.checkAllowSelection()) {
			chartView.setChartSelection();
		}

		this.getChartModel().setChartView(chartView);
		return chartView;
	}

	private SelectionState getSelectionInfo2() {
		return this.getChartView().getSelectionInfo();
	}

	private ChartView getChartView() {
		return (ChartView) this.m_view;
	}

	/**
	 * Yields null when the controller does not want an undoable edit.
	 */
	private UndoableChange createPropertiesEdit(int undoType) {
		return this.m_controller.wantsUndoableEdit()?
				InsertDeleteEdit.getPropertiesEdit(this.getPainter().m_view, undoType): null;
	}

	private void fireUndoableEdit(UndoableChange edit) {
		this.m_controller.fireUndoableEdit(edit);
	}

	private boolean checkAllowSelection() {
		ShapeSelection selection = this.getPainter().m_view.getSelection();
		return selection.getSelectionCount() == 1 && selection.getSelection(0) == this.getShape();
	}

	public void deleteAxisTitle(short dwId, int axGrpId) {
		try {
			// The edit is created before the title is removed; any Throwable from the deletion is
			// swallowed, unlike in deleteTitle.
			UndoableChange edit = this.createPropertiesEdit(1073741828);
			this.getChart().getAxisAPI(dwId, axGrpId).getTitle().delete();
			this.getFcChartImpl().getDataSource().deleteAxisTitle(dwId, axGrpId);
			this.fireUndoableEdit(edit);
		} catch (Throwable e) {
		}

	}

	public void deleteTitle() {
		UndoableChange edit = this.createPropertiesEdit(1073741828);
		this.getChart().getTitle().delete();
		this.getFcChartImpl().getDataSource().deleteTitle();
		this.fireUndoableEdit(edit);
	}

	public void deleteChart() {
		try {
			// Chart sheets are left alone; embedded charts are deleted by deleting the view's
			// selection.
			if (!this.getFcChartImpl().isChartSheet()) {
				this.getPainter().m_view.deleteSelection();
			}
		} catch (Throwable e) {
		}

	}

	public void deleteSeries(int series) {
		ChartImpl chartImpl = this.getFcChartImpl();
		ChartDataSource dataSource = chartImpl.getDataSource();
		// Only deletes when more than one series exists and the chart is not a pivot graph, so a
		// chart with one series is left unchanged.
		if (dataSource.getSeriesCount() > 1 && !chartImpl.isPivotGraph()) {
			UndoableChange edit = this.createPropertiesEdit(1073741828);
			dataSource.deleteSeries(series);
			this.fireUndoableEdit(edit);
		}

	}

	public DrawingApiHost createDrawingModelImpl(DrawingClient2 drawingView_) {
		return new FormControlSheet(drawingView_);
	}

	public ShapeView createShapeView(ShapeImpl shape, AbstractComponent mc) {
		// Picks the shape view by the embedded object's control kind; every other kind gets a
		// plain ObjectShape.
		switch(((SheetObject)shape).m_eControl) {
		case 32767:
			return new FieldButtonShape(this.m_ssView, mc);
		default:
			return new ObjectShape(this.m_ssView, mc);
		}
	}

	public DrawingPane2 getDrawingView(DrawingGroup dg, DrawingClient2 client) {
		// Created once and reused; its controller comes from the client's ChartController.
		if (this.drawingView == null) {
			this.drawingView = new DrawingPane2(dg, client);
			ChartController controller = (ChartController)client.getClientController();
			this.drawingView.setController(controller.createDrawingController(this.drawingView));
		}

		return this.drawingView;
	}

	/**
	 * The shape must be a ChartFieldButton; any other shape fails the cast.
	 */
	public void getPreferredSize(DrawContext g, ShapeImpl shape, Size pt) {
		((ChartFieldButton)shape).getPreferredSize(g, pt);
	}

	public boolean isAllowSelection() {
		try {
			// Selection is allowed exactly when the client view's check returns without throwing.
			this.m_ssView.getClientView().checkAllowSelection(this.getFcChartImpl(), (short)0);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public boolean isDrawingClient() {
		return true;
	}
}
