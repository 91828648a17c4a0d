// Stand-in for the PickerView library: the dialog both picker views share. A small replacement written
// from this app's callers.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

/**
 * A dialog at the bottom of the screen: cancel, title and submit in a bar, the wheels in a row below.
 * Submit dismisses it and calls onSubmit; cancel only dismisses it.
 */
public abstract class BasePickerView {

    protected final PickerOptions options;
    protected final LinearLayout wheels;
    private final Dialog dialog;

    protected BasePickerView(PickerOptions options) {
        this.options = options;
        Context context = options.context;

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText(options.cancelText != null ? options.cancelText : context.getString(android.R.string.cancel));
        if (options.cancelColor != null) {
            cancel.setTextColor(options.cancelColor);
        }
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setText(options.title);
        if (options.titleSize > 0) {
            title.setTextSize(options.titleSize);
        }
        if (options.titleColor != null) {
            title.setTextColor(options.titleColor);
        }
        final Button submit = new Button(context);
        submit.setText(options.submitText != null ? options.submitText : context.getString(android.R.string.ok));
        if (options.submitColor != null) {
            submit.setTextColor(options.submitColor);
        }
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);

        wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(wheels);

        // The content goes in a Dialog pinned to the bottom of the screen. The library by default
        // adds its view to the activity's decor view, and uses a dialog only when asked to.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Cancel only dismisses here. The library also runs the cancel listener set in its
        // options.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before reporting, where the library reports first and then dismisses.
                dialog.dismiss();
                onSubmit(v);
            }
        });
    }

    /** Adds a wheel with the given range to the row, followed by its label when there is one. */
    protected NumberPicker addWheel(int min, int max, String label) {
        // A platform NumberPicker stands in for the library's own WheelView.
        NumberPicker wheel = new NumberPicker(options.context);
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setWrapSelectorWheel(false);
        wheels.addView(wheel);
        if (label != null) {
            TextView text = new TextView(options.context);
            text.setText(label);
            wheels.addView(text);
        }
        return wheel;
    }

    protected abstract void onSubmit(View v);

    public void show() {
        dialog.show();
    }
}
