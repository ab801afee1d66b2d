package app.ble;

import java.io.ByteArrayOutputStream;

/**
 * This class defines a queued command. If payload is not empty, the object contains the payload
 */
public class QueuedCommand {
	private final int type;
	private final ByteArrayOutputStream payload;
	private final int retries;
	private int attempts;
	
	public QueuedCommand(int type, byte[] payload, int retries) {
		this.type = type;
		this.retries = retries;
		attempts = 0;
		// A null or empty payload stores no buffer, so getPayload is meant only for commands built
		// with bytes.
		if ((payload != null) && (payload.length > 0)) {
			this.payload = new ByteArrayOutputStream();
			this.payload.write(payload, 0, payload.length);
		} else {
			this.payload = null;
		}
	}

	/**
	 * Gets the command type
	 */
	public int getType() {
		return type;
	}
	
	public byte[] getPayload() {
		return payload.toByteArray();
	}
	
	/**
	 * Counts an attempt; a negative retry count allows unlimited attempts
	 */
	public boolean hasAttemptsLeft() {
		boolean attemptsLeft = true;
		
		if (retries >= 0) {
			// Each call uses one attempt: with retries 2, the first three calls return true and
			// the fourth returns false.
			attemptsLeft = (attempts <= retries);
			attempts++;
		}
		
		return attemptsLeft;
	}
}
