package theme;

import android.content.Context;

/**
 * Reads colours in the app's theme. The activity hands it its Context when it is created.
 */
public final class ThemeColors {

    /**
     * Holds the last Context given to init. getColor before any init throws NullPointerException.
     */
    private static Context context;

    private ThemeColors() {}

    public static void init(Context context) {
        ThemeColors.context = context;
    }

    public static int getColor(int colorRes) {
        return context.getColor(colorRes);
    }
}
