package chart;

class ExtraSeriesInfo
{
}
