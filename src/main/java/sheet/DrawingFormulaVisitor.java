/*
 * Marks the formulas in drawing shapes as used during a formula fix-up pass. The constructor
 * registers the visitor as a listener on the book that owns the edit's drawing group, and die
 * removes it, so die must be called to end that registration. visitAllFormulas acts only when
 * bFixUpInsert is set, and passes fixUpOpcode on to each shape's options.
 */
package sheet;

import app.drawing.InsertDeleteEdit;
import app.drawing.ShapeImpl;
import app.drawing.ShapeOptions;
import app.drawing.ShapeSheet;
import app.drawing.Terminable;

public class DrawingFormulaVisitor implements FormulaVisitor, Terminable
{

    InsertDeleteEdit drawings;

    public DrawingFormulaVisitor(InsertDeleteEdit edit)
    {
        this.drawings = edit;
        Book.fromDrawingGroupClient(edit.getDrawingGroup().m_client).addListener(this);
    }

    public void visitAllFormulas(final boolean bFixUpInsert,
        final boolean bFixUpMove, final boolean bRemoveSOT,
        final short fixUpOpcode) throws InterruptedException
    {
        if(bFixUpInsert){
        	// Drawings and the shapes inside each patriarch group are walked from last to first.
        	for(int i=drawings.getDrawingCount();i-->0;){
        		ShapeSheet shapesheet = drawings.getDrawing(i);
        		for (int j=shapesheet.getPatriarchGroupShape().m_shapes.getSize(); j-->0;){
        			Object object = shapesheet.getPatriarchGroupShape().m_shapes.getObject(j);
        			// Empty shape slots and shapes without options are skipped.
        			if(object!=null)
        			{
        				ShapeOptions anchor = ((ShapeImpl)object).m_cd;
        				if(anchor!=null)
        				{
        					((ShapeAnchor)anchor).markFormulasUsed(fixUpOpcode);
        				}
        			}
        		}
	        }
        }
	}

    public void die()
    {
        Book.fromDrawingGroupClient(drawings.getDrawingGroup().m_client).removeListener(this);
    }

} // end of DrawingFormulaVisitor class
