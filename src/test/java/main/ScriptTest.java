/*
 * Runs short scripts through one ArgList per test and compares the text its out() command records;
 * again() checks that a command can run another script on the same interpreter mid-run. The
 * instance initializer registers the handler before any test runs. run() empties the buffer, runs
 * the code and returns the trimmed record. Variables set by one run stay for the next run in the
 * same test, because JUnit builds a new instance, and so a new interpreter, for each test method.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

import unnamed.ArgList;
import unnamed.BoolValue;
import unnamed.CommandResult;
import unnamed.ScriptFunction;

/**
 * The form script interpreter's rules (unnamed.ArgList): values and operators, branches and
 * short-circuits that skip calls, the functions of a form's <s>, scripts run from a command, errors.
 * Built-ins here: out(v) records v as text; again() runs "n=n+1" on the same interpreter.
 */
public class ScriptTest {
    private final StringBuffer out = new StringBuffer();
    private final ArgList script = new ArgList();

    {
        script.setHandler(new ScriptFunction() {
            public String[] getCommandNames() {
                return new String[] { "out", "again" };
            }

            public CommandResult execute(ArgList interp, Vector args, int index) {
                // Index 1 is taken as again(), the second name returned above; every other index
                // is handled as out().
                if (index == 1) {
                    interp.run("n=n+1");
                    return new BoolValue(true);
                }
                CommandResult v = interp.get(args);
                // A null value is recorded as "-", and each entry ends in a space that run's trim
                // later cuts off.
                out.append(v == null ? "-" : v.toText()).append(' ');
                return null;
            }
        });
    }

    private String run(String code) {
        out.setLength(0);
        script.run(code);
        return out.toString().trim();
    }

    @Test
    public void valuesAndOperators() {
        // Plus works left to right: "a"+1 is "a1", then "a12"; 1+2 is 3 before 'x' joins it,
        // giving "3x".
        assertEquals("3 a12 3x -4", run("out(1+2); out(\"a\"+1+2); out(1+2+'x'); out(-5+1)"));
        assertEquals("true true false true", run("out(2==2); out('2'==2); out(1!=1); out(!(1==2))"));
        assertEquals("true false true", run("out(1==1 && 2==2 || false); out(!true || false); out(false || 1==1 && true)"));
        // The unset value is recorded as "-", but when joined to a number it reads as "null".
        assertEquals("- null7", run("out(unset); out(unset+7)"));
        assertEquals("5 abc", run("x = 5; out(x); x='ab'; x=x+'c'; out(x)"));
    }

    @Test
    public void branchesAndShortCircuitsSkipTheirCalls() {
        assertEquals("2", run("if (1==2) out(1); else out(2)"));
        assertEquals("3", run("if (1==1) { out(3) } else { out(4); out(5) }"));
        assertEquals("", run("if (false) { if (true) out(1); else out(2) } false && out(3); true || out(4)"));
        assertEquals("1", run("y=1; if (false) y=2; out(y)"));
        // Neither a string nor a number counts as a true condition, so nothing is recorded.
        assertEquals("", run("if ('true') out(1); if (1) out(2)"));
    }

    @Test
    public void formFunctionsShareTheCardsVariables() {
        script.setSource("function f(){ out('f'); g() } function g(){ k=k+1; if (k==1) out('g') }");
        // f records "f", then g raises k to 1 and records "g", so out(k) gives 1.
        assertEquals("f g 1", run("k=0; f(); out(k)"));
        // k is still 1 from the run before, so g raises it to 2 and its test fails; only "f" is
        // recorded, and the extra arguments raise no error.
        assertEquals("f 2", run("f(1, 2); out(k)"));
    }

    @Test
    public void aCommandRunsAScriptInTheMiddleOfOne() {
        // again() runs n=n+1 inside this script, so n is already 1 when the right side of && is
        // read.
        assertEquals("true 1 end", run("n=0; out(again() && n==1); out(n); out('end')"));
    }

    @Test
    public void errorsStopTheScriptWithTheirReason() {
        String[][] cases = { { "nosuch()", "unknown function nosuch" }, { "out('x)", "unclosed string" },
            { "out(1", "')' expected" }, { "if 1 out(1)", "'(' expected" }, { "out(+)", "name expected" } };
        for (String[] c : cases) {
            try {
                run(c[0]);
                fail(c[0]);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
        try {
            // A source holding a statement outside any function is refused as soon as it is set.
            script.setSource("out(1)");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("function expected"));
        }
        // After each of these errors, the same interpreter still runs scripts.
        assertEquals("ok", run("out('ok')"));
    }
}
