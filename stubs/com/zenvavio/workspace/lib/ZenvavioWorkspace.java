/*
 * Stand-in for the app's native protection check. Its native library cannot be had, so this
 * check always refuses (returns 0): LockView then releases the lock on its own after 5 minutes.
 */
package com.zenvavio.workspace.lib;

import android.content.Context;

public class ZenvavioWorkspace {
    public int reflectNativeDip0(Context context) {
        return 0;
    }
}
