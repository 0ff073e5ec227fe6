package chart;

public class ChartContext2
{
}
