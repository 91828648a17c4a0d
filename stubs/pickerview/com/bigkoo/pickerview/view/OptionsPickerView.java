// Stand-in for the PickerView library's OptionsPickerView: a small replacement written from this app's callers.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.List;

/**
 * One to three independent wheels. Each reopens on the index last confirmed (at first the one given
 * to setSelectOptions).
 */
public class OptionsPickerView extends BasePickerView {

    private final NumberPicker[] pickers = new NumberPicker[3];
    private final int[] selected = new int[3];

    public OptionsPickerView(PickerOptions options) {
        super(options);
        // Only the first wheel's starting index comes from options, and the other wheels start at
        // 0. The library also applies option2 and option3 from setSelectOptions.
        selected[0] = options.option1;
    }

    /** One wheel per non-null list, in order; the items show as their toString(). */
    public void setNPicker(List<?> options1Items, List<?> options2Items, List<?> options3Items) {
        List<?>[] lists = {options1Items, options2Items, options3Items};
        wheels.removeAllViews();
        for (int i = 0; i < 3; i++) {
            pickers[i] = null;
            if (lists[i] == null) {
                break;
            }
            String[] names = new String[lists[i].size()];
            for (int k = 0; k < names.length; k++) {
                names[k] = String.valueOf(lists[i].get(k));
            }
            pickers[i] = addWheel(0, names.length - 1, options.labels[i]);
            pickers[i].setDisplayedValues(names);
        }
    }

    @Override
    public void show() {
        for (int i = 0; i < 3; i++) {
            if (pickers[i] != null) {
                pickers[i].setValue(selected[i]);
            }
        }
        super.show();
    }

    @Override
    protected void onSubmit(View v) {
        for (int i = 0; i < 3; i++) {
            selected[i] = pickers[i] != null ? pickers[i].getValue() : 0;
        }
        options.optionsSelectListener.onOptionsSelect(selected[0], selected[1], selected[2], v);
    }
}
