/*
 * Extends WebView only to report itself as a text editor so the input method treats it as
 * editable, while all three constructors pass straight through to WebView.
 */
package myinbox.android.myinbox.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that's both functional AND makes the keyboard show up.
 */
public class LiveWebView  extends WebView {

    public LiveWebView(Context context) {
        super(context);
    }

    public LiveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returns true regardless of page content.
        return true;
    }
}
