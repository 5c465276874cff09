package br.com.velox.core;

/**
 * Flags that differ between builds of the app.
 */
public final class BuildFlags {

    /**
     * When set, codes are always drawn on white instead of on the theme's screen background.
     */
    public static boolean whiteBackground = false;

    /**
     * Only static members, so the class is never instantiated.
     */
    private BuildFlags() {}
}
