package model;

/**
 * One item of a screen's form, shown in order below the title.
 */
public abstract class FormItem {
}
