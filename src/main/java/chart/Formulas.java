package chart;

class Formulas extends SeriesRenderer
{
}
