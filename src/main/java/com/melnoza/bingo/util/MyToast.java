/*
 * Shows a toast with the given text and duration from the given context.
 */
package com.melnoza.bingo.util;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

    public static void show(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
}
