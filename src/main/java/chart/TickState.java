package chart;

class TickState
{
}
