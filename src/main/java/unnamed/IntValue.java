package unnamed;

/** An integer value of the form script language (see ArgList). */
public final class IntValue extends CommandResult {

    private final int value;

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String toText() {
        return String.valueOf(value);
    }
}
