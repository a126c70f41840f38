// Stand-in for the Facebook SDK's FacebookSdk (not rebuilt: social sign-in is outside this build).
// It keeps the context and application name it is given; nothing is sent anywhere.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;
    private static String applicationName;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }
}
