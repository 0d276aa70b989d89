package unnamed;

import java.util.Vector;

/**
 * The built-in commands of the form script language (see ArgList); FormCommands is the one set.
 */
public abstract class ScriptFunction {

    /** The names the scripts call the commands by; a command's number is its index here. */
    public abstract String[] getCommandNames();

    /**
     * Runs command number index with the evaluated arguments (taken in order with interp.get(args)).
     *
     * @return the command's value, or null for none
     */
    public abstract CommandResult execute(ArgList interp, Vector args, int index);
}
