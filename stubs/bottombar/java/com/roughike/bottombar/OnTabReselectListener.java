// Stand-in for com.roughike.bottombar.OnTabReselectListener (BottomBar 2.x), which the registry
// does not serve.
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
