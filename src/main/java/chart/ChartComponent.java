package chart;

abstract class ChartComponent
{
}
