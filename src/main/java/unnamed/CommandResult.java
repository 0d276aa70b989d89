package unnamed;

/**
 * A value of the form script language (see ArgList): StringValue, IntValue or BoolValue.
 * Java null stands for "no value".
 */
public abstract class CommandResult {

    /** The value as text, as the + and == operators see it. */
    public abstract String toText();
}
