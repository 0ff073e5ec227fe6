package chart;

public interface Mouser
{
}
