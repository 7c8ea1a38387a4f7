/*
 * Named group with a description, an icon and an untyped list of items. items stays null until
 * setItems is called, which keeps the caller's list rather than a copy, so getItems returns that
 * same list.
 */
package app.ui.model;

import java.util.List;

public class Group {
    private String name;
    private String description;
    private String icon;
    private List items;

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getIcon() {
        return this.icon;
    }

    public List getItems() {
        return this.items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
