package com.dalmeto.digitalspeedometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

/**
 * Dialog that wraps a ColorPickerView. The positive button reports the picked colour along with
 * the PickerType given at construction.
 */
public final class ColorPickerDialog extends AlertDialog {
    private final OnColorSelectedListener listener;
    private final PickerType pickerType;

    public ColorPickerDialog(Context context, int color, PickerType type, OnColorSelectedListener onColorSelectedListener) {
        super(context);
        pickerType = type;
        listener = onColorSelectedListener;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(13);
        final ColorPickerView picker = new ColorPickerView(context);
        // Set before the dialog shows, so the picker's first draw shows the starting colour.
        picker.setColor(color);
        relativeLayout.addView(picker, layoutParams);
        // Both buttons share the same dispatch on which: -1 reports the picker's current colour to
        // the listener, and -2 only dismisses. The colour is read at click time.
        this.setButton(-1, context.getString(17039370), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        dialog.dismiss();
                        break;
                    case -1:
                        int color = picker.getColor();
                        ColorPickerDialog.getListener(ColorPickerDialog.this).onColorSelected(color, ColorPickerDialog.getPickerType(ColorPickerDialog.this));
                }

            }
        });
        this.setButton(-2, context.getString(17039360), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        dialog.dismiss();
                        break;
                    case -1:
                        int color = picker.getColor();
                        ColorPickerDialog.getListener(ColorPickerDialog.this).onColorSelected(color, ColorPickerDialog.getPickerType(ColorPickerDialog.this));
                }

            }
        });
        this.setView(relativeLayout);
    }

    /**
     * The anonymous click handlers reach the private fields through these accessors.
     */
    public static final OnColorSelectedListener getListener(ColorPickerDialog dialog) {
        return dialog.listener;
    }

    public static final PickerType getPickerType(ColorPickerDialog dialog) {
        return dialog.pickerType;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color, PickerType type);
    }

    /**
     * Tells the listener which colour a selection is for.
     */
    public static enum PickerType {
        Text,
        Background;
    }
}
