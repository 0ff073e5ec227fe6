/*
 * Callback with one formula-walking method that takes three flags and a short.
 */
package sheet;

interface FormulaVisitor
{
    void visitAllFormulas(final boolean p0, final boolean p1, final boolean p2, final short p3) throws InterruptedException;
}
