package chart;

class PlotBase extends SeriesPoints
{
}
