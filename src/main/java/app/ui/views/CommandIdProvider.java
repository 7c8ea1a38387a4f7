package app.ui.views;

/**
 * Implemented by views that map to a command id.
 */
public interface CommandIdProvider {
    /**
     * Returns the command id related to the view
     * 
     * @return the command id
     */
    public int getCommandId();
}
