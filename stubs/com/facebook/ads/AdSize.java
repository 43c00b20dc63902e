/* Plain stand-in for Meta Audience Network's banner sizes, an ad service not rebuilt here. */
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
