package view.compat;

import android.view.KeyEvent;
import android.view.View;

/**
 * Listener for key events that nothing else consumed, kept in the list at view tag
 * SecondaryResourceIds.secondId.
 */
public interface Predefined {
    /**
     * Returns true when the listener consumed the event.
     */
    boolean onUnhandledKeyEvent(View view, KeyEvent keyEvent);
}
