package parameters;

/**
 * The placeholders of the data fields 1 to 8 in request templates, filled with the values the user
 * signed.
 */
public final class ParameterNames {
    public static final String[] names = {
            "%_DataField1_%", "%_DataField2_%", "%_DataField3_%", "%_DataField4_%",
            "%_DataField5_%", "%_DataField6_%", "%_DataField7_%", "%_DataField8_%"
    };

    private ParameterNames() {
    }
}
