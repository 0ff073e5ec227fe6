/*
 * Supplies data-field shapes by field and index, field counts and arrays per base axis, and a
 * label.
 */
package chart;

import app.binary.SparseArray;
import app.drawing.ShapeImpl;

public interface DataFieldProvider
{
	ShapeImpl getField( int field, int index );

	int getFieldCount( int baseAxis );

	SparseArray getFieldArray( int baseAxis );

	Label getLabel();
}
