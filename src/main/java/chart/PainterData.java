package chart;

abstract class PainterData
{
}
