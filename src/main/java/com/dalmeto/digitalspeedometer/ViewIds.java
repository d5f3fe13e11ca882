/*
 * Fixed view ids for findViewById, such as the splash title in SplashScreen.
 */
package com.dalmeto.digitalspeedometer;

public final class ViewIds
{
    public static final int adView = 2131230735;
    public static final int direction = 2131230791;
    public static final int splashTextId = 2131230843;
    public static final int speed = 2131230871;

}
