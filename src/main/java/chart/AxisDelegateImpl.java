package chart;

class AxisDelegateImpl
{
}
