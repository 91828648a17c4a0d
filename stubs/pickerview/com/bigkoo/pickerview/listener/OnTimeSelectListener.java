// Stand-in for the PickerView library's time listener: a small replacement written from this app's callers.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    /**
     * Called on confirm with the picked date and time.
     */
    void onTimeSelect(Date date, View v);
}
