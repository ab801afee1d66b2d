/*
 * Holds integer resource identifiers for attributes as public static final constants, most
 * assigned inline and three in the static block.
 */
package res.ids;

public abstract class AttrIds {
    public static final int alpha;
    public static final int font = 2130969111;
    public static final int fontProviderAuthority = 2130969113;
    public static final int fontProviderCerts = 2130969114;
    public static final int fontProviderFetchStrategy = 2130969115;
    public static final int fontProviderFetchTimeout = 2130969116;
    public static final int fontProviderPackage = 2130969117;
    public static final int fontProviderQuery = 2130969118;
    public static final int fontProviderSystemFontFamily = 2130969119;
    public static final int fontStyle = 2130969120;
    public static final int fontVariationSettings = 2130969121;
    public static final int fontWeight = 2130969122;
    public static final int lStar;
    public static final int nestedScrollViewStyle;
    public static final int queryPatterns = 2130969539;
    public static final int shortcutMatchRequired = 2130969592;
    public static final int ttcIndex = 2130969864;

    static {
        alpha = 2130968628;
        lStar = 2130969223;
        nestedScrollViewStyle = 2130969462;
    }
}
