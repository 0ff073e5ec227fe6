package chart;

abstract class TitleBase
{
}
