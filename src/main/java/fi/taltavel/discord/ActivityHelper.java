package fi.taltavel.discord;

import android.app.Activity;

/**
 * Theme handling shared by every screen.
 */
public class ActivityHelper {
    /** Colours MarkdownSpanBuilder uses, set for the current theme */
    public static int codeBackground, mentionBackground, mentionForeground, quoteColor;

    /**
     * Called first in every screen's onCreate, so it also loads AppConfig once per process.
     */
    public static void applyTheme(Activity activity) {
        if (!AppConfig.loaded) AppConfig.load(activity);

        if (AppConfig.lightTheme) {
            activity.setTheme(android.R.style.Theme_Light);
            codeBackground = 0xFFE3E5E8;
            mentionBackground = 0x405865F2;
            mentionForeground = 0xFF4752C4;
            quoteColor = 0xFFC4C9CE;
        } else {
            activity.setTheme(android.R.style.Theme);
            codeBackground = 0xFF2B2D31;
            mentionBackground = 0x505865F2;
            mentionForeground = 0xFFC9CDFB;
            quoteColor = 0xFF4E5058;
        }
    }

    /** True while the activity is being destroyed to be created again (e.g. for a configuration change) */
    public static boolean isRestarting(Activity activity) {
        return activity.getChangingConfigurations() != 0;
    }
}
