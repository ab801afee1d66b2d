/*
 * Runs a parsed script against a session, step by step. For each step it reads lines until every
 * expected string has appeared, then sends the step's command followed by a carriage return.
 * Delayed handler messages tagged with the channel's rowId are posted for the whole script and for
 * each step. Finally blocks remove them once that work ends. run stops at the first failed step.
 */
package script;

import android.os.Handler;
import android.os.Message;

import com.prisavia.service.SessionBase;
import com.prisavia.service.WoADService;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ScriptRunner {
	private final ScriptParser script;
	private final SessionBase session;
	private int stepIndex;

	public ScriptRunner(SessionBase session, String script) {
		super();
		this.script = new ScriptParser(script);
		this.session = session;
		stepIndex = 0;
	}

	private boolean runStep(Handler handler) {
		boolean success = false;
		if (stepIndex < script.size()) {
			success = true;
			final Integer rowId = Integer.valueOf(session.getChannelState().rowId);
			// per-step timeout message
			Message message = handler.obtainMessage(
				4,
				rowId
			);
			final ScriptStep step = (ScriptStep)script.get(stepIndex);
			try {
				handler.sendMessageDelayed(message, TimeUnit.SECONDS.toMillis(
					step.getDelay()
				));
				// j advances only after its expected string is found; a null read sets j to the
				// count, ending the loop with failure.
				for (int j = 0; j < step.getExpectedCount(); ) {
					final String expect = step.getExpected(j).toUpperCase(Locale.ENGLISH);
					try {
						String line = "";
						// Matching is case-insensitive and by substring, and lines read while
						// waiting are discarded.
						while (!line.toUpperCase(Locale.ENGLISH).contains(expect)) {
							line = session.readLine();
							if (line == null) {
								success = false;
								j = step.getExpectedCount();
								break;
							}
						}
						++j;
					} catch (IOException ioe) {
						success = false;
						break;
					}
				}
			} finally {
				// Cancels the pending step message whether the step succeeded, failed or threw.
				handler.removeMessages(
					4,
					rowId
				);
			}
			if (success) {
				session.pollIncoming();
				session.sendLine(step.getCommand() + '\r', false);
			}
		}
		return success;
	}

	public boolean run() {
		Handler handler = WoADService.getInstance().getHandler();
		final Integer rowId = Integer.valueOf(session.getChannelState().rowId);
		// timeout message for the whole script
		Message message = handler.obtainMessage(
			5,
			rowId
		);
		try {
			handler.sendMessageDelayed(message, TimeUnit.SECONDS.toMillis(
				script.getTotalTime()
			));
			while (stepIndex < script.size()) {
				// stepIndex is never reset, so calling run again resumes at the failed step or
				// does nothing.
				if (!runStep(handler)) return false;
				stepIndex += 1;
			}
			return true;
		} finally {
			handler.removeMessages(
				5,
				rowId
			);
		}
	}

	public boolean hasSteps() {
		return !script.isEmpty();
	}
}
