package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The form script interpreter, one per card (Card.commands()). It holds the card's variables and the
 * functions of the card's <s> element, runs the scripts of the form attributes (open, close, run,
 * ob, ol, oc, ot, of, udk1_s, udk2_s) and calls the built-in commands of its handler (FormCommands).
 *
 * Accepted syntax (forms use only this):
 *   <s> text:    function NAME() STATEMENT ...   function definitions only; no parameters, no value
 *   script:      STATEMENT ...
 *   STATEMENT:   { STATEMENT ... }
 *                if (EXPR) STATEMENT [else STATEMENT]
 *                NAME = EXPR [;]
 *                EXPR [;]
 *                ;
 *   EXPR:        from loosest to tightest:  a || b   a && b   a == b, a != b   a + b   !a
 *                (&& and || skip their right side when the left side decides)
 *   operand:     (EXPR)   123, -5   "text" or 'text' (no escapes)   true   false
 *                NAME                 a variable; one never set has no value
 *                NAME(EXPR, ...)      a <s> function (arguments ignored) or a built-in command
 *                                     (FormCommands.getCommandNames), which may give a value
 * Meaning: + adds two integers and otherwise joins the texts; == and != compare the texts; a missing
 * value reads as "null"; if, !, && and || count only the boolean true as true.
 * Names are letters, digits and _. Whitespace is free. Errors throw a RuntimeException.
 */
public final class ArgList {

    private final Hashtable variables = new Hashtable();
    private final Hashtable functions = new Hashtable();
    private ScriptFunction handler;
    private String src;
    private int pos;
    /** Set while parsing code that must not run (a branch not taken, a function body being defined). */
    private boolean skip;

    /** Reads the function definitions of a <s> element. */
    public void setSource(String source) {
        src = source;
        pos = 0;
        while (peek() != 0) {
            if (!word("function")) {
                throw fail("function expected");
            }
            String name = name();
            expect('(');
            expect(')');
            int start = pos;
            skip = true;
            statement();
            skip = false;
            functions.put(name, src.substring(start, pos));
        }
    }

    public void setHandler(ScriptFunction handler) {
        this.handler = handler;
    }

    /** Sets a variable; null unsets it. */
    public void put(String name, CommandResult value) {
        if (value == null) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
    }

    /** Removes and returns the first of a command's argument values. */
    public CommandResult get(Vector args) {
        CommandResult value = (CommandResult) args.elementAt(0);
        args.removeElementAt(0);
        return value;
    }

    /** Runs a script (commands may run other scripts of this card meanwhile). */
    public void run(String code) {
        String oldSrc = src;
        int oldPos = pos;
        boolean oldSkip = skip;
        src = code;
        pos = 0;
        skip = false;
        while (peek() != 0) {
            statement();
        }
        src = oldSrc;
        pos = oldPos;
        skip = oldSkip;
    }

    private void statement() {
        if (op(";")) {
            return;
        }
        if (op("{")) {
            while (!op("}")) {
                statement();
            }
            return;
        }
        if (word("if")) {
            expect('(');
            boolean outer = skip;
            boolean taken = truth(expr());
            expect(')');
            skip = outer || !taken;
            statement();
            if (word("else")) {
                skip = outer || taken;
                statement();
            }
            skip = outer;
            return;
        }
        int start = pos;
        if (isNameChar(peek()) && !isDigit(peek())) {
            String name = name();
            if (peek() == '=' && !src.startsWith("==", pos)) {
                pos++;
                CommandResult value = expr();
                if (!skip) {
                    put(name, value);
                }
                op(";");
                return;
            }
            pos = start;
        }
        expr();
        op(";");
    }

    private CommandResult expr() {
        CommandResult value = and();
        while (op("||")) {
            boolean outer = skip;
            boolean left = truth(value);
            skip = outer || left;
            CommandResult right = and();
            skip = outer;
            value = new BoolValue(left || truth(right));
        }
        return value;
    }

    private CommandResult and() {
        CommandResult value = equality();
        while (op("&&")) {
            boolean outer = skip;
            boolean left = truth(value);
            skip = outer || !left;
            CommandResult right = equality();
            skip = outer;
            value = new BoolValue(left && truth(right));
        }
        return value;
    }

    private CommandResult equality() {
        CommandResult value = sum();
        while (true) {
            boolean equal = op("==");
            if (!equal && !op("!=")) {
                return value;
            }
            CommandResult right = sum();
            value = new BoolValue(text(value).equals(text(right)) == equal);
        }
    }

    private CommandResult sum() {
        CommandResult value = unary();
        while (op("+")) {
            CommandResult right = unary();
            if (value instanceof IntValue && right instanceof IntValue) {
                value = new IntValue(((IntValue) value).getValue() + ((IntValue) right).getValue());
            } else {
                value = new StringValue(text(value) + text(right));
            }
        }
        return value;
    }

    private CommandResult unary() {
        if (op("!")) {
            return new BoolValue(!truth(unary()));
        }
        char c = peek();
        if (c == '(') {
            pos++;
            CommandResult value = expr();
            expect(')');
            return value;
        }
        if (c == '"' || c == '\'') {
            int end = src.indexOf(c, pos + 1);
            if (end < 0) {
                throw fail("unclosed string");
            }
            String s = src.substring(pos + 1, end);
            pos = end + 1;
            return new StringValue(s);
        }
        if (c == '-' || isDigit(c)) {
            int start = pos++;
            while (pos < src.length() && isDigit(src.charAt(pos))) {
                pos++;
            }
            return new IntValue(Integer.parseInt(src.substring(start, pos)));
        }
        String name = name();
        if (name.equals("true") || name.equals("false")) {
            return new BoolValue(name.equals("true"));
        }
        if (peek() != '(') {
            return (CommandResult) variables.get(name);
        }
        pos++;
        Vector args = new Vector();
        if (!op(")")) {
            do {
                args.addElement(expr());
            } while (op(","));
            expect(')');
        }
        return skip ? null : call(name, args);
    }

    private CommandResult call(String name, Vector args) {
        String body = (String) functions.get(name);
        if (body != null) {
            run(body);
            return null;
        }
        String[] names = handler.getCommandNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return handler.execute(this, args, i);
            }
        }
        throw fail("unknown function " + name);
    }

    private static boolean truth(CommandResult value) {
        return value instanceof BoolValue && ((BoolValue) value).getValue();
    }

    private static String text(CommandResult value) {
        return value == null ? "null" : "" + value.toText();
    }

    /** Skips whitespace; returns the next character, 0 at the end. */
    private char peek() {
        while (pos < src.length() && src.charAt(pos) <= ' ') {
            pos++;
        }
        return pos < src.length() ? src.charAt(pos) : 0;
    }

    private boolean op(String s) {
        peek();
        if (src.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private boolean word(String w) {
        peek();
        int end = pos + w.length();
        if (!src.startsWith(w, pos) || end < src.length() && isNameChar(src.charAt(end))) {
            return false;
        }
        pos = end;
        return true;
    }

    private void expect(char c) {
        if (peek() != c) {
            throw fail("'" + c + "' expected");
        }
        pos++;
    }

    private String name() {
        peek();
        int start = pos;
        while (pos < src.length() && isNameChar(src.charAt(pos))) {
            pos++;
        }
        if (pos == start) {
            throw fail("name expected");
        }
        return src.substring(start, pos);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || isDigit(c) || c == '_';
    }

    private RuntimeException fail(String message) {
        return new RuntimeException("script: " + message + " at " + pos + " in: " + src);
    }
}
