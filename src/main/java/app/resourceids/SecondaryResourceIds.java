/*
 * Two public, non-final static int resource ID values, one apart.
 */
package app.resourceids;

public abstract class SecondaryResourceIds {
    public static int firstId = 2131034567;
    public static int secondId = 2131034568;
}
