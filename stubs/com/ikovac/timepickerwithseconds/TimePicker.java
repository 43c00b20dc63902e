/*
 * Small working replacement for the timepickerwithseconds library, which no registry serves: three
 * number pickers side by side, for hours, minutes and seconds.
 */
package com.ikovac.timepickerwithseconds;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimePicker extends LinearLayout {

    final NumberPicker hours, minutes, seconds;

    TimePicker(Context context, int hourOfDay, int minute, int second) {
        super(context);
        setGravity(android.view.Gravity.CENTER);
        hours = addPicker(23, hourOfDay);
        minutes = addPicker(59, minute);
        seconds = addPicker(59, second);
    }

    private NumberPicker addPicker(int max, int value) {
        NumberPicker numberPicker = new NumberPicker(getContext());
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(max);
        numberPicker.setValue(value);
        addView(numberPicker);
        return numberPicker;
    }
}
