/* Plain stand-in for AdMob's banner view, an ad service not rebuilt here; the app only declares fields of it. */
package com.google.android.gms.ads;

public class AdView {
}
