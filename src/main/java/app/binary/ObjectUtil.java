package app.binary;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * This class defines methods that apply to any <code>object</code>.
 */
public class ObjectUtil implements CopySource
{
	/**
	 * Is this a path divider character?
	 * @param char ch The character to check.
	 * @return boolean True if it is (\\ or / or :).
	 * Static.
	 */
	public static boolean isPathSeparator (char ch)
	{
		if ((ch == '/') || (ch == '\\') || (ch == ':'))
			return true;
		return false;
	}
	/**
	 * Create a copy of this object by calling <code>clone(null)</code>.<br/>
	 * If this object is not <code>Cloneable</code>, an <code>UndeclaredThrowableException</code>
	 * wrapping a <code>CloneNotSupportedException</code> is thrown.
	 * @return A copy of the object.<br/>
	 * I override this method to get the visibility to <code>public</code>.
	 */
	public final Object clone()
	{
		// The base clone(CopyInfo) throws UnsupportedOperationException, so a subclass must
		// override it as well as implement Cloneable.
		if (this instanceof Cloneable)
		{
			return this.clone(null);
		}
		else
			throw new UndeclaredThrowableException(new CloneNotSupportedException());
	}
	/**
	 * Make a copy of this object.<br/>
	 * This base version is not supported and throws <code>UnsupportedOperationException</code>.
	 * @param info The info for the copy.
	 * @return The copy.
	 */
    public CopySource clone(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}
	/**
	 * Free this objects data.
	 */
	public void dispose()
	{
	}
	/**
	 * Compare these objects.
	 * @param src The second element.
	 * @param options The compare options (not used here).
	 * @return < 0 if src is lower, == 0 if src is equal, > 0 if src is higher.
	 */
    public int compare(CopySource src, CompareOptions options)	
	{
		return this.compare(src);
	}
    public int compare(CopySource src, CopyInfo info)
	{
		// Only the same instance compares equal; a subclass with its own data overrides a compare.
		return (src != this) ? 1 : 0;
	}
	/**
	 * Standard compare.
	 * @param src Other object to compare to
	 */
	public int compare(CopySource src)
	{
		return this.compare(src, (CopyInfo)null);
	}
	/**
	 * Compare these objects.
	 * @param obj Other object to compare to
	 * @return true if equal.
	 */
	public boolean equals(CopySource obj)
	{
		return (this.compare(obj) == 0);
	}
	/**
	 * Compare these objects using this copy info.
	 */
	public boolean equals(CopySource obj, CopyInfo ref)
	{
		return (this.compare(obj, ref) == 0);
	}
	/**
	 * Is this object empty? Always false here.
	 */
	public boolean isEmpty()
	{
		return false;
	}
	/**
	 * Set this many bytes to this value.
	 * @param byteArray The string to set.
	 * @param iOffset The offset to set.
	 * @param iLength The length to set.
	 * @param cValue The value to set each byte to.
	 * Static.
	 */
	public static void memset(byte[] byteArray, final int iOffset, int iLength, final byte cValue)
	{
		// Fills from the last index back to iOffset: offset 4 and length 3 write 6, 5, then 4. A
		// length of zero or less writes nothing.
		while (iLength-- > 0)
			byteArray[iOffset + iLength] = cValue;
	}
	/** 
	 * Set this many bytes to zero.
	 * @param byteArray The string to set.
	 * @param iOffset The offset to set.
	 * @param iLength The length to set.
	 * Static.
	 */
	public static void memzero(byte[] byteArray, final int iOffset, int iLength)
	{
		memset(byteArray, iOffset, iLength, (byte)0);
	}
	/**
	 * Are these arrays equal?
	 * @param array1 The first array.
	 * @param array2 The second array.
	 * @return true if equal.
	 * Static.
	 */
	public static boolean equals(boolean[] array1, boolean[] array2)
	{
		// Two null arrays count as equal; one null and one non-null do not.
		if (array1 == null)
		{
			return (array2 == null);
		}
		if ((array2 == null) || (array1.length != array2.length))
		{
			return false;
		}
		for (int i = array1.length; --i >= 0; )
		{
			if (array1[i] != array2[i])
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Are these arrays equal?
	 * @param array1 The first array.
	 * @param array2 The second array.
	 * @return true if equal.
	 * Static.
	 */
	public static boolean equals(byte[] array1, byte[] array2)
	{
		if (array1 == null)
		{
			return (array2 == null);
		}
		if ((array2 == null) || (array1.length != array2.length))
		{
			return false;
		}
		for (int i = array1.length; --i >= 0; )
		{
			if (array1[i] != array2[i])
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Checks an array and reallocates only if it gets bigget than the current allocation.
	 * @param oClass The class of the array.
	 * @param oArray The array.
	 * @param iMinSize The min size to check for.
	 * @param iGrowAmt The increment this array grows by.
	 * @return The array data or as big.
	 */
	public static Object[] checkSize(Class oClass, Object[] oArray, int iMinSize, int iGrowAmt)
	{
		int iOldSize = 0;
		if (oArray != null)
			iOldSize = oArray.length;
		Object[] oldArray = null;
		// The array grows by one step only: old size 10, iGrowAmt 5 and iMinSize 12 give 15. A
		// null array counts as size 0.
		if (iMinSize > iOldSize)
		{	// Increase array size
			oldArray = oArray;
			oArray = (Object[])Array.newInstance(oClass, iOldSize + iGrowAmt);
			if (iOldSize > 0)
				System.arraycopy(oldArray, 0, oArray, 0, iOldSize);
		}
		return oArray;
	}
	/**
	 * Match this string against this pattern (case-insensitive, with ? and * wildcards).
	 * The positions of both are restored if there is no match.
	 * @param fmtPattern The pattern.
	 * @param fmtString The string to match.
	 * @return true if the string matches.
	 */
	public static boolean strMatch(FormatGroup fmtPattern, FormatGroup fmtString)
	{
		// Both start positions are saved so that a failed match leaves both groups where they
		// began; on success they stay after the matched text.
		int iPatternIndex = fmtPattern.m_nNext;
		int iStringIndex = fmtString.m_nNext;
	
		while (true)
		{	// Loop until done with string (at null) or no match
			char cpattern = Character.toUpperCase(fmtPattern.getNextChar());
			char cstring = Character.toUpperCase(fmtString.getNextChar());
			if (cpattern == '?')
			{	// Matches any one character
				// A '?' needs one real character; at the end of the string it falls through to the
				// no-match exit.
				if (cstring != '\0')
					continue;
			}
			else if (cpattern == '*')
			{	// Matches any run of characters
				// A trailing '*' matches whatever is left, including nothing.
				if (fmtPattern.getNextCharWithoutAdvance() == '\0')
					return true;		// First character was the last = match
				fmtString.backup();		// The string's character was read above but not matched
				while (!fmtString.atEnd())
				{
					// Each failed recursive try restores both positions, so advancing the string
					// by one tries the rest of the pattern at the next start.
					if (strMatch(fmtPattern, fmtString))
						return true;	// Match
					fmtString.advance();	// Try starting at next character
				}
			}
			else if (cpattern == cstring)
			{
				// Both reaching '\0' together means the whole string matched.
				if (cpattern == '\0')
					return true;		// Match
				continue;
			}
			break;	// No match
		}
		fmtPattern.m_nNext = iPatternIndex;
		fmtString.m_nNext = iStringIndex;
		return false;		// False
	}
	/**
	 * Delete this file.
	 * @param strFileName to delete
	 */
	public static void deleteFile(String strFileName)
	{
		File file = new File(strFileName);
		// File.delete reports failure by returning false rather than throwing, and that result is
		// not used here.
		file.delete();
	}
	/**
	 * Get the mapper class.
	 * @param strClasspath Class to load.
	 * @return class The loaded class.
	 */
	public static Class getMapperClass(String strClasspath) throws ClassNotFoundException
	{
		Class c = Class.forName(strClasspath);
		return c;
	}
	/**
	 * Can each of these parameter types be assigned from the matching one?
	 *
	 * @param a The target types.
	 * @param b The source types.
	 *
	 * @return true if the lengths match and every type is assignable.
	 */
	public static boolean isAssignableFrom(Class[] a, Class[] b)
	{
		if (a.length != b.length) return false;

		for (int i = 0; i < a.length; i++)
		{
			if (!a[i].isAssignableFrom(b[i])) return false;
		}

		return true;
	}
	/**
	 *  Compare parameters of 2 constructors
	 *
	 *
	 * @param  supr
	 * @param  supl
	 *
	 * @return
	 */
	public static boolean isAssignableFrom(Constructor supr, Constructor supl)
	{
		return isAssignableFrom(supr.getParameterTypes(), supl.getParameterTypes());
	}
	/**
	 *  Find only one matching constructor
	 *
	 *
	 * @param provided  Class to get constructors
	 * @param ps        provided parameters
	 *
	 * @return          constructor or null
	 */
	private static Constructor findSingleMatchingConstructor(Class provided, Class[] ps)
	{
		Constructor[] cs = provided.getConstructors();
		int l = 0;

		for (int i = 0; i < cs.length; i++)
		{
			// Entries that cannot take these argument types are nulled in the local array; l
			// counts those left.
			if (isAssignableFrom(cs[i].getParameterTypes(), ps))
				l++;
			else
				cs[i] = null;
		}

		if (l == 0)
			return null;

		if (l > 1)
		{
			for (int i = 0; i < cs.length; i++)
			{
				Constructor ci = cs[i];
				if (ci == null) continue;

				for (int j = 0; j < cs.length; j++)
				{
					if ((j == i) || (cs[j] == null)) continue;

					// If ci accepts every parameter type of cs[j], ci is the more general one and
					// is dropped, so the most specific constructor wins.
					if (isAssignableFrom(ci, cs[j]))
					{
						cs[i] = null;
						l--;
					}
					else if (isAssignableFrom(cs[j], ci))
					{
						cs[j] = null;
						l--;
					}
				}
			}
		}

		// Null both when nothing fits and when more than one candidate is left.
		if (l != 1) return null;

		for (int i = 0; i < cs.length; i++)
			if (cs[i] != null) return cs[i];

		return null;
	}
	/**
	 *  Create bject
	 *
	 *
	 * @param      e
	 * @param      cclass
	 *
	 * @return     Object
	 *
	 * @exception  ClassNotFoundException
	 */
	public static Object getInstance(Class cclass, Object[] e) throws ClassNotFoundException
	{
		// Types come from the runtime classes of the arguments, so a null argument throws
		// NullPointerException here.
		Class[] cp = new Class[e.length];

		for (int i = 0; i < e.length; i++)
			cp[i] = e[i].getClass();

		try
		{
			// getConstructor needs exact parameter types; a subclass argument or a primitive
			// parameter makes it fail and takes the search path below.
			return cclass.getConstructor(cp).newInstance(e);
		}
		catch (Throwable ex)
		{
			try
			{
				Constructor c = findSingleMatchingConstructor(cclass, cp);

				// With no single candidate the first failure is rethrown, and the handlers below
				// treat it like any other.
				if (c == null) throw ex;

				return c.newInstance(e);
			}
			catch (RuntimeException e1)
			{
				// Runtime exceptions and errors pass through unchanged; checked ones are wrapped
				// in UndeclaredThrowableException because this method declares only
				// ClassNotFoundException.
				throw e1;
			}
			catch (Error e1)
			{
				throw e1;
			}
			catch (Throwable et1)
			{
				throw new UndeclaredThrowableException(et1);
			}
		}
	}
	/**
	 * Throw an exception with this error code.
	 * @param errorCode.
	 */
	public static void throwF1Exception(short errorCode) throws LocalizedException
	{
		throw new LocalizedException(errorCode);
	}
	/**
	 * Bad argument error.
	 */
	public static void throwF1BadArgument() throws ErrorDefinitions
	{
		throw new ErrorDefinitions();
	}
	/**
	 * General error (error #1).
	 */
	public static void throwF1General() throws LocalizedException
	{
		ObjectUtil.throwF1Exception((short)1);
	}
	/**
	 * Invalid selection or reject error (error #35).
	 */
	public static void throwF1InvalidSelection() throws LocalizedException
	{
		ObjectUtil.throwF1Exception((short)35);
	}
	/**
	 * Invalid object type error (error #37).
	 */
	public static void throwF1InvalidObjectType() throws LocalizedException
	{
		ObjectUtil.throwF1Exception((short)37);
	}
	/**
	 * Invalid object type error (error #37).
	 */
	public static boolean throwF1InvalidObjectTypeBool() throws LocalizedException
	{
		ObjectUtil.throwF1InvalidObjectType();
		// Never reached; it only lets the call stand where a boolean is returned.
		return false;
	}
	/**
	 * Invalid object type error (error #37).
	 */
	public static short throwF1InvalidObjectTypeInt() throws LocalizedException
	{
		ObjectUtil.throwF1InvalidObjectType();
		return (short)0;
	}
	/**
	 * Array copy routine.
	 * @param sourcBuffer Source buffer.
	 * @param srcStart Start in source buffer.
	 * @param destBuffer Destination buffer.
	 * @param destStart Start in destination buffer.
	 * @param numChars Number of characters to copy.
	 */
	public static void arraycopy(char sourcBuffer[], int srcStart, char destBuffer[], int destStart, int numChars)
	{
		System.arraycopy(sourcBuffer, srcStart, destBuffer, destStart, numChars);
	}
	/**
	 * Method to build an array of sparse arrays.
	 *
	 * @param a         The array of arrays.
	 * @param clazz     The class of the new inner arrays.
	 * @param iTotal    The new size.
	 */
	public static void setArrayOfArrays(SparseArray a, Class clazz, int iTotal)
	{
		int iTotalOld = a.getSize();

		if (iTotalOld != iTotal)
		{
			a.setSize(iTotal, true);

			// Only the new slots from the old size upward get a fresh SparseArray; existing ones
			// are kept, and shrinking adds nothing.
			for (int i = iTotalOld; i < iTotal; i++)
			{
				a.setObject(i, new SparseArray(clazz));
			}
		}
	}
	/**
	 * Adapter that forwards its calls to the enclosing object.
	 */
	protected abstract class InnerAdapter implements CopySource
	{
		protected abstract Object fromOuter(Object src);

		private ObjectUtil outer = ObjectUtil.this;

		/**
		 * Get the enclosing object of this adapter.
		 *
		 * @param src An adapter or null.
		 *
		 * @return The enclosing object or null.
		 */
		private ObjectUtil outerOf(CopySource src)
		{
			// src must be an InnerAdapter or null; any other CopySource throws ClassCastException.
			return (src != null) ? ((InnerAdapter)src).getOuter() : null;
		}

		private ObjectUtil getOuter()
		{
			return this.outer;
		}

		public CopySource clone(CopyInfo info)
		{
			// The copy of the outer object is passed through fromOuter before it is returned.
			return (CopySource)fromOuter(outer.clone(info));
		}

		public int compare(CopySource src)
		{
			return outer.compare(outerOf(src));
		}

		public int compare(CopySource src, CompareOptions options)
		{
			return outer.compare(outerOf(src), options);
		}

		public int compare(CopySource src, CopyInfo info)
		{
			return outer.compare(outerOf(src), info);
		}

		public boolean equals(CopySource src)
		{
			return outer.equals(outerOf(src));
		}

		public boolean equals(CopySource src, CopyInfo info)
		{
			return outer.equals(outerOf(src), info);
		}

		public boolean isEmpty()
		{
			return outer.isEmpty();
		}

		public void dispose()
		{
			outer.dispose();
		}
	}
}
