/*
 * Pairs ChartData with two PageItemLists, each made on construction, and an index.
 */
package sheet;

import app.binary.ChartData;

class CacheEntry extends ChartData
{

    CacheEntry()
    {
        first = new PageItemList();
        cache = new PageItemList();
    }

    PageItemList first;
    PageItemList cache;
    int index;
}
