// Stand-in for the PickerView library's TimePickerView: a small replacement written from this app's callers.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

/**
 * A wheel for each of year, month (shown 1..12), day, hour, minute and second whose type flag is set.
 * Fields without a wheel keep their value from setDate (now by default). The years run over the range, and the
 * confirmed date is clamped into it.
 */
public class TimePickerView extends BasePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final NumberPicker[] pickers = new NumberPicker[6];
    private final Calendar date;

    public TimePickerView(PickerOptions options) {
        super(options);
        date = options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance();
        // Only the year wheel is narrowed to the range. The library also narrows the month and day
        // wheels in the first and last year, so here a date outside the range can be picked and is
        // only clamped on submit.
        int[] min = {options.startDate != null ? options.startDate.get(Calendar.YEAR) : 1900, 1, 1, 0, 0, 0};
        int[] max = {options.endDate != null ? options.endDate.get(Calendar.YEAR) : 2100, 12,
                date.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59};
        for (int i = 0; i < 6; i++) {
            if (options.type[i]) {
                pickers[i] = addWheel(min[i], max[i], options.labels[i]);
                pickers[i].setValue(date.get(FIELDS[i]) + (i == 1 ? 1 : 0));
            }
        }
        NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (pickers[2] != null) {
                    Calendar c = picked();
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    pickers[2].setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            }
        };
        if (pickers[0] != null) {
            pickers[0].setOnValueChangedListener(monthChange);
        }
        if (pickers[1] != null) {
            pickers[1].setOnValueChangedListener(monthChange);
        }
    }

    /** The setDate date with the wheels' values put in. */
    private Calendar picked() {
        Calendar c = (Calendar) date.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            c.set(FIELDS[i], pickers[i] != null ? pickers[i].getValue() - (i == 1 ? 1 : 0) : date.get(FIELDS[i]));
        }
        return c;
    }

    @Override
    protected void onSubmit(View v) {
        Calendar c = picked();
        if (options.startDate != null && c.before(options.startDate)) {
            c = options.startDate;
        }
        if (options.endDate != null && c.after(options.endDate)) {
            c = options.endDate;
        }
        options.timeSelectListener.onTimeSelect(c.getTime(), v);
    }
}
