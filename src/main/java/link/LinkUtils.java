package link;

import android.net.Uri;

public final class LinkUtils {

    private LinkUtils() {}

    /**
     * The link to open for that URL.
     */
    public static Uri buildLink(String url) {
        // Uri.parse does not check the string, so malformed text still gives a Uri.
        return Uri.parse(url);
    }
}
