package br.com.velox.core;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public final class TextHelper {

    /**
     * Brazilian Portuguese money uses R$, a no-break space and comma decimals. For example, 12.5
     * becomes "R$ 12,50".
     */
    private static final Locale BRAZIL = new Locale("pt", "BR");

    private TextHelper() {}

    /**
     * Writes an amount as money in reais, the way the app's Brazilian Portuguese screens do.
     */
    public static String formatCurrency(double amount) {
        return NumberFormat.getCurrencyInstance(BRAZIL).format(amount);
    }

    /**
     * Sets the text as HTML, so that its links can be made clickable. A null text sets nothing.
     */
    public static void bindText(TextView view, String text) {
        if (text != null) {
            // Legacy mode keeps links as URLSpans. Clickable links still need a LinkMovementMethod
            // on the view.
            view.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Binds the text as above. With hideWhenEmpty the view is hidden when the text is null or
     * empty, and shown otherwise.
     */
    public static void bindText(TextView view, String text, boolean hideWhenEmpty) {
        bindText(view, text);
        if (hideWhenEmpty) {
            // GONE takes no space in the layout, unlike INVISIBLE.
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
