// Stand-in for com.roughike.bottombar.OnTabSelectListener (BottomBar 2.x), which the registry
// does not serve.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
