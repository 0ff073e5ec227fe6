package view;

/**
 * Marks what the mouse can pick in a view: controllers and their mouse handlers.
 */
public interface Selectable
{
}
