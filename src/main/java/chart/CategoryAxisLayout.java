package chart;

class CategoryAxisLayout extends AxisLayout
{
}
