package com.fennovio.fennovio.Web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Shows formula text as a minimal HTML page. No math engine is bundled, so the text is rendered as
 * plain HTML. JavaScript is on so callers can restyle the page's body after it has loaded.
 */
public class CustomMathView extends WebView {

    public CustomMathView(Context context) {
        super(context);
        init();
    }

    public CustomMathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Transparent, so the background of the row holding this view shows through.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Loads a page whose body holds html in the CSS colour textColour. option is true for an option
     * row and bold makes the text bold; both change only the page's style.
     */
    public void setHtml(String html, String textColour, boolean option, boolean bold) {
        String style = "color:" + textColour + ";background:transparent;margin:0;"
                + (option ? "padding:12px 16px;" : "padding:0;")
                + (bold ? "font-weight:bold;" : "font-weight:normal;");
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"" + style + "\">" + html + "</body></html>";
        loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
    }
}
