package listeners;

import model.DialogMessage;
import model.ErrorEvent;
import policy.SecurityInfo;

/**
 * The view a flow talks to: it shows the screens, errors and dialogs the flow hands it and gives
 * back what the user entered.
 */
public interface FlowListener {

    /** The id of the screen shown. */
    int getStep();

    void setScreenId(int screenId);

    /** What the user entered in the input with this key, or null. */
    String getParam(int key);

    void showScreen(SecurityInfo screen);

    /** Shows an error, a message or a wait message. */
    void showError(ErrorEvent event);

    void showDialog(DialogMessage dialog);

    void dismissProgressDialog();

    void updateTitle(String title);

    /** Ends the flow and leaves the app. */
    void close();

    /** Draws the current screen again. */
    void refresh();

    /** Starts the app's flow over from its first screen. */
    void start();
}
