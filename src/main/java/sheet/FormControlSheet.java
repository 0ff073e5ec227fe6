/*
 * Adds form controls to the active drawing through a FormControlFactory built for the book view
 * and a control type. A control is either placed at once at an anchor or drawn interactively by
 * the drawing controller. Both paths first call checkAllowNewShapes on the active drawing client.
 * The inner API exposes these calls as a DrawingModel, taking the host lock around each. getAPI
 * returns null until createAPI has run.
 */
package sheet;

import app.binary.EncryptionException;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;
import app.drawing.ClientAnchor;
import app.drawing.DrawingApiHost;
import app.drawing.DrawingClient2;
import app.drawing.DrawingModel;
import app.drawing.ShapeImpl;
import app.drawing.ShapeObject;

public class FormControlSheet extends DrawingApiHost
{
	private API api;
	
	public FormControlSheet(DrawingClient2 clientsheet)
	{
		super(clientsheet);
	}
	
	/**
	 * The permission check runs before any factory or shape is built.
	 */
	public ShapeImpl addFormControl(short word0, ClientAnchor cr) throws EncryptionException
	{
		m_clientView.getActiveDrawingClient().checkAllowNewShapes();
		FormControlFactory fcf = new FormControlFactory(BookView2.fromClientView(this.m_clientView), word0);
		ShapeImpl fcv = this.m_clientView.getActiveDrawing().addFormControl(fcf, cr);
		return fcv;
	}
	
	
	public void createAPI()
	{
		this.api = new API();
	}
	
	public void drawFormControl(short typeFC) throws EncryptionException
	{
		this.m_clientView.getActiveDrawingClient().checkAllowNewShapes();
		FormControlFactory fcf = new FormControlFactory(BookView2.fromClientView(this.m_clientView), typeFC);
		this.m_dgController.drawFormControl(fcf);
	}
	
	public DrawingModel getAPI()
	{
		return api;
	}
	
	public short getDrawingModeFormControl()
	{
		// -1 unless the controller's drawing mode type is 2; then it is the form type of the
		// factory in use.
		return m_dgController.getDrawingModeType() != 2 ? (short) -1 : ((FormControlFactory) m_dgController.getDrawingModeFormControlFactory()).formType;
	}
	
	
	public class API extends DrawingApiHost.API implements DrawingHost2
	{
		public ChartFormulaSource addChart(Positionable positionable) throws EncryptionException
		{
			// The shape added for the chart control type is cast to ChartFormulaSource.
			return (ChartFormulaSource) addFormControl(ControlTypes.eControlChart, positionable);
		}
		
		public ShapeObject addFormControl(ShortWrapper shortwrapper, Positionable positionable) throws EncryptionException
		{
			this.getLock();
			try
			{
				// The positionable becomes a client anchor of the active drawing; the finally
				// releases the lock even when adding fails.
				return FormControlSheet.this.addFormControl(shortwrapper.getValue(), FormControlSheet.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, positionable)).getAPI();
			}
			finally
			{
				this.releaseLock();
			}
		}
		
		public Positionable createShapeAnchor(double x1, double y1, double x2, double y2) throws ErrorDefinitions
		{
			this.getLock();
			DrawingAnchor anchor = new DrawingAnchor();
			anchor.setPosition(x1, y1, x2, y2);
			Positionable ret = anchor;
			this.releaseLock();
			return ret;
		}
		
		public void drawFormControl(ShortWrapper shortwrapper) throws EncryptionException
		{
			this.getLock();
			try
			{
				FormControlSheet.this.drawFormControl(shortwrapper.getValue());
			}
			finally
			{
				this.releaseLock();
			}
		}
		
		public ShortWrapper getDrawingModeFormControl() throws LocalizedException
		{
			this.getLock();
			// The short form type, -1 included, is converted by SheetRefs into a ShortWrapper.
			ShortWrapper sw = SheetRefs.getEFormControl(FormControlSheet.this.getDrawingModeFormControl());
			this.releaseLock();
			return sw;
		}
		
		public API()
		{
		}
	}
}
