package chart;

/**
 * The current tick while an axis walks its major or minor ticks or its date steps.
 */
class TickState
{
	int majorCount;
	int minorCount;
	// walking the major ticks, not the minor ones
	boolean major;
	int index;
	double value;
	// the first value of the decade of a logarithmic minor tick
	double decadeStart;
	private boolean valid = true;

	void start(boolean major)
	{
		this.major = major;
		index = 0;
		valid = true;
	}

	int getCount()
	{
		return major ? majorCount : minorCount;
	}

	void setValue(double value)
	{
		this.value = value;
	}

	void setValid(boolean valid)
	{
		this.valid = valid;
	}

	boolean isHidden()
	{
		return !valid;
	}
}
