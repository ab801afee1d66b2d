/*
 * Parses script text into an ordered list of ScriptStep objects, pairing each plain line of
 * expected text with the next plain line as the command to send. Lines starting with "!" are
 * directives. WAITFOR adds another expected string to the current step. CONNECTTIME sets the
 * delay, in seconds, given to later steps. TOTALTIME sets the overall limit that ScriptRunner
 * reads through getTotalTime. Each directive keyword may be abbreviated.
 */
package script;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

final public class ScriptParser extends ArrayList {
	private static final Pattern lineSplitPattern = Pattern.compile("\\r?\\n");
	private static final Pattern bangPattern = Pattern.compile("!");
	private int totalTime;

	ScriptParser(String script) {
		super();
		ScriptStep step = new ScriptStep();
		int delay = 60, n = 0;
		totalTime = 300;
		for (String line : lineSplitPattern.split(script)) {
			// Upper-casing here means commands are also sent upper-case.
			line = line.trim().toUpperCase(Locale.ENGLISH);
			if (line.startsWith("!")) {
				line = bangPattern.matcher(line).replaceFirst("").trim();
				final int i = line.indexOf(' ');
				// A directive with no space has no parameter and is ignored.
				if (i != -1) {
					final String keyword = line.substring(0, i).trim();
					final String paramer = line.substring(i).trim();
					// Prefix matching lets abbreviations such as "!W" or "!CONNECT" select a
					// directive.
					if ("WAITFOR".startsWith(keyword)) {
						step.addExpected(paramer);
					} else if ("CONNECTTIME".startsWith(keyword)) {
						try {
							// An unparseable value keeps the previous delay.
							delay = Integer.parseInt(paramer);
						} catch (NumberFormatException nfe) {}
					} else if ("TOTALTIME".startsWith(keyword)) {
						try {
							totalTime = Integer.parseInt(paramer);
						} catch (NumberFormatException nfe) {}
					}
				}
			} else {
				// plain lines alternate: expected text, then the command to send
				if (n != 0) {
					step.setCommand(line);
					step.setDelay(delay);
					this.add(step);
					step = new ScriptStep();
				} else {
					// Blank lines are not skipped: an empty expected string matches the first line
					// read.
					step.addExpected(line);
				}
				n ^= 1;
			}
		}
	}

	/**
	 * Returns the last word of the final complete step's command, or null if no step was built.
	 */
	public static String lastKeyword(String text) {
		final ScriptParser script = new ScriptParser(text);
		String word = null;
		if (!script.isEmpty()) {
			final ScriptStep step = (ScriptStep)script.get(script.size() - 1);
			if (step != null) {
				word = step.getLastWord();
			}
		}
		script.clear();
		return word;
	}

	@Override
	public ScriptParser clone() {
		throw new java.lang.AssertionError();
	}

	int getTotalTime() { return totalTime; }
}
