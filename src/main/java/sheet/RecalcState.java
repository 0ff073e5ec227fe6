package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.SharedCopyable;

public class RecalcState
	extends SharedCopyable
	{
		/**
		 * Is the data in this workbook out of date?
		 **/
		public boolean m_bNeedsRecalc;

		/**
		 * Should we start out by looking at "stable" cells in
		 * recalculation?
		 **/
		public boolean m_bLookAtStableCells;

		/**
		 * Increasing number identifying the
		 * current change; raised when the data becomes out of date.
		 **/
		public int m_iChangeCount;

		/**
		 * Change count of the last time values were cleared from the cells.
		 **/
		public int m_iCellsClearedChangeCount;

		/**
		 * The books that this recalc state covers.
		 **/
		public Book[] m_books;

		/**
		 * A new state starts out of date, with change count 1.
		 */
		public RecalcState(Book book) {
			m_books = new Book[]{book};
			invalidateRecalc();
		}


		protected final CopyableContainer sharedNewInstance(CopyInfo info)
		{
			// Copying is not supported: both copy hooks always throw.
			throw new UnsupportedOperationException();
		}
		protected final void sharedCopy(CopySource source, CopyInfo info)
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Is this book at all related to this recalc state?
		 **/
		public boolean contains(Book book)
			{
			// Books are matched by identity, not by equals().
			for (int i = m_books.length; i-- > 0; )
				{
				if (m_books[i] == book)
					return true;
				}
			return false;
			}

		/**
		 * Flags the data as out of date and increments the change count
		 * if it was not out of date yet.
		 **/
		public final void invalidateRecalc()
			{
			// The count only rises when the state goes from up to date to out of date. Repeated
			// calls while out of date leave it unchanged.
			if (!m_bNeedsRecalc)
				{
				m_bNeedsRecalc = true;
				m_iChangeCount++;
				}

			}

		/**
		 * Flags the data as out of date and returns the current change count.
		 **/
		public final int getNewChangeCount()
			{
			if (!m_bNeedsRecalc)
				{
				m_bNeedsRecalc = true;
				m_iChangeCount++;
				}

			return m_iChangeCount;
			}

		/**
		 * Records the change count for when we clear out cells.
		 **/
		public final void clearedCells()
			{
			// Also flags the data as out of date, so the recorded count equals m_iChangeCount.
			m_iCellsClearedChangeCount = getNewChangeCount();
			}

		/**
		 * Requires the stable cells to be looked at, without
		 * flagging the data as out of date.
		 **/
		public final void setLookAtStableCells()
			{
			m_bLookAtStableCells = true;
			}


	}
