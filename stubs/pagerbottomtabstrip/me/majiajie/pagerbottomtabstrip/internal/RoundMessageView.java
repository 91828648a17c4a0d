// Stand-in for the pager-bottom-tab-strip library's RoundMessageView: a small replacement written from this app's
// callers.
package me.majiajie.pagerbottomtabstrip.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A red round badge: the message number when it is above 0 ("99+" above 99), otherwise an empty
 * dot while hasMessage is set, otherwise hidden.
 */
public class RoundMessageView extends TextView {

    private int number;
    private boolean hasMessage;

    public RoundMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        update();
    }

    public void setMessageNumber(int number) {
        this.number = number;
        update();
    }

    public void setHasMessage(boolean hasMessage) {
        this.hasMessage = hasMessage;
        update();
    }

    private void update() {
        setText(number > 99 ? "99+" : number > 0 ? String.valueOf(number) : "");
        setVisibility(number > 0 || hasMessage ? VISIBLE : INVISIBLE);
    }
}
