/*
 * Wraps the RootBeer library's root detection, returning either a boolean or a "Rooted"/"Not
 * Rooted" label; each call runs a fresh check.
 */
package org.elnenor.token.utils;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

public class RootChecker {
    public static boolean isDeviceRooted(Context context) {
        RootBeer rootBeer = new RootBeer(context);
        return rootBeer.isRooted();
    }

    public static String getRootStatus(Context context) {
        RootBeer rootBeer = new RootBeer(context);
        return rootBeer.isRooted() ? "Rooted" : "Not Rooted";
    }
}
