/*
 * Computes a frequency distribution: for each bin, how many data values fall at or below its bound
 * and above the previous bound, plus one overflow count. The result is a (binCount+1) x 1 array in
 * the bins' original order. evaluate reuses the bins argument's array as workspace, then
 * runAggregate drives init, enumerate for each data value, and finish.
 */
package formula;

import app.binary.CellValue;

class FrequencyAggregate extends Aggregator
{
// Parameters
ResultValue data, binsArg; // binsArg containing bins as 1D values
ValueCollector argEvaluator = new ValueCollector();
CellValue[] sortedBins, binValues; // Referenced by row as RWA for convenience
CellValue[] counts, results;
int count;
int binCount;

public
void evaluate(FormulaEvaluator ctx, ResultValue[] args, int firstArg)
    {
    data = args[firstArg];
    binsArg = args[firstArg + 1];
    binsArg.checkArrayRange();
    argEvaluator.evaluate(ctx, args, firstArg + 1, 1);
    binCount = binsArg.m_rwArray.getColCount();

    // With no bins, the method returns before aggregating, and rv is left untouched.
    if (binCount <= 0) return;
    // Row 0 holds the collected bin values on entry; after widening to four rows it becomes the
    // counts, row 1 the sorted bounds, row 2 the bounds in original order, and row 3 the results,
    // each with one extra slot for overflow.
    binsArg.m_rwArray.setSize(4, binCount+1);

    // Tie bins to RWA for sorting and have workspace:
    sortedBins = binsArg.m_rwArray.getRow(1); // bins
    binValues = binsArg.m_rwArray.getRow(2); // temporary, to match bins with fixed results
    counts = binsArg.m_rwArray.getRow(0); // counts per bin
    results = binsArg.m_rwArray.getRow(3); // results

    // Initialize bins and workspace:
    for (int i=0; i<binCount; i++)
        {
	sortedBins[i].m_nNumber = counts[i].m_nNumber;
	binValues[i].m_nNumber = counts[i].m_nNumber;
	counts[i].m_nNumber = 0;
	results[i].m_nNumber = 0;
	}
    counts[binCount].m_nNumber = 0;
    results[binCount].m_nNumber = 0;

    // Sort bins:
    AddinFunction.sort(binsArg.m_rwArray.getRow(1), binCount, false);

    ctx.runAggregate(this, 1, firstArg);
    }

@Override
void init()
    {
    count = 0;
    }

@Override
void enumerate(double value)
    {
    count++;
    int i = 0;
    // The first bound at least equal to the value wins, so this relies on row 1 being ascending; a
    // value above every bound lands in counts[binCount].
    for (; i<binCount; i++)
	if (value <= sortedBins[i].m_nNumber)
	    {
	    counts[i].m_nNumber++;
	    break;
	    }
    if (i == binCount)
	counts[i].m_nNumber++;
    }

@Override
void finish(ResultValue rv)
    {
    if (rv.isError())
	return;
     else if (count <= 0)
	{
	rv.setError((short) 6);
	return;
	}
    // Each sorted count is mapped back to the first original bin with the same bound. With bins
    // {3,1} and data {0,0.5,2,5}, the sorted counts are 2,1,1 and the results are {1,2,1}. A
    // duplicated bound keeps its whole count on its first occurrence.
    for (int i=0; i<binCount; i++)
	{
	if (counts[i].m_nNumber <= 0) continue;
	double match = sortedBins[i].m_nNumber;
	for (int j=0; j<binCount; j++)
	    if (binValues[j].m_nNumber == match)
		{
		results[j].m_nNumber = counts[i].m_nNumber;
		break;
		}
	}
    results[binCount].m_nNumber = counts[binCount].m_nNumber;

    rv.makeRWArray(binCount+1, 1);
    for (int i=0; i<=binCount; i++)
	rv.m_rwArray.getValue(i, 0).setValue(results[i].m_nNumber);
    }
}
