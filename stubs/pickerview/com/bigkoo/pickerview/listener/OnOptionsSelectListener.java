// Stand-in for the PickerView library's options listener: a small replacement written from this app's callers.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {

    /**
     * Called on confirm with the index picked on each wheel (0 for a wheel that is not shown).
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
