/*
 * Steers formula evaluation past a branch based on a logical value: true continues with the next
 * token, false jumps to m_goto. In array mode it checks whether any cell is true.
 */
package formula;

import app.binary.CellMatrix;
import app.binary.CellValue;
import sheet.CopyOptions;

/**
 * An internal 'if' evaluation token that continues with the next token or
 * jumps depending on a logical value.
 */
public class ShortCircuitToken extends JumpToken {
	/**
	 * Changes what happens on false: the scalar path calls incVal before the jump, and the array
	 * path then leaves the value unzeroed; write emits a different jump target.
	 */
	boolean negated;

	public FormulaToken clone(CopyOptions options) {
		ShortCircuitToken st = new ShortCircuitToken();
		st.m_goto = m_goto;
		st.mode = mode;
		st.role = role;
		st.negated = negated;
		return st;
	}

	public void evaluate(FormulaEvaluator cc) throws InterruptedException {
		if (mode == scalarMode) {
			ResultValue vr = cc.getPostDecVal();
			if (vr.isLogical() || vr.checkLogical(cc, false)) {
				if (vr.getLogical())
					cc.m_calcToken = m_next;
				else {
					if (negated)
						cc.incVal();
					cc.m_calcToken = m_goto;
				}
			} else { // not Boolean
				// A non-logical value is kept, and evaluation goes to the jump target of the token
				// just before m_goto when that token is a JumpToken, otherwise to m_goto.
				cc.incVal();
				FormulaToken pt;
				for (pt = m_next; pt.m_next != m_goto;)
					pt = pt.m_next;
				cc.m_calcToken = pt instanceof JumpToken ? ((JumpToken) pt).m_goto
						: m_goto;
			}
		} else {
			ResultValue vr = cc.m_val;
			vr.checkROArray();
			CellMatrix m = vr.m_roArray;
			boolean t = false, f = false;
			for (int r = m.getRowCount(); r-- > 0;) {
				CellValue[] r2 = m.getRow(r);
				for (int c = m.getColCount(); c-- > 0;) {
					CellValue v = r2[c];
					if (v.isLogical() || v
							.checkNumber(cc.m_calcEngine.m_group))
						if (v.getLogical())
							t = true;
						else
							f = true;
				}
			}
			// Any true cell takes the next-token path; only when none is true is the jump taken.
			vr.setSpecialIsAnyTrueFalse(t, f);
			if (t)
				cc.m_calcToken = m_next;
			else {
				cc.m_calcToken = m_goto;
				if (!negated)
					cc.getPreIncVal().setZero();
			}
		}
	}

	public void write(FormulaWriterBase fw) {
		fw.putToken(getToken());
		fw.putByte(0x02);
		FormulaToken r;
		// When negated, the written offset points at the token just before m_goto instead of
		// m_goto itself.
		if (negated)
			for (r = m_next; r.m_next != m_goto;)
				r = r.m_next;
		else
			r = m_goto;
		fw.putTokenOffset(r, 0);
	}
}
