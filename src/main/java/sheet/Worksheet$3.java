package sheet;

import app.binary.StartupTask;

class Worksheet$3 extends StartupTask
{

	/**
	 * Asserts that the sizes match and that the indexes, with the top bit ignored, are a
	 * permutation that moves at least one entry. An index at or beyond the length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected void run()
	{
		if (newIndexes.length != array.getSize())
			throw new AssertionError();
		boolean aflag[] = new boolean[newIndexes.length];
		boolean flag = false;
		for (int i = 0; i < newIndexes.length; i++)
		{
			int j = newIndexes[i] & 0x7fffffff;
			if (j != i)
				flag = true;
			if (aflag[j])
				throw new AssertionError();
			aflag[j] = true;
		}

		if (!flag)
			throw new AssertionError();
		else
			return;
	}

	private final Worksheet.Array array;
	private final int newIndexes[];

	Worksheet$3(Worksheet.Array array, int ai[])
	{
		this.array = array;
		this.newIndexes = ai;
	}
}
