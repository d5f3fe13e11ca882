/*
 * Checks ColorPickerView's touch mapping and its saved state under Robolectric, on a view measured
 * and laid out at a fixed size. Touches inside the hue wheel set hue from the angle and saturation
 * from the distance to the centre, while touches on the right half of the outer ring set value.
 * The second test reads two private paths by reflection to see where the half rings lie after a
 * new layout.
 */
package com.dalmeto.digitalspeedometer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorPickerViewTest {
    // 400 px square: centre 200, hue radius 116, value ring from 136 out.
    private fun picker() = ColorPickerView(RuntimeEnvironment.getApplication()).apply {
        measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        layout(0, 0, measuredWidth, measuredHeight)
    }

    private fun ColorPickerView.touch(action: Int, x: Float, y: Float) =
        onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun ColorPickerView.hsv() = FloatArray(3).also { Color.colorToHSV(color, it) }

    @Test
    fun wheelSetsHueAndSaturationAndRightRingSetsValue() {
        val picker = picker()
        // The height spec of 600 is exact, yet the view measures itself to 400, square to the
        // width.
        assertEquals(400, picker.measuredHeight)
        // 58 px right of the centre is half the hue radius of 116, so saturation is 0.5; the right
        // edge gives hue 180 and the top, next, gives hue 90.
        picker.touch(MotionEvent.ACTION_DOWN, 258f, 200f)
        assertEquals(180f, picker.hsv()[0], 1f)
        assertEquals(0.5f, picker.hsv()[1], 0.01f)
        picker.touch(MotionEvent.ACTION_MOVE, 200f, 84f)
        assertEquals(90f, picker.hsv()[0], 1f)
        assertEquals(1f, picker.hsv()[1], 0.01f)

        // Value follows the angle from the top round the right half: 140 px to the right is
        // halfway, so 0.5, the bottom gives 1, and (230, 60), about 12 degrees past the top, gives
        // 12/180 = 0.067.
        picker.touch(MotionEvent.ACTION_MOVE, 340f, 200f)
        assertEquals(0.5f, picker.hsv()[2], 0.01f)
        picker.touch(MotionEvent.ACTION_MOVE, 200f, 380f)
        assertEquals(1f, picker.hsv()[2], 0.01f)
        picker.touch(MotionEvent.ACTION_MOVE, 230f, 60f)
        assertEquals(0.067f, picker.hsv()[2], 0.01f)

        // A move onto the left half of the ring and a lift over the wheel both leave the colour as
        // it was.
        val picked = picker.color
        picker.touch(MotionEvent.ACTION_MOVE, 40f, 200f)
        picker.touch(MotionEvent.ACTION_UP, 258f, 200f)
        assertEquals(picked, picker.color)
    }

    @Test
    fun stateIsSavedAndRestoredAndDrawn() {
        val picker = picker()
        picker.setColor(Color.rgb(30, 140, 90))
        val state: Parcelable = picker.onSaveInstanceState()!!
        val restored = picker()
        restored.onRestoreInstanceState(state)
        assertEquals(Color.rgb(30, 140, 90), restored.color)
        restored.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))

        // Laid out again at 200 px, the half rings lie within the new outer radius of 88.
        restored.layout(0, 0, 200, 200)
        for ((name, ring) in listOf("valuePath" to RectF(12f, 12f, 100f, 188f), "ringPath" to RectF(100f, 12f, 188f, 188f))) {
            val bounds = RectF()
            (ColorPickerView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(restored) as Path)
                .computeBounds(bounds, true)
            assertEquals(name, ring, bounds)
        }
    }
}
