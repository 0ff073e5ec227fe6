package view;

/**
 * Marks the platform side of a view (see AbstractComponent).
 */
public interface ViewAdapter
{
}
