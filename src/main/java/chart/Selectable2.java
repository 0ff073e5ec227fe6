package chart;

/**
 * Marks the parts of a chart that can be selected; it declares no members.
 */
public interface Selectable2
{
}
