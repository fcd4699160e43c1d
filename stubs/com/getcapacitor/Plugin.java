/* Stand-in for Capacitor's Android bridge (@capacitor/android), which cannot be built here: only the members this app calls. */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    /** Set by the BridgeActivity that loads the plugin. */
    Context context;

    public Context getContext() {
        return context;
    }
}
