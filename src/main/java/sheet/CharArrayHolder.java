/*
 * Chart-data subclass whose only addition is a bare char array field.
 */
package sheet;

import app.binary.ChartData;

class CharArrayHolder extends ChartData
{
    char chars[];
}
