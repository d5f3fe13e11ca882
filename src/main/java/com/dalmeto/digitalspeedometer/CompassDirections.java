/*
 * Maps a bearing in degrees to one of eight compass points, each a 45-degree sector centred on its
 * direction. It also reads from default shared preferences whether location updates were
 * requested. One shared instance serves both.
 */
package com.dalmeto.digitalspeedometer;

import android.content.Context;
import android.preference.PreferenceManager;

public final class CompassDirections {
    private CompassDirections() {
    }

    /**
     * The bearing is truncated, not rounded, so 66.9 gives NE and 67.0 gives E.
     */
    public final String toCompassPoint(float bearing) {
        int degrees = (int) bearing;
        // Bearings below 22 and from 337 up count as north
        String direction = "N";
        if (degrees >= 22) {
            if (22 <= degrees && 66 >= degrees) {
                direction = "NE";
            } else if (67 <= degrees && 111 >= degrees) {
                direction = "E";
            } else if (112 <= degrees && 156 >= degrees) {
                direction = "SE";
            } else if (157 <= degrees && 201 >= degrees) {
                direction = "S";
            } else if (202 <= degrees && 246 >= degrees) {
                direction = "SW";
            } else if (247 <= degrees && 291 >= degrees) {
                direction = "W";
            } else if (292 <= degrees && 336 >= degrees) {
                direction = "NW";
            } else if (degrees < 337) {
                direction = "-";
            }
        }

        return direction;
    }

    /**
     * Returns false when the preference was never stored.
     */
    public final boolean isLocationUpdatesRequested(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("requesting_locaction_updates", false);
    }

    public static final CompassDirections instance = new CompassDirections();
}
