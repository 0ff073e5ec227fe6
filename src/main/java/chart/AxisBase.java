package chart;

abstract class AxisBase
{
}
