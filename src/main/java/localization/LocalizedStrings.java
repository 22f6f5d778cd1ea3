package localization;

import android.content.Context;

/**
 * The SDK's texts, by the names of their string resources.
 */
public final class LocalizedStrings {

    private LocalizedStrings() {
    }

    public static String getString(Context context, String key) {
        return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }
}
