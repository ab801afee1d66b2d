/*
 * Base for VARA sessions. Incoming bytes are pushed in with writePipe and read back through
 * readByte, readBytes or readLine from a connected pipe. Outgoing bytes go straight to a
 * HardwareLayer. createPreflightCheck must bind that layer, chosen by the "vara_tnc_type" setting,
 * before any send. closeTransport closes the pipe's write end and releases the layer. Because a
 * piped stream blocks its writer when the buffer is full, writePipe and the read methods are meant
 * to run on different threads.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.vara.HardwareLayer;
import app.vara.HardwareLayerRegistry;

import com.prisavia.common.OperationResult;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

abstract public class VaraBaseSession extends SessionBase {

	VaraBaseSession() {
		pipedInput = null;
		pipedOutput = null;
		hardwareLayer = null;
		reader = null;
	}

	// Data written to the pipe is read back from pipedInput.
	VaraBaseSession(WoADService serviceReference, MessageRepository messageRepository, SessionConfig config) {
		// If connecting the pipe fails, every field is left null, so readLine returns null and
		// pollIncoming does nothing.
		super(serviceReference, messageRepository, config);
		try {
			pipedInput = new PipedInputStream();
			pipedOutput = new PipedOutputStream(pipedInput);
			hardwareLayer = null;
			reader = null;
			this.reader = new BufferedReader(new InputStreamReader (pipedInput));
		} catch (IOException e) {
			pipedInput = null;
			pipedOutput = null;
			hardwareLayer = null;
			reader = null;
		}
	}

	@Override
	public boolean startSession(Context context) {
		// Gives the calling thread a Looper. A second prepare on the same thread throws, so this
		// must run once per session thread.
		Looper.prepare();
		return true;
	}

	@Override
	public boolean hasProtocolController() { return true; }

	public void disconnect() {
		closeTransport();
	}

	public void connectedWith(final String callsigns) {
		markConnected();
	}

	@Override
	public byte readByte() throws IOException {
		// read returns -1 only at end of stream, for example after closeTransport has closed the
		// write end and the buffer is drained. That case becomes an IOException.
		final int value = pipedInput.read();
		if (value < 0) {
			throw new IOException("End of stream");
		}
		return (byte)(value & 0x00FF);
	}

	@Override
	public int readBytes(byte[] buffer, int offset, int length) throws IOException {
		int bytesRead = 0;
		// Blocks until exactly length bytes have arrived, because a single pipe read can return
		// fewer. A length of 0 returns 0 at once.
		while (bytesRead != length) {
			int count = pipedInput.read(buffer, offset + bytesRead, length - bytesRead);
			if (count < 0) {
				throw new IOException("End of stream");
			}
			bytesRead += count;
		}
		return bytesRead;
	}

	@Override
	public String readLine() throws IOException {
		if (reader != null) {
			// reader only serves as the check that the pipe was built; the line itself is read
			// from pipedInput by readLineFrom.
			return readLineFrom(pipedInput);
		} else {
			return null;
		}
	}

	@Override
	public void writeText(final String data) {
		hardwareLayer.sendData(data.getBytes());
	}

	@Override
	public void sendBytes(byte[] data) {
		// Only sendBytes adds to the byte total; writeText sends without counting.
		setTotalBytes(getTotalBytes() + data.length);
		hardwareLayer.sendData(data);
	}

	public void flushOutput() {
	}

	@Override
	public void pollIncoming() {
		if (reader != null) {
			try {
				// Discard any pending input lines.
				while (pipedInput.available() > 0) {
					readLine();
				}
			} catch (IOException exception) {
			}
		}
	}

	@Override
	public boolean processPending() {
		if (hardwareLayer != null) {
			hardwareLayer.sendDisconnect();
		}
        WoADService.setSessionState(getChannelState(), SessionConfig.SessionState.STOPPING, 0);
		return false;
	}


	public void onStarting() {
		// Do nothing
	}

	public void onStopping() {
		// Do nothing
	}

	public void onBusyChange(boolean busy) {
		// Do nothing
	}

	public void onStatusText(String statusText) {
		// Do nothing
	}

	public void onLinkState(boolean connected) {
		// Do nothing.
	}

	public void writePipe(byte[] data) {
		try {
			// Write errors are swallowed, so data pushed after closeTransport is dropped without
			// notice.
			pipedOutput.write(data);
		} catch (IOException exception) {
		}
	}

	public void openTransport() {
		// Do nothing.
	}

	@Override
	public void closeTransport() {
		try {
			// Closing the write end lets readers drain what is left and then hit end of stream,
			// instead of blocking forever.
			if (pipedOutput != null) {
				pipedOutput.close();
			}
		} catch (IOException exception) {
		}

		if (hardwareLayer != null) {
		    // The layer is told the current session mode before it is released, and then this
		    // session stops referring to it.
		    hardwareLayer.onSessionModeChanged(getSessionMode());
			hardwareLayer = null;
		}
	}

	HardwareLayer getHardwareLayer() {
		return hardwareLayer;
	}

	void setHardwareLayer(HardwareLayer hardwareLayer) {
		this.hardwareLayer = hardwareLayer;
	}

	static void resetTncSettings(final SharedPreferences.Editor ed, final SharedPreferences prefs,
			final PreferenceMap defaultprefs, final Context context) {
		// Writes "TCPIP" as the TNC type first, because the layer whose preferences are removed is
		// looked up from defaultprefs right after.
		defaultprefs.putString(ed, "vara_tnc_type", "TCPIP");
		HardwareLayer hardwareLayer = HardwareLayerRegistry.findLayer(defaultprefs.get("vara_tnc_type"));
		if (hardwareLayer != null) {
			hardwareLayer.removePreferences(ed, prefs, defaultprefs, context);
		}
	}

	void loadSettings(final SharedPreferences prefs, final PreferenceMap defaultprefs, final Context context) {
		defaultprefs.put("VARA_VERSION", "1");
		defaultprefs.loadString(prefs, "vara_tnc_type", "");

		// It's now possible to apply the preferences specific to the TNC type.
		HardwareLayer activeHardwareLayer = HardwareLayerRegistry.findLayer(prefs.getString("vara_tnc_type", ""));
		if (activeHardwareLayer != null) {
			activeHardwareLayer.migratePreferences(prefs, defaultprefs, context);
		}
	}

	@Override
	public OperationResult createPreflightCheck() {
		boolean validSetup = false;

		String result = null;
		if (hardwareLayer == null) {
			String hardwareLayerType = getChannelState().settings.get("vara_tnc_type");
			if (hardwareLayerType != null) {
				hardwareLayer = HardwareLayerRegistry.findActiveLayer(this, hardwareLayerType, getChannelState().settings);
				if (hardwareLayer != null) {
					if (hardwareLayer.attachSession(this)) {
						validSetup = true;
					} else {
						hardwareLayer = null;
						validSetup = false;
						result = "setInterface() failed";
					}
				} else {
					// Here attachSession's return value is ignored; success depends on openSession
					// alone.
					hardwareLayer = HardwareLayerRegistry.createLayer(this, hardwareLayerType, getService(), getChannelState().settings);
					if (hardwareLayer != null) {
						validSetup = hardwareLayer.openSession(getService(), getChannelState());
						if (validSetup) {
							hardwareLayer.attachSession(this);
						} else {
							HardwareLayerRegistry.removeActiveLayer(hardwareLayer);
							hardwareLayer = null;
							result = "createHardwareLayer(...).setInterface() failed";
						}
					} else {
						validSetup = false;
						result = "createHardwareLayer() failed";
					}
				}
			} else {
				validSetup = false;
				result = "No TNC type specified";
				// Only the missing-type case also shows a notification to the user; the other
				// failures only set the result text.
				String message = getService().getString(R.string.error_msg_no_tnc_type, getService().getString(R.string.title_vara));
				WoADService.postSessionNotification(getService(), SeverityLevel.SEVERITY_LEVEL_ERROR,
						message, getSessionName(), R.string.error_msg_no_tnc_type);
			}
		} else {
			result = "No hardware layer specified";
		}

		return new OperationResult(validSetup, result);
	}

	private PipedInputStream pipedInput;
	private PipedOutputStream pipedOutput;
	private HardwareLayer hardwareLayer;
	private BufferedReader reader;
}
