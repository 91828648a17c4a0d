// Stand-in for the pager-bottom-tab-strip library's listener: a small replacement written from this app's callers.
package me.majiajie.pagerbottomtabstrip.listener;

public interface OnTabItemSelectedListener {

    /** Another item was clicked: index is now checked, old was checked before. */
    void onSelected(int index, int old);

    /** The checked item was clicked again. */
    void onRepeat(int index);
}
