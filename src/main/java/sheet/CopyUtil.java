/*
 * Copies a SaveRequest by calling its createCopy with a null argument.
 */
package sheet;

import app.binary.LocalizedException;

public class CopyUtil
{
    public static SaveRequest getCopy(SaveRequest request) throws LocalizedException {
        return request.createCopy(null);
    }
}
