/*
 * Keeps a char array together with one weight per char taken from a collation table, and compares
 * keys by those weights rather than by the chars, so two texts that map to the same weights are
 * equal. The hash is computed once from the weights at construction and is checked before the
 * element-by-element comparison. Cloning shares the source's arrays and hash instead of copying
 * them.
 */
package app.binary;

/**
 * A text with the weights of its chars, by which names compare. (LockGroup names it StringToken.)
 */
public final class CollationKey extends ObjectUtil {
	public final char m_chars[];
	public final short m_weights[];
	protected CollationKey(CollationKey cClone,CopyInfo info) {
		this.m_chars = cClone.m_chars;
		this.m_weights = cClone.m_weights;
		this.hash = cClone.hash;
	}
	public CollationKey(LockGroup clientGroup, String chars) {
		this(WeightTable.getWeightTable(clientGroup),(chars != null)?chars.toCharArray():null);
	}
	public CollationKey(CollationTable table, String chars) {
		this(table,(chars != null)?chars.toCharArray():null);
	}
	
	public CollationKey(CollationTable table,char [] chars) {
		this.m_chars = chars;
		this.m_weights = table.getParseWeights(m_chars);
		hash = computeHash(this.m_weights);
	}

	public CollationKey(CollationTable table, String cppExpression, int start, int count) {
		// Takes count chars from start and trims them before weighting, so start 0 and count 7 on
		// "  abc  " weigh only "abc".
		this(table,(cppExpression != null)?cppExpression.substring(start,start+count).trim().toCharArray():null);
	}
	
	public CopySource clone(CopyInfo info) {
		return new CollationKey(this,info);
	}

	public boolean equalsWeights(short [] weights) {
		if (m_weights.length != weights.length) {
			return false;
		}
		short [] tmpWeights = m_weights;
		for (int i = m_weights.length; --i >= 0;) {
			if (tmpWeights[i] != weights[i]) {
				return false;
			}
		}
		return true;
	}

	private static int computeHash(short [] weights) {
		int hash = 0;
		if (weights != null) {
			for (int i = weights.length; --i >= 0;) {
				// Rotates the hash left by four bits, then XORs in the weight as an unsigned
				// 16-bit value, so a weight of -1 adds 0xffff rather than a sign-extended
				// 0xffffffff; null weights give a hash of 0.
				hash = (hash << 4 | hash >>> 28) ^ (weights[i] & 0xffff);
			}
		}
		return hash;
	}

	protected final int hash;

	public int hashCode() {
		return hash;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		CollationKey other = (CollationKey)obj;
		// A differing hash rejects cheaply before the weights are compared one by one.
		return hash == other.hash && equalsWeights(other.m_weights);
	}
	public boolean equals(CopySource cClone) {
		if (this == cClone) {
			return true;
		}
		CollationKey other = (CollationKey)cClone;
		return hash == other.hash && equalsWeights(other.m_weights);
	}
	
	public String toString() {
		return new String(this.m_chars);
	}
	
}
