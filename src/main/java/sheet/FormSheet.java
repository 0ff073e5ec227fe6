package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.EncryptionException;
import app.binary.FileRecoverable;
import app.drawing.ClientAnchor;
import app.drawing.DrawingGroup;
import app.drawing.DrawingClient3;
import app.drawing.ShapeImpl;
import app.drawing.ShapeObject;
import app.drawing.ShapeSheet;

/** A shape sheet holding form controls */
public class FormSheet extends ShapeSheet implements DrawingHost
{
	/**
	 * Create a blank form with the given shape container and shared decoder
	 * 
	 * @param anchorHost the <code>DrawingClient3</code> holding this sheet
	 * @param decoder the drawing group for shape storage and CAE
	 */
	public FormSheet(DrawingClient3 anchorHost, DrawingGroup decoder)
	{
		super(anchorHost, decoder);
	}

	/**
	 * Create a sheet with a binary shape decoder from a stream
	 * 
	 * @param anchorHost the <code>DrawingClient3</code> holding this sheet
	 * @param decoder the drawing group for shape storage and CAE
	 * @param binaryShapes id of binary shape data (if shapes)
	 * @param recoverable the source of the shape data
	 */
	public FormSheet(DrawingClient3 anchorHost, DrawingGroup decoder, int binaryShapes, FileRecoverable recoverable)
	{
		super(anchorHost, decoder, binaryShapes, recoverable);
	}

	/**
	 * Constructor for clones
	 * 
	 * @param original the sheet to clone
	 * @param copyInfo the means used to copy (cut / paste, insert, delete) and the options thereof
	 */
	protected FormSheet(FormSheet original, CopyInfo copyInfo)
	{
		super(original, copyInfo);
	}

	/**
	 * Create a clone of this sheet
	 * 
	 * @param copyInfo the vehicle used for the copy
	 * @return the new clone
	 */
	protected CopyableContainer sharedNewInstance(CopyInfo copyInfo)
	{
		// Clones are created as FormSheet, so the copy keeps this type.
		return new FormSheet(this, copyInfo);
	}

	/**
	 * Copy the shared state from the source
	 * 
	 * @param source the source container to clone (i.e. this)
	 * @param copyInfo the vehicle used for copying
	 */
	protected void sharedCopy(CopySource source, CopyInfo copyInfo)
	{
		// Only delegates, because FormSheet adds no shared state of its own.
		super.sharedCopy(source, copyInfo);
	}

	/** Insert a new form control (only charts are supported) */
	public ShapeImpl addFormControl(short id, ClientAnchor anchor) throws EncryptionException
	{
		// Checked before any shape is constructed.
		getClient().checkAllowNewShapes();

		ShapeImpl shp;

		switch(id)
		{
			// Id 5 is the only id that creates a shape; every other id returns null before
			// anything is added.
			case 5 : // chart control
				shp = new ChartImpl(Worksheet.fromDrawingClient(getClient()), anchor);
				break;
			default :
				return null; // result if illegal shape
		}

		((ChartImpl)shp).setDefaults();
		// Defaults are applied before the shape joins the sheet. The cast above holds because only
		// the chart branch reaches it.
		addShape(shp);

		return shp;
	}

	/** The instance of the sheet API for the Global Get / Set mechanism */
	protected ShapeSheet.API createApi()
	{
		return new API();
	}

	/** The API of this sheet */
	public class API extends ShapeSheet.API implements ChartHost
	{
		/** Open a <code>ChartFormulaSource</code> for creating a new chart */
		@Override
		public ChartFormulaSource addChart(Positionable drawingTrans) throws EncryptionException
		{
			// The shape returned from the chart id is cast to ChartFormulaSource.
			return (ChartFormulaSource)addFormControl(ControlTypes.eControlChart, drawingTrans);
		}

		/** {@inheritDoc} */
		@Override
		public ShapeObject addFormControl(ShortWrapper id, Positionable anchor) throws EncryptionException
		{
			// The lock covers both the shape creation and the lookup of its API object.
			getLock();
			try
			{
				ShapeImpl shp = FormSheet.this.addFormControl(id.getValue(), FormSheet.this.getClient().getClientAnchor(null, anchor));
				return shp == null ? null : shp.getAPI();
			}
			finally
			{
				releaseLock();
			}
		}
	}
}
