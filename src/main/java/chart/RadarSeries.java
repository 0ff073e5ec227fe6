package chart;

class RadarSeries extends SeriesPoints
{
}
