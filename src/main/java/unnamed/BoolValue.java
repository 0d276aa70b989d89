package unnamed;

/** A boolean value of the form script language (see ArgList). */
public final class BoolValue extends CommandResult {

    private final boolean value;

    public BoolValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public String toText() {
        return String.valueOf(value);
    }
}
