// Stand-in for the AlertView library's click listener: a small replacement written from this app's callers.
package com.bigkoo.alertview;

public interface OnItemClickListener {

    /**
     * Called on the main thread. position: destructive items from 0, then the other items,
     * AlertView.CANCELPOSITION for the cancel button. o is the AlertView.
     */
    void onItemClick(Object o, int position);
}
