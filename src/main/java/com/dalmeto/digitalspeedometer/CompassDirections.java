package com.dalmeto.digitalspeedometer;

import android.content.Context;
import android.preference.PreferenceManager;

public final class CompassDirections {
    private CompassDirections() {
    }

    /**
     * Maps a bearing in degrees to one of eight 45-degree sectors.
     */
    public final String toCompassPoint(float bearing) {
        // The cast truncates toward zero, so 21.9 stays N while 22.0 is NE. Negative bearings and
        // values above 360 also give N.
        int directionCode = (int) bearing;
        // Bearings below 22 and from 337 up count as north
        String direction = "N";
        if (directionCode >= 22) {
            if (22 <= directionCode && 66 >= directionCode) {
                direction = "NE";
            } else if (67 <= directionCode && 111 >= directionCode) {
                direction = "E";
            } else if (112 <= directionCode && 156 >= directionCode) {
                direction = "SE";
            } else if (157 <= directionCode && 201 >= directionCode) {
                direction = "S";
            } else if (202 <= directionCode && 246 >= directionCode) {
                direction = "SW";
            } else if (247 <= directionCode && 291 >= directionCode) {
                direction = "W";
            } else if (292 <= directionCode && 336 >= directionCode) {
                direction = "NW";
            } else if (directionCode < 337) {
                direction = "-";
            }
        }

        return direction;
    }

    public final boolean isLocationUpdatesRequested(Context context) {
        // The key must match the writer's spelling exactly; an unset key reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("requesting_locaction_updates", false);
    }

    public static final CompassDirections instance = new CompassDirections();
}
