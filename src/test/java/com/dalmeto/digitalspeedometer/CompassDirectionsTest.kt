/*
 * Checks the eight 45-degree compass sectors at both edges: each begins at a whole degree, so 21.9
 * is still N and 22 is NE. Bearings below 0, or at 360 and above, give N.
 */
package com.dalmeto.digitalspeedometer

import org.junit.Assert.assertEquals
import org.junit.Test

class CompassDirectionsTest {
    @Test
    fun eightSectorsOf45DegreesWithNorthForAllElse() {
        val points = listOf(
            0f to "N", 21.9f to "N", 22f to "NE", 66.9f to "NE", 67f to "E", 111.9f to "E",
            112f to "SE", 156.9f to "SE", 157f to "S", 201.9f to "S", 202f to "SW", 246.9f to "SW",
            247f to "W", 291.9f to "W", 292f to "NW", 336.9f to "NW", 337f to "N", 359.9f to "N",
            -10f to "N", 400f to "N"
        )
        for ((bearing, point) in points) {
            assertEquals("bearing $bearing", point, CompassDirections.instance.toCompassPoint(bearing))
        }
    }
}
