package script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ScriptParserTest {
    @Test
    public void plainLinesAlternateExpectAndCommandAndDirectivesSetWaitsAndTimes() {
        ScriptParser script = new ScriptParser(
                "!TOTAL 120\n!C 30\ncmd:\nc n0call-10\n!W connected\n*** \r\nc w1aw\ntrailing");
        assertEquals(120, script.getTotalTime());
        assertEquals(2, script.size());

        ScriptStep first = (ScriptStep) script.get(0);
        assertEquals(1, first.getExpectedCount());
        assertEquals("CMD:", first.getExpected(0));
        assertEquals("C N0CALL-10", first.getCommand());
        assertEquals(30, first.getDelay());

        ScriptStep second = (ScriptStep) script.get(1);
        assertEquals(2, second.getExpectedCount());
        assertEquals("CONNECTED", second.getExpected(0));
        assertEquals("***", second.getExpected(1));
        assertNull(second.getExpected(2));
        assertEquals("C W1AW", second.getCommand());

        assertEquals("W1AW", ScriptParser.lastKeyword("x\nc relay w1aw"));
        assertNull(ScriptParser.lastKeyword("only expected"));
    }
}
