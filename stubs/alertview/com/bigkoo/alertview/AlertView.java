// Stand-in for the AlertView library's AlertView: a small replacement written from this app's callers.
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Alert shows the title, the message and a row of buttons; ActionSheet shows the title and a list of
 * the items with the cancel button below.
 */
public class AlertView {

    public enum Style {
        ActionSheet, Alert
    }

    public static final int CANCELPOSITION = -1;

    private final String title;
    private final String msg;
    private final String cancel;
    private final List<String> items = new ArrayList<>();
    private final Context context;
    private final Style style;
    private final OnItemClickListener onItemClickListener;
    private AlertDialog dialog;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        this.title = title;
        this.msg = msg;
        this.cancel = cancel;
        if (destructive != null) {
            items.addAll(Arrays.asList(destructive));
        }
        if (others != null) {
            items.addAll(Arrays.asList(others));
        }
        this.context = context;
        this.style = style;
        this.onItemClickListener = onItemClickListener;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        if (style == Style.ActionSheet) {
            builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    click(which);
                }
            });
            if (cancel != null) {
                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        click(CANCELPOSITION);
                    }
                });
            }
        } else {
            builder.setMessage(msg);
            LinearLayout row = new LinearLayout(context);
            if (cancel != null) {
                row.addView(button(cancel, CANCELPOSITION), new LinearLayout.LayoutParams(0, -2, 1));
            }
            for (int i = 0; i < items.size(); i++) {
                // Destructive items get the same plain Button as the others in this stub; the
                // AlertView library draws them in its red destructive style.
                row.addView(button(items.get(i), i), new LinearLayout.LayoutParams(0, -2, 1));
            }
            builder.setView(row);
        }
        // This stub shows a platform AlertDialog; the AlertView library instead adds its own view
        // into the activity's content.
        dialog = builder.create();
        dialog.show();
    }

    private Button button(String text, final int position) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(position);
            }
        });
        return button;
    }

    private void click(int position) {
        dialog.dismiss();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, position);
        }
    }
}
