// Stand-in for the pager-bottom-tab-strip library's NormalItemView: a small replacement written from this app's
// callers, which only use its class name.
package me.majiajie.pagerbottomtabstrip.item;

/**
 * An empty class here, unlike the library, where NormalItemView is a BaseTabItem view.
 */
public class NormalItemView {
}
