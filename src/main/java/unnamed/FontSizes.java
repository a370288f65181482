/*
 * Lookup table from font-size keywords to lengths, built once at class load; the absolute keywords
 * use unit code 7 and the two relative ones use unit code 9.
 */
package unnamed;

import java.util.HashMap;

public abstract class FontSizes
{
    public static final HashMap namedSizes;
    
    static {
        (namedSizes = new HashMap(9)).put("xx-small", new CssLength(6.94f, 7));
        FontSizes.namedSizes.put("x-small", new CssLength(8.33f, 7));
        FontSizes.namedSizes.put("small", new CssLength(10.0f, 7));
        FontSizes.namedSizes.put("medium", new CssLength(12.0f, 7));
        FontSizes.namedSizes.put("large", new CssLength(14.4f, 7));
        FontSizes.namedSizes.put("x-large", new CssLength(17.3f, 7));
        FontSizes.namedSizes.put("xx-large", new CssLength(20.7f, 7));
        // Unit code 9 is scaled as value/100 by CssLength.resolvePercentOf, so "smaller" against
        // 12 gives about 10.0 and "larger" gives 14.4.
        FontSizes.namedSizes.put("smaller", new CssLength(83.33f, 9));
        FontSizes.namedSizes.put("larger", new CssLength(120.0f, 9));
    }
}
