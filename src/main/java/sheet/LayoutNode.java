/*
 * Tree node that links a CellValue and an index to its parent node.
 */
package sheet;

import app.binary.CellValue;

class LayoutNode {
	
    CellValue	items	= new CellValue();
    int	    	index;
    LayoutNode	parent;
}
