/*
 * Shows a chart as a view component. When created with a parent it registers as a chart listener,
 * and every change callback goes to a lazily created ChartContext2 that holds scale, size and
 * layout state. Layout, paint and print work through that context. Scale changes refresh the
 * layout and notify the chart's view listeners. As a DrawingClient2 it hosts a drawing layer over
 * the chart and reports one fixed pane. Selection state, the UI helper and the event object are
 * created on first use. Locking goes through the component group, and destroy unregisters the
 * listener and drops all references.
 */
package chart;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.EncryptionException;
import app.binary.FilePrintException;
import app.binary.LocalizedException;
import app.drawing.ArgEvaluator;
import app.drawing.DrawingApiHost;
import app.drawing.DrawingClient;
import app.drawing.DrawingClient2;
import app.drawing.DrawingClient3;
import app.drawing.DrawingModel;
import app.drawing.DrawingPane2;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSelection;
import app.drawing.ShapeSheet;
import app.drawing.ShapeView;
import app.drawing.TextboxEditor;
import app.paint.Bounds;
import app.paint.DrawContext;
import app.paint.ObjectBounds;
import app.paint.Palette;
import app.paint.Point2;
import view.AbstractComponent;
import view.ComponentView;

public class ChartView extends ComponentView implements ChartListener, DrawingClient2 {

    private Chart chart;
    private ChartContext2 chartContext;
    private SelectionState selectionState;
    private ChartEvent2 chartEvent;
    private DrawingApiHost drawingApiHost;
    /**
     * True only when the view was built with a parent. Only then is it registered as a chart
     * listener that destroy must remove.
     */
    private boolean destroy;
    private ChartHost2 viewSource;
    private SelectionState2 uiHelper;

    /**
     * Set by ensureDrawingContext and cleared by releaseDrawingContext.
     */
    DrawContext drawContext;
    /**
     * Accumulates bit flags OR'd in by requestFixup.
     */
    private int fixupDrawingScale;

    public ChartView( Chart chart, AbstractComponent parent ) {
        super( chart, parent );
        destroy = parent != null;
        this.chart = chart;
        if( destroy ) {
            this.chart.addChartListener( this );
        }
    }
    /**
     * Chart views take no part in container copying; all three copy hooks throw.
     */
    @Override
    protected CopyableContainer sharedNewInstance( CopyInfo info ) {
        throw new UnsupportedOperationException();
    }
    @Override
    protected void sharedCopy( CopySource src, CopyInfo copyInfo ) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void clientCopy( CopySource src, CopyInfo copyInfo ) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void destroy() {
        // Unregisters only if the constructor registered, and holds the group lock while removing
        // the listener.
        if( chart != null && destroy ) {
            getLock();
            chart.removeChartListener( this );
            releaseLock();
        }
        chart = null;
        chartContext = null;
        selectionState = null;
        chartEvent = null;
        viewSource = null;
        drawingApiHost = null;
        uiHelper = null;
        super.destroy();
    }
    public DrawingModel getDrawingModel(){
        // The drawing host is created on first use; this needs viewSource to have been set.
        ensureShapeView();
        return drawingApiHost.getAPI();
    }
    Chart getChart() {
        return chart;
    }
    /**
     * Every scale, layout, paint and event path goes through this single lazily created context.
     */
    ChartContext2 getScaleState() {
        if( chartContext == null ){
            chartContext = new ChartContext2( chart, this );
        }
        return chartContext;
    }
    @Override
    public Palette getPalette(){
        return getModelSource().getPalette();
    }
    public int getScale(){
        return getScaleState().getScale();
    }
    public void setScale( int scale ){
        getLock();
        final ChartContext2 state = getScaleState();
        // Refreshes only on a real change. Refresh invalidates the layout, notifies view listeners
        // and marks the model modified.
        if( state.getScale() != scale ) {
            state.setScale( scale );
            refresh( true );
        }
        releaseLock();
    }
    public boolean hasUIHelper(){
        return uiHelper != null;
    }
    public SelectionState2 getUIHelper(){
        if( uiHelper == null ){
            uiHelper = new SelectionState2( this );
        }
        // Validated on each fetch so callers get a current helper. Selection changes and
        // modified() mark it invalid.
        uiHelper.validate();
        return uiHelper;
    }
    private void invalidateUIHelper(){
        if( hasUIHelper() ){
            uiHelper.invalidate();
        }
    }
    public ChartHost2 getViewSource(){
        return viewSource;
    }
    public void setViewSource( ChartHost2 chartHost2 ){
        viewSource = chartHost2;
    }
    @Override
    public void layoutView() {
        super.layoutView();
        updateDrawingModel();
        final ChartContext2 state = getScaleState();
        final Point2 point2 = state.getGlobalPoint();
        state.getInnerSize( point2 );
        final int nInnerW = point2.x;
        final int nInnerH = point2.y;
        // getClientRect writes the current client rectangle into state, so the previous rectangle
        // must be captured here first.
        Bounds bounds = state.getGlobalRectangle( state );
        getClientRect( state );
        if( !bounds.equals( state ) ){
            state.invalidateLayout();
            invalidateOverlays();
            // Rescale the drawing layer to the new inner size.
            if( hasActiveDrawing() && !bounds.isEmpty() ) {
                // The inner size is read again after the rectangle changed, so each ratio divides
                // the new size by the old one.
                state.getInnerSize( point2 );
                final int nInnerW2 = point2.x;
                final int nInnerH2 = point2.y;
                chart.fixupDrawingScale( (double)nInnerW2 / (double)nInnerW, (double)nInnerH2 / (double)nInnerH );
            }
        }
        // The point and rectangle borrowed from the context are given back on every path, changed
        // or not.
        state.releaseGlobalPoint();
        state.releaseGlobalRectangle();
    }
    public void paint( DrawContext context, int mode, int x, int y, int viewFlags ) {
        final SelectionState sel = getSelectionInfo();
        // When printing with an unsized context, it is filled from the client rectangle so
        // preparePaint has real dimensions.
        if( context.isPrinting() && getScaleState().width == 0 && getScaleState().height == 0 ) {
            getClientRect( getScaleState() );
        }
        getScaleState().preparePaint( context, sel );
        super.paint( context, mode, x, y, viewFlags );
        // The selection is painted after the view content so it appears on top.
        sel.paintSelection( context );
    }
    public void print( boolean bPrintPreview, Object printTarget ) throws FilePrintException, LocalizedException {
        getLock();
        try {
            new ChartPrinter( chart, this.getAdapter(), this, printTarget ).filePrint(bPrintPreview, true);
        } finally {
            // The print state is reset and the lock released even if printing throws.
            getScaleState().resetAfterPrint();
            releaseLock();
        }
    }
    public boolean isChartSelection() {
        return this.getSelectionInfo().isChartSelection();
    }
    public void setChartSelection(){
        this.getSelectionInfo().setChartSelection();
    }
    public SelectionState getSelectionInfo(){
        if( selectionState == null ){
            this.selectionState = new SelectionState( this );
        }
        return selectionState;
    }
    /**
     * Listeners get the shared event object, and the UI helper is invalidated whether or not any
     * listener exists.
     */
    void notifySelectionChanged(){
        if( hasViewListeners() ){
            final int nCount = chart.getViewListenerCount();
            for ( int i0 = 0; i0 < nCount; ++i0 ) {
                chart.getViewListener( i0 ).selectionChanged( chartEvent );
            }
        }
        invalidateUIHelper();
    }
    void notifyViewChanged(){
        if( hasViewListeners() ){
            final int nCount = chart.getViewListenerCount();
            for ( int i0 = 0; i0 < nCount; ++i0 ) {
                chart.getViewListener( i0 ).viewChanged( chartEvent );
            }
        }
    }
    /**
     * Creates the event lazily, only when listeners exist, so the loops that call this always pass
     * a non-null event.
     */
    private boolean hasViewListeners(){
        final boolean result = chart.getViewListenerCount() > 0;
        if( result ){
            if( chartEvent == null ){
                chartEvent = new ChartEvent2( this );
            }
        }
        return result;
    }
    private void updateDrawingModel(){
    }
    private ChartHost getModelSource(){
        return chart.getModelSource();
    }
    private void ensureShapeView(){
        if( drawingApiHost == null ){
            // The drawing host's view goes into overlay slot 0 so it draws over the chart.
            drawingApiHost = viewSource.createDrawingModelImpl( this );
            addOverlay( 0, drawingApiHost.getView() );
        }
    }
    private void refresh(boolean bInvalidate){
        if( bInvalidate ){
            // Invalidating the layout makes the next layout pass recompute sizes under the new
            // scale.
            getScaleState().invalidateLayout();
            invalidate();
        }
        notifyViewChanged();
        getModelSource().modified();
    }
    void releaseDrawingContext() {
        if( drawContext != null ){
            release( drawContext );
            drawContext = null;
        }
    }
    /**
     * Returns whether a context is available. A newly acquired context takes the view's current
     * scale.
     */
    boolean ensureDrawingContext() {
        if( drawContext == null ){
            drawContext = getDC();
            if( drawContext != null ){
                drawContext.setScale( getScale() );
            }
        }
        return drawContext != null;
    }
    /**
     * Flags accumulate across calls until the deferred GUI update.
     */
    void requestFixup( int nFlag ){
        fixupDrawingScale |= nFlag;
        super.updateGUILater();
    }
    public boolean canEditPasteShapes() {
        return false;
    }
    public void checkAllowSelection( ShapeImpl shape, short nByFilter ) throws EncryptionException {
    }
    public ShapeSheet getActiveDrawing(){
        return (ShapeSheet)chart.getDrawing();
    }
    public DrawingClient3 getActiveDrawingClient(){
        return chart;
    }
    /**
     * The view exposes one pane, index 3. getPane and isVisiblePane agree with this.
     */
    public int getActivePane(){
        return 3;
    }
    public DrawingClient getClientPainter( int nPaneIndex ){
        // The scale context doubles as the pane painter; it is first pointed at this view.
        final ChartContext2 drawContext = getScaleState();
        drawContext.setView( this );
        return drawContext;
    }
    public TextboxEditor getClientController(){
        return (ChartController)getController();
    }
    public ShapeSelection getDrawingSelection(){
        return this.getSelectionInfo().getSelectionHelper();
    }
    public DrawingPane2 getDrawingView(){
        return viewSource.getDrawingView( ( (ShapeSheet)chart.getDrawing() ).m_dgg, this );
    }
    public void getLock(){
        getGroup().getLock();
    }
    public int getPane( int a, int b ) {
        return getPane(a, b, false);
    }
    public int getPane( int a, int b, boolean c ){
        return 3;
    }
    public void getPaneBounds( int index, ObjectBounds bounds ){
        final ChartContext2 context = getScaleState();
        // Pane bounds are always the full context size at the origin, whatever the index.
        bounds.set( 0, 0, context.width, context.height );
    }
    public ArgEvaluator getUndoableObject(){
        return null;
    }
    public int getViewScale(){
        return getScale();
    }
    public boolean hasActiveDrawing(){
        // Requires viewSource to be set, and is true only if it accepts drawing clients and the
        // chart has a drawing.
        return viewSource.isDrawingClient() && chart.hasDrawing();
    }
    public boolean isHSplit(){
        return false;
    }
    public boolean isVSplit(){
        return false;
    }
    public boolean isScrollable(){
        return false;
    }
    public boolean isVisiblePane( int nPaneIndex ){
        return nPaneIndex == 3;
    }
    public ShapeView newShapeView( ShapeImpl shapeImpl, AbstractComponent abstractComponent) {
        return viewSource.createShapeView( shapeImpl, abstractComponent );
    }
    public void release( ShapeView shapeView ){
    }
    public void releaseLock(){
        getGroup().releaseLock();
    }
    public void setActivePane( int nPaneIndex ){
    }
    public Object saveViewState(){
        return getScaleState().saveState();
    }
    public void restoreViewState( Object state ){
        // The saved object from saveViewState must be a SelectionState3, since it is cast here.
        getScaleState().restoreState( (SelectionState3)state );
    }
    public void axisChanged( ChartEvent event ){
        // Every chart listener callback below forwards the event unchanged to the context's
        // handleChange.
        getScaleState().handleChange( event );
    }
    public void chartChanged( ChartEvent event ){
        getScaleState().handleChange( event );
    }
    public void dataChanged( ChartEvent event ){
        getScaleState().handleChange( event );
    }
    public void dataPointChanged( ChartEvent event ){
        getScaleState().handleChange( event );
    }
    public void legendChanged( ChartEvent event ){
        getScaleState().handleChange( event );
    }
    public void modified(){
        invalidateUIHelper();
    }
    public void plotChanged( ChartEvent event ){
        getScaleState().handleChange( event );
    }
    public void seriesChanged( ChartEvent event ){
        getScaleState().handleChange( event );
    }
    public void titleChanged( ChartEvent event ){
        getScaleState().handleChange( event );
    }
}
