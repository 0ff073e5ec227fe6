/*
 * Exposes one static chart context key, and its private constructor blocks creating instances from
 * outside the class.
 */
package chart;

import app.listener.ContextHolder;

public class ChartEnvironment extends ContextHolder
{

    public static final ContextHolder.EContext eContextChart = new ContextHolder.EContext();

    // holds the chart context only
    private ChartEnvironment()
    {
        super(null, null, null, 0, 0, null);
    }
}
