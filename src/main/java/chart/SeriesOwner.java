package chart;

abstract class SeriesOwner extends SeriesPoints
{
}
