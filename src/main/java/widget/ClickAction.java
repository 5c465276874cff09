package widget;

import android.view.View;

/**
 * A click listener whose click runs onAction.
 */
public abstract class ClickAction implements View.OnClickListener {

    /**
     * Subclasses put their click handling in onAction. onClick only passes the view on.
     */
    @Override
    public void onClick(View v) {
        onAction(v);
    }

    public abstract void onAction(View v);
}
