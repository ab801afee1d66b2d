/*
 * Holds one step: expected strings to wait for in order, the command to send afterward, and a
 * delay in seconds defaulting to 60.
 */
package script;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ScriptStep {
	private String command = null;
	private List expected = null;
	private int delay = 60;

	void addExpected(String str) {
		if (expected == null) {
			// Created on first use; the getters treat null as empty.
			expected = new ArrayList(1);
		}
		expected.add(str);
	}

	String getCommand() {
		return command;
	}

	int getDelay() {
		return delay;
	}

	String getLastWord() {
		if (command != null) {
			final String text = command.trim().toUpperCase(Locale.ENGLISH);
			// For "ATD 555" this returns "555".
			final String[] words = text.split(" ");
			return words.length > 0 ? (words[words.length - 1]) : text;
		}
		return null;
	}

	String getExpected(int n) {
		if (expected != null && n < expected.size()) {
			return (String)expected.get(n);
		}
		return null;
	}

	int getExpectedCount() {
		return (expected != null ? expected.size() : 0);
	}

	void setCommand(String str) {
		command = str.trim();
	}

	void setDelay(int sec) {
		delay = sec;
	}
}
