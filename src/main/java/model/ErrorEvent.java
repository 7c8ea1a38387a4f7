package model;

import exceptions.ManagerException;

/**
 * What the view shows in a dialog: an error or message, or a wait message while a task runs.
 */
public class ErrorEvent {

    private final String message;
    private final String errorId;
    private final String details;
    private final boolean progress;
    private final boolean finishOnCancel;

    public ErrorEvent(ManagerException e) {
        this(e.getMessage(), e.getErrorCode(), e.getCause() == null ? null : e.getCause().toString(), false, false);
    }

    public ErrorEvent(String message, String errorId, String details, boolean progress, boolean finishOnCancel) {
        this.message = message;
        this.errorId = errorId;
        this.details = details;
        this.progress = progress;
        this.finishOnCancel = finishOnCancel;
    }

    public String getMessage() {
        return message;
    }

    /** The customization's id of the message, or null. */
    public String getErrorId() {
        return errorId;
    }

    public String getDetails() {
        return details;
    }

    public boolean isProgress() {
        return progress;
    }

    /** Whether dismissing it closes the app. */
    public boolean isFinishOnCancel() {
        return finishOnCancel;
    }
}
