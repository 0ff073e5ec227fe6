package chart;

class SeriesRenderer extends SeriesPoints
{
}
