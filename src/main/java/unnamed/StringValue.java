package unnamed;

/** A text value of the form script language (see ArgList). */
public final class StringValue extends CommandResult {

    private String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toText() {
        return value;
    }
}
