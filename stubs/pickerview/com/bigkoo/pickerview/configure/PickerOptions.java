// Stand-in for the PickerView library: the values the builders collect for the picker views. A small
// replacement written from this app's callers.
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {

    public Context context;
    public OnOptionsSelectListener optionsSelectListener;
    public OnTimeSelectListener timeSelectListener;

    public String title;
    public int titleSize;
    public Integer titleColor;
    public String cancelText;
    public String submitText;
    public Integer cancelColor;
    public Integer submitColor;
    /** One label per wheel, shown after it; null shows none. */
    public String[] labels = new String[6];

    /** Options picker: preselected index of the first wheel. */
    public int option1;

    /** Time picker: which of year, month, day, hour, minute, second get a wheel. */
    public boolean[] type = {true, true, true, false, false, false};
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;

    public PickerOptions(Context context) {
        this.context = context;
    }
}
