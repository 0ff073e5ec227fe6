package app.binary;

import java.text.CharacterIterator;

//**************************************************************************
//
//    CharArrayIterator
//
//**************************************************************************
	public class CharArrayIterator extends ChartData implements CharacterIterator, Cloneable
{

	/**
	 * Constructs an iterator over the given text.
	 */
	public CharArrayIterator(CharBuffer buf) {
		// Covers the buffer's first m_nLength chars, starting at index 0.
		this(buf.m_chars, 0, buf.m_nLength, 0);
	}

	@Override
	public void copy(CopySource cs, CopyInfo info) {
		CharArrayIterator cai = (CharArrayIterator) cs;
		// Shares the source's char array instead of duplicating it.
		this.chars = cai.chars;
		this.begin = cai.begin;
		this.m_nLength = cai.m_nLength;
		this.m_chars = cai.m_chars;
		this.pos = cai.pos;
	}

	/**
	 * Sets the iterator to the first character in its range of iteration, and
	 * returns that character, or DONE if the range is empty.
	 */
	public char first() {
		pos = begin;
		if (pos >= m_chars)
			return DONE;
		return chars[begin];
	}

	/**
	 * Sets the iterator to the last character in its range of iteration, and
	 * returns that character, or DONE if the range is empty.
	 */
	public char last() {
		pos = m_chars;
		if (begin >= m_chars)
			return DONE;
		// When the range is empty pos is left at the end index; otherwise it moves to the last
		// char.
		return chars[--pos];
	}

	/**
	 * Returns the character at the iterator's position.
	 */
	public char current() {
		if (pos >= m_chars)
			return DONE;
		return chars[pos];
	}

	/*-----------------------------------------------------------------------
	 *    I T E R A T O R    O P E R A T I O N S
	 *-----------------------------------------------------------------------*/

	/**
	 * Advances the iterator to the next character in the range of iteration.
	 * Once the last character is reached, the iterator stays on it and returns
	 * DONE.
	 */
	public char next() {

		// m_nLength is the last index, so at the last char this returns DONE and keeps pos there.
		if (pos < m_nLength)
			return chars[++pos];
		pos = m_nLength;
		return DONE;
	}

	/**
	 * Moves the iterator to the previous character in the range of iteration,
	 * and returns the character at that position. The iterator stops at the
	 * beginning of the range, and returns DONE every time the range start is
	 * reached by this method.
	 */
	public char previous() {
		if (pos <= begin)
			return DONE;
		return chars[--pos];
	}

	/**
	 * Sets the iterator to a new position in its range of iteration, and returns
	 * the character at the new position, or DONE if the position is the end
	 * index.
	 * 
	 * @exception IllegalArgumentException
	 *                Thrown to indicate that the given index is not within the
	 *                iterator's range of iteration, that is, it is neither within
	 *                the iteration range nor at the one-past-the-end
	 *                position, that is:
	 * 
	 *                <pre>
	 *        index &lt; getBeginIndex() || index &gt; getEndIndex().
	 *                </pre>
	 */
	public char setIndex(int position) {
		// The end index itself is allowed and yields DONE.
		if (position < begin || position > m_chars) {
			throw new IllegalArgumentException();
		}
		pos = position;
		if (position >= m_chars)
			return DONE;
		return chars[pos];
	}

	/**
	 * Returns the start index of the range of iteration.
	 */
	public int getBeginIndex() {
		return begin;
	}

	/**
	 * Returns the end index of the range of iteration. The character at this
	 * index is not part of the iteration range.
	 */
	public int getEndIndex() {
		return m_chars;
	}

	/**
	 * Returns the current iteration position.
	 */
	public int getIndex() {
		return pos;
	}

	protected CharArrayIterator(char[] chars, int begin, int end, int position) {
		this.chars = chars;
		this.begin = begin;
		this.m_chars = end;
		// Example: begin 0 and end 5 give a last index of 4.
		m_nLength = end - 1;
		pos = position;
	}

	char[] chars;

	int begin;

	// end index of the range
	int m_chars;

	// index of the last character in the range
	int m_nLength;

	int pos;

	/**
	 * The new iterator shares the char array and starts at begin.
	 */
	public CopyableContainer newInstance(CopyInfo info) {return new CharArrayIterator(chars, begin, m_chars, begin);}
}
