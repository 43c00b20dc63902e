/*
 * Keeps one boolean, whether this is the first launch, in its own private preferences file. The
 * constructor opens the file and a single editor that every write reuses.
 */
package com.valratix.stravatogpx;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "androidhive-welcome";

    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    public PrefManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // A key that was never written reads as true, so a fresh install counts as a first launch.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);

    }
}
