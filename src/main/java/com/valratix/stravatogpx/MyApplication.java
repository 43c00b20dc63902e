package com.valratix.stravatogpx;

import android.app.Activity;
import android.app.Application;

/**
 * The application. The app-open ad service is not here, so no ad is ever loaded and
 * showAdIfAvailable goes straight on to the completion listener.
 */
public class MyApplication extends Application {

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * The activity is not used. The listener is called at once, on the calling thread.
     */
    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
        onShowAdCompleteListener.onShowAdComplete();
    }
}
