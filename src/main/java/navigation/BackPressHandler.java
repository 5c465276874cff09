package navigation;

/**
 * A screen that the activity asks first when back is pressed.
 */
public interface BackPressHandler {

    /**
     * Returns true when the screen took the back press, so the activity does not go back.
     */
    boolean handleBackPressed();

    void onRefresh();
}
