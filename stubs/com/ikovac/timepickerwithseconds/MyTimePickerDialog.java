/*
 * Small working replacement for the timepickerwithseconds library, which no registry serves: a
 * dialog with a TimePicker of hours, minutes and seconds whose OK button hands them to onTimeSet.
 */
package com.ikovac.timepickerwithseconds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final TimePicker picker;
    private final OnTimeSetListener callBack;

    public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int seconds, boolean is24HourView) {
        super(context);
        this.callBack = callBack;
        picker = new TimePicker(context, hourOfDay, minute, seconds);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callBack.onTimeSet(picker, picker.hours.getValue(), picker.minutes.getValue(), picker.seconds.getValue());
    }
}
