package chart;

class ValueAxisLayout extends AxisLayout
{
}
