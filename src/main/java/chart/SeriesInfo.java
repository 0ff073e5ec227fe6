package chart;

class SeriesInfo
{
}
