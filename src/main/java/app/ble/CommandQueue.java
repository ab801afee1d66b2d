package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class processes outgoing command objects that contain the payload and the action type.
 * The class also handles message fragmentation.
 * 
 * Note that only one GATT command can be active at once!
 */
public class CommandQueue implements Runnable {

	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic characteristic;
	private final int write_type;
	
	/**
	 * The head of the list is the command in flight; it leaves the list only through
	 * onCommandDone.
	 */
	private final List pending_commands;
	private boolean wait_for_ack;
	/**
	 * Set before notify so a wakeup sent while the worker is busy is not lost.
	 */
	private boolean signalled;
	private final Object monitor;
	private int chunk_size;
	
	public CommandQueue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int write_type) {
		
		// Store the provided parameters
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.write_type = write_type;

		// Initialize other parameters
		this.pending_commands = Collections.synchronizedList(new ArrayList(16));
		this.wait_for_ack = false;
		this.signalled = false;
		this.monitor = new Object();
		// 23-byte default ATT MTU minus the 3-byte header; this is replaced after MTU negotiation.
		this.chunk_size = 20;	// default BLE packet size
	}
	
	private void signalWakeup() {
		synchronized(monitor) {
			signalled = true;
			monitor.notify();
		}
	}
	
	/**
	 * Starts the first pending command; a command that cannot be started is dropped
	 */
	private boolean processNext() {
		boolean success = true;

		// Nothing happens while the queue is empty; the next enqueue signals again.
		if ((gatt != null) && !wait_for_ack && !pending_commands.isEmpty()) {
			QueuedCommand command = (QueuedCommand)pending_commands.get(0);
			// Marked in flight before the start, so a GATT callback delivered during the start
			// clears the mark instead of being overwritten afterwards.
			wait_for_ack = true;

			// Every start attempt counts, so each resend of the same head uses up one retry.
			if (command.hasAttemptsLeft()) {
				// 2: characteristic write
				if (command.getType() == 2) {
					if (characteristic != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							if (gatt.writeCharacteristic(characteristic, command.getPayload(), this.write_type) != android.bluetooth.BluetoothStatusCodes.SUCCESS) {
								success = false;
							}
						} else {
							characteristic.setValue(command.getPayload());
							characteristic.setWriteType(this.write_type);
							if (gatt.writeCharacteristic(characteristic) != true) {
								success = false;
							}
						}
					} else {
						success = false;
					}
				// 6: MTU request
				} else if ((command.getType() == 6) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
					if (gatt.requestMtu(512) != true) {
						success = false;
					}
				} else {
					success = false;
				}
			} else {
				success = false;
			}
			
			// A started command stays at the head until a GATT callback calls onCommandDone; a
			// failed one is removed now, which also signals the worker to try the next.
			if (!success) {
				onCommandDone();
			}
		}
		
		return true;
	}
	
	/**
	 * Waits for a signal and then processes the next command
	 * 
	 * @return false if the thread was interrupted
	 */
	private boolean waitForSignal() {
		boolean signal_received = true;
		
		synchronized(monitor) {
			// This loop guards against spurious wakeups.
			while (signalled == false) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					// The interrupt ends the loop in run; pending commands are left in the list.
					signal_received = false;
					break;
				}
			}
			
			if (signal_received == true) {
				signalled = false;
				// This runs under the monitor, so an onCommandDone from a callback waits until the
				// start attempt finishes.
				processNext();
			}
		}
		
		return signal_received;
	}
	
	/**
	 * This method is performed inside of new thread
	 */
	@Override
	public void run() {
		boolean running = true;
		
		while(running != false) {
			running = waitForSignal();
		}
	}
	
	/**
	 * Queues a command, splitting the payload into chunks
	 */
	public void enqueue(int type, byte[] payload, int retries) {
		
		if (payload != null) {
			int offset = 0;
			int total_size = payload.length;
			
			while (offset < total_size) {
				// copy_size is an end index: 50 bytes with chunk 20 give ranges 0-20, 20-40 and
				// 40-50.
				int copy_size = Math.min(total_size, (offset + chunk_size));
				// Chunks use the size in effect at enqueue time; a later setChunkSize does not
				// split them again.
				this.pending_commands.add(new QueuedCommand(type, Arrays.copyOfRange(payload, offset, copy_size), retries));
				offset += chunk_size;
			}
		} else {
			// A null payload still queues one command; an empty array queues nothing but still
			// signals.
			this.pending_commands.add(new QueuedCommand(type, null, retries));
		}

		signalWakeup();
	}
	
	/**
	 * Removes the current command and wakes up the queue
	 */
	public void onCommandDone() {
		synchronized (monitor) {
			if (pending_commands.isEmpty() != true) {
				pending_commands.remove(0);
			}
			wait_for_ack = false;
		}
		signalWakeup();
	}
	
	/**
	 * The value must be positive, because zero would keep enqueue's offset from advancing.
	 */
	public void setChunkSize(int chunk_size) {
		this.chunk_size = chunk_size;
	}
}
