package chart;

class PointLayout2
{
}
