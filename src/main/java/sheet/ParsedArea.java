package sheet;

import app.binary.CollationTable;
import app.binary.FormatGroup;

/**
 * A parser for in-formula cell areas (aka "cell references")
 */
public class ParsedArea extends CellRange2 {
	/**
	 * Flag bits per endpoint: 1 means the column is absolute ($), 2 means the row is absolute, 4
	 * means the row is missing, 8 means the column is missing.
	 */
	boolean areaFlag;
	
	byte[] flags = new byte[2];
	int[]  rows = new int[2];
	int[]  cols = new int[2];

	/**
	 * Attempts to parse a cell address or area from the given Format string
	 * and copies the result to the given range on success.
	 */
	public boolean cvtArea(FormatGroup group, CellRange2 ref, boolean fOrderEndpoints) {	
		// ref is written only when parsing succeeds.
		boolean fArea = cvtArea(group, fOrderEndpoints);
		if (fArea) 
			ref.copy(this);
		return fArea; 
	}

	/**
	 * Attempts to parse a cell address or area from the given Format string
	 * and applies same to internal CellRange2 referent.
	 */
	public boolean cvtArea(FormatGroup group, boolean fOrderEndpoints) {	
		boolean fNoTwoDot = false;
		int index 		    = group.m_nNext;
		CollationTable wt   = group.m_wt;
		
		areaFlag 		    = false;
		
		if (parseEndpoint(group, 0)) {
			int last = group.m_nNext;
			if (!group.atEnd()) {
				short weight = group.m_weights[group.m_nNext];
				if (weight == ':' || weight == '.') {
					++group.m_nNext;
					if (!group.atEnd()) {
						// A single '.' sets fNoTwoDot, while ".." is consumed as one separator.
						if (weight == '.') {
							// accept a two dot range as well ...
							if (group.m_weights[group.m_nNext] == '.')
								++group.m_nNext;
							else
								fNoTwoDot = true;
						}
						
						if (parseEndpoint(group, 1)) {
							
							if (fOrderEndpoints) {
								// Endpoints are ordered before the missing-parts checks below.
								if (rows[0] > rows[1]) {
									int n = rows[0];
									rows[0] = rows[1];
									rows[1] = n;
									
									// Transpose the absolute flags
									int mask = (flags[0] ^ flags[1]) & 2;
									flags[0] ^= mask;
									flags[1] ^= mask;
								}
								
								if (cols[0] > cols[1]) {
									int n = cols[0];
									cols[0] = cols[1];
									cols[1] = n;
									
									// Transpose the absolute flags
									int mask = (flags[0] ^ flags[1]) & 1;
									flags[0] ^= mask;
									flags[1] ^= mask;
								}
							}
							
							areaFlag = true;
						}
					}
				}
			}
			
			// A lone endpoint is accepted only when both its row and column are present. It is
			// copied into both corners, and the position is rewound to before any consumed
			// separator.
			if (!areaFlag) {
				if ((flags[0] & 0xC) == 0) {
					flags[1] = flags[0];
					rows[1] = rows[0];
					cols[1] = cols[0];
					group.m_nNext = last;
					set(rows[0], cols[0], rows[1], cols[1]);
					
					return true;
				}
			}
			else {
				// Both endpoints must have the same missing parts
				if ((flags[0] & 0xC) == (flags[1] & 0xC)) {
					// A single dot area ref is accepted only if both endpoints are complete
					if (!fNoTwoDot || (flags[0] & 0xC) == 0) { 
						set(rows[0], cols[0], rows[1], cols[1]);
						
						return true;
					}
				}
			}
		}
		
		// On failure, the input position is restored to where parsing began.
		group.m_nNext = index;
		
		return false;
	}
	
	/**
	 * Attempts to parse a single cell address from the format starting at
	 * the current position and saves it to the given cell address on success.
	 */	
	public boolean cvtRCNr(FormatGroup group, CellPosition ref) {
		boolean fNr = cvtArea(group, false);
		// Only a complete, single-cell reference counts; areas are rejected.
		if (areaFlag)
			fNr = false;
		else if ((flags[0] & 0xC) != 0)
			fNr = false;
		else if (fNr) {
			ref.row = getRow1();
			ref.col = getCol1();
		}
		
		return fNr;
	}

	/**
	 * Whether or not the first column of the cell address or area is relative to the current cell position.
	 */	
	public boolean isCol1Relative() {
		return (flags[0] & 1) == 0;
	}

	/**
	 * Whether or not the second column of the cell address or area is relative to the current cell position.
	 */	
	public boolean isCol2Relative() {
		return (flags[1] & 1) == 0;
	}

	/**
	 * Whether this is an area address (whether it specifies a colon or . or .. between the end points)
	 */	
	public boolean isArea() {
		return areaFlag;
	}

	/**
	 * Whether or not the first row of the cell address or area is relative to the current cell position.
	 */	
	public boolean isRow1Relative() {
		return (flags[0] & 2) == 0;
	}

	/**
	 * Whether or not the second row of the cell address or area is relative to the current cell position.
	 */	
	public boolean isRow2Relative() {
		return (flags[1] & 2) == 0;
	}

	/**
	 * Parses an endpoint of a cell area
	 */
	boolean parseEndpoint(FormatGroup group, int pos) {
		CollationTable wt = group.m_wt;
		int mask = 0;
		
		int last = group.m_nNext;
		
		boolean paren;
		
		int col;
		// A $ before a missing column is taken as the row's $ instead.
		paren = group.clipChar((short) ('$'));
		col = parseColumn(group);
		if (col >= 0) {
			if (paren)
				mask |= 1;
			paren = group.clipChar((short) ('$'));
		}
		else {
			// no column
			mask |= 9;
		}
		
		int row;
		row = parseRow(group);
		if (row >= 0) {
			if (paren)
				mask |= 2;
		}
		else {
			// A $ with no row after it invalidates the column, so "A$" fails.
			if (paren)
				col = -1;
			
			// A missing row also sets the absolute-row bit.
			mask |= 6;
		}
		
		if (row >= 0 || col >= 0) {
			short weight = group.getNextWeightWithoutAdvance();
			
			// Disallow labels that continue with letters, digits or other name characters
			if (!wt.isLetterOrDigit(weight) && weight != '_' && weight != '\\' && weight != '?' && weight != '!' && !wt.isCombiningChar(weight)) {			
				flags[pos] = (byte) mask;
				
				// A missing row or column is opened to the full extent: 0 for the first endpoint,
				// and 1073741823 or 32767 for the second. For example, "A:B" spans rows
				// 0..1073741823.
				rows[pos] = row < 0 ? (pos != 0 ? 1073741823 : 0) : row;
				cols[pos] = col < 0 ? (pos != 0 ? 32767 : 0) : col;
				
				return true;
			}
		}
		
		group.m_nNext = last;
		
		return false;
	}
	
	/**
	 * Parses column letters (A..Z); returns the zero-based column or -1.
	 */
	static final int parseColumn(FormatGroup group) {
		CollationTable wt = group.m_wt;
		
		int last = group.m_nNext;

		int n;
		long col = 0;
		
		for (n = last; n < group.m_nLength; ++n) {
			short weight = group.m_weights[n];
			if (weight > 'Z' || weight < 'A')
				break;
			// Letters are read as bijective base 26: "AB" = 1*26+2 = 28, returned as column 27.
			col = col * 26 + weight - 'A' + 1;
		}
		
		// Up to 32768 columns are allowed; with no letters or too large a value, the position is
		// left unchanged and -1 is returned.
		if (col > 0 && col <= 32768)
			group.m_nNext = n;
		else
			col = 0;
		
		return (int) col - 1;
	}

	/**
	 * Parses a row number; returns the zero-based row or -1.
	 */
	static final int parseRow(FormatGroup group) {
		// Rows 1..1073741824 in the text become 0..1073741823.
		if (group.clipIntWithoutSign(1, 1073741824))
			return group.m_nInt - 1;
		else
			return -1;

	}
}
