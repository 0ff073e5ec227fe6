/*
 * Single-method interface; implementers decide what die() does.
 */
package app.drawing;

public interface Terminable
{
    public void die();
}
