/*
 * Keeps one static Android Context, null until init runs; each init call replaces it.
 */
package com.dorviria.proxy;

import android.content.Context;

public class ProxyContextHolder {

    public static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }
}
