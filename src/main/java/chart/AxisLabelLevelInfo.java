package chart;

class AxisLabelLevelInfo
{
}
