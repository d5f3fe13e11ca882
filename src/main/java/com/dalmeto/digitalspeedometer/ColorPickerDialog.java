/*
 * Alert dialog that shows a ColorPickerView, set to a starting colour and centred in a full-size
 * layout. OK passes the picker's colour and the picker type to the caller's listener, and Cancel
 * only dismisses. The dialog never reads the type itself; it only hands it back, so one listener
 * can serve both text and background choices.
 */
package com.dalmeto.digitalspeedometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

public final class ColorPickerDialog extends AlertDialog {
    private final OnColorSelectedListener listener;
    private final PickerType pickerType;

    /**
     * Everything is built here, so the starting colour must be known before the dialog is created.
     * The listener must be non-null by the time OK is pressed.
     */
    public ColorPickerDialog(Context context, int color, PickerType type, OnColorSelectedListener onColorSelectedListener) {
        super(context);
        pickerType = type;
        listener = onColorSelectedListener;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Final so that both anonymous click listeners can read the picker's state when a button
        // is pressed.
        final ColorPickerView picker = new ColorPickerView(context);
        picker.setColor(color);
        relativeLayout.addView(picker, layoutParams);
        // Both buttons share the same dispatch on which: the positive button reports the picker's
        // current colour to the listener, and the negative one only dismisses. The colour is read
        // at click time.
        this.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case BUTTON_POSITIVE:
                        int color = picker.getColor();
                        listener.onColorSelected(color, pickerType);
                }

            }
        });
        // The negative button goes through the same switch, so only its dismiss case runs.
        this.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case BUTTON_POSITIVE:
                        int color = picker.getColor();
                        listener.onColorSelected(color, pickerType);
                }

            }
        });
        this.setView(relativeLayout);
    }

    /**
     * The colour arrives as an ARGB int built by Color.HSVToColor from the picker's hue,
     * saturation and value, so its alpha is fully opaque.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color, PickerType type);
    }

    /**
     * Tells the listener which colour the chosen value applies to.
     */
    public static enum PickerType {
        Text,
        Background;
    }
}
