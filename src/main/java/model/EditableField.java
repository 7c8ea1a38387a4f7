package model;

/**
 * An input: its label, its key (the flow reads the value by it) and how it is typed.
 */
public class EditableField extends FormItem {

    private final int id;
    private final Label label;
    private final String value;
    private final boolean numeric;
    private final int maxLength;
    private final boolean password;
    private final boolean readOnly;
    private final boolean numericUnmasked;

    /**
     * maxLength -1 sets no limit; a numeric password stays readable when numericUnmasked is set.
     */
    public EditableField(int id, Label label, String value, boolean numeric, int maxLength, boolean password,
                         boolean readOnly, boolean numericUnmasked) {
        this.id = id;
        this.label = label;
        this.value = value;
        this.numeric = numeric;
        this.maxLength = maxLength;
        this.password = password;
        this.readOnly = readOnly;
        this.numericUnmasked = numericUnmasked;
    }

    public int getId() {
        return id;
    }

    public Label getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isNumeric() {
        return numeric;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isNumericUnmasked() {
        return numericUnmasked;
    }
}
