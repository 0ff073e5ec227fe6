package formula;

import app.binary.ChartData;

/**
 * Base of the copyable objects of the engine that work on tokens: the token builders and the
 * formula readers and writers.
 */
public abstract class OperandBase extends ChartData
{
}
