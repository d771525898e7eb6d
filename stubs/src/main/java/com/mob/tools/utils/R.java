// Stand-in for MobTools' resource look-up helper: finds an app drawable by name.
package com.mob.tools.utils;

import android.content.Context;

public class R {

    /** The id of the app's drawable of that name, or 0 if there is none. */
    public static int getBitmapRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
