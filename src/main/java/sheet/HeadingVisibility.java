/*
 * Reports whether grid lines and row or column headings are shown, either overall or for a given
 * index.
 */
package sheet;

interface HeadingVisibility {
   boolean isShowRowHeading();

   boolean isShowRowHeading(int index);

   boolean isShowColHeading();

   boolean isShowColHeading(int index);

   boolean isShowGridLines();
}
