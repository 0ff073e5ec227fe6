package chart;

class BarSeries extends SeriesPoints
{
}
