// Stand-in for com.roughike.bottombar.BottomBar (BottomBar 2.x), which the registry does not
// serve. Only what the app uses: the tabs come from the XML named by the bb_tabXmlResource
// attribute (<tabs><tab id=".." icon=".." title=".."/>...</tabs>), each tab is a clickable view
// carrying the tab's id, and the first tab starts selected.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;
    private View currentTab;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // The app's R is not visible here, so the attribute is found by name.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) {
                addTabs(attrs.getAttributeResourceValue(i, 0));
            }
        }

        if (getChildCount() > 0) {
            currentTab = getChildAt(0);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i) == currentTab);
        }
    }

    private void addTabs(int xmlResource) {
        try (XmlResourceParser parser = getResources().getXml(xmlResource)) {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    addTab(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read the tabs of the bottom bar", e);
        }
    }

    private void addTab(XmlResourceParser parser) {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setClickable(true);

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            int resource = parser.getAttributeResourceValue(i, 0);
            switch (parser.getAttributeName(i)) {
                case "id":
                    tab.setId(resource);
                    break;
                case "icon":
                    tab.setCompoundDrawablesWithIntrinsicBounds(0, resource, 0, 0);
                    break;
                case "title":
                    tab.setText(resource != 0 ? getResources().getString(resource) : parser.getAttributeValue(i));
                    break;
            }
        }

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(view);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void selectTab(View tab) {
        if (tab == currentTab) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(tab.getId());
            }
            return;
        }

        currentTab.setSelected(false);
        tab.setSelected(true);
        currentTab = tab;
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tab.getId());
        }
    }

    /**
     * As in the library, the listener is called at once for the selected tab.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && currentTab != null) {
            listener.onTabSelected(currentTab.getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }
}
