package app.filter;

import app.binary.EnumBase;

/**
 * How the two criteria of an autofilter column combine, or which top/bottom filter it is.
 */
public final class EOperator extends EnumBase
{
    public static final EOperator eAnd = new EOperator();
    public static final EOperator eOr = new EOperator();
    public static final EOperator eTop10Items = new EOperator();
    public static final EOperator eBottom10Items = new EOperator();
    public static final EOperator eTop10Percent = new EOperator();
    public static final EOperator eBottom10Percent = new EOperator();
}
