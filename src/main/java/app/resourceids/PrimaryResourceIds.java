/*
 * Two public, non-final static int resource ID values, one apart.
 */
package app.resourceids;

public abstract class PrimaryResourceIds {
    public static int firstId = 2130903045;
    public static int secondId = 2130903046;
}
