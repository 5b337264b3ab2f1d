package org.elnenor.token.utils;

import android.content.Context;

import s3.b_2;

public class RootChecker {
    public static boolean isDeviceRooted(Context context) {
        b_2 rootBeer = new b_2(context);
        return rootBeer.n();
    }

    public static String getRootStatus(Context context) {
        b_2 rootBeer = new b_2(context);
        return rootBeer.n() ? "Rooted" : "Not Rooted";
    }
}
