package model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a title and a list of options; the chosen option's value goes to the flow.
 */
public class DialogMessage {

    private final String title;
    private final String popupId;
    private final List<Option> options = new ArrayList<>();

    public DialogMessage(String title, String popupId) {
        this.title = title;
        this.popupId = popupId;
    }

    public DialogMessage addOption(CharSequence label, int value) {
        options.add(new Option(label, value));
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getPopupId() {
        return popupId;
    }

    public List getOptions() {
        return options;
    }

    public static class Option {
        private final CharSequence label;
        private final Integer value;

        public Option(CharSequence label, Integer value) {
            this.label = label;
            this.value = value;
        }

        public CharSequence getLabel() {
            return label;
        }

        public Integer getValue() {
            return value;
        }
    }
}
