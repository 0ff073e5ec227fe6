package chart;

class AxisLabelInfo
{
}
