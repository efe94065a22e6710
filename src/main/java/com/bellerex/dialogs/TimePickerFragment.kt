/*
 * Shows a TimePickerDialog that opens on the current hour and minute, in 24-hour style when the
 * device uses it. The fragment is the dialog's own callback and passes the picked hour (0–23) and
 * minute on to its listener, or drops them when none is set.
 */
package com.bellerex.dialogs

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.format.DateFormat
import android.widget.TimePicker

import java.util.Calendar

/**
 * A time picker dialog that opens on the current time and hands the chosen time to its listener.
 */
class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    interface OnTimeSetListener {
        fun onTimeSet(hourOfDay: Int, minute: Int)
    }

    private var listener: OnTimeSetListener? = null

    fun setOnTimeSetListener(listener: OnTimeSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        // The fragment must be attached when the dialog is built; activity!! throws otherwise.
        val activity = activity!!
        return TimePickerDialog(activity, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(activity))
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        listener?.onTimeSet(hourOfDay, minute)
    }
}
