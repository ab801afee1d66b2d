/*
 * Connects to one remote device over Bluetooth Low Energy GATT and exposes it as a byte-stream
 * transport. connect2 opens the GATT link and blocks until the callback has found the service and
 * the write characteristic and has created the pipe pair, or until 10 seconds pass. Incoming
 * notifications are written into pipeOut on the callback thread, and the caller reads them from
 * getInputStream. Outgoing buffers go through sendData into a CommandQueue whose own thread issues
 * one GATT operation at a time. The callback and caller threads share gatt, dataCharacteristic,
 * writeType, mtuSize and the pipes, and disconnect releases them.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import connectionsettings.BleScanFragment;
import ax25.Ax25Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTransport extends TransportBase
{
	/**
	 * Built anew in connect2 for each connection; its methods are invoked by the platform on a
	 * Bluetooth thread, not on the thread that called connect2.
	 */
	private BluetoothGattCallback gattCallback = null;
	/**
	 * Set when onServicesDiscovered finds the write characteristic; sendData refuses to queue
	 * while it is null, and disconnect clears it again.
	 */
	private BluetoothGattCharacteristic dataCharacteristic = null;
	private BluetoothGatt gatt = null;
	/**
	 * Created fresh in connect2 before connectGatt, because onServicesDiscovered locks
	 * connectionLock and signals this condition once the pipes exist.
	 */
	private Condition connectedCondition = null;
	private Lock connectionLock = null;
	/**
	 * Pipe pair that carries notification bytes from the callback thread to whoever reads
	 * getInputStream; it is created only after the write characteristic is found.
	 */
	private PipedOutputStream pipeOut = null;
	private PipedInputStream pipeIn = null;
	/**
	 * Chosen in onServicesDiscovered from the characteristic's properties and used for every
	 * queued write and by getPayloadSize.
	 */
	private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
	/**
	 * Starts at the default ATT MTU of 23 bytes, which leaves 20 payload bytes for a normal write;
	 * onMtuChanged replaces it when the peer accepts a larger value.
	 */
	private int mtuSize = 23;
	/**
	 * Created by startCommandQueue; disconnect stops the queue thread by interrupting it, which
	 * ends the queue's wait loop.
	 */
	private CommandQueue commandQueue = null;
	private Thread queueThread = null;
	
	public BleTransport() {
	}

	private BleTransport(Ax25Config ax25Config, WoADService woadService, PreferenceMap sessionPreferences) {
	}

	/**
	 * Looks the adapter up through the BluetoothManager system service of the given context;
	 * connect2 passes the service in as that context.
	 */
	public static BluetoothAdapter getBluetoothAdapter(Context applicationContext) {
		return ((BluetoothManager)applicationContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * Starts a new thread that is used for sending the commands through the command queue.
	 * This is to prevent flooding to the BLE chip and to automatically process the command queue.
	 */
	private void startCommandQueue() {
		try {
			// Called from onServicesDiscovered right after the write characteristic is stored, so
			// both values are normally present; otherwise no queue or thread is made.
			if ((this.gatt != null) && (this.dataCharacteristic != null)) {
				this.commandQueue = new CommandQueue(this.gatt, this.dataCharacteristic, this.writeType);
			
				this.queueThread = new Thread(this.commandQueue);
				this.queueThread.setName("WoAD_BLE_COMMAND_QUEUE");
				// The MTU request below is queued as soon as the thread runs; any data queued
				// before onMtuChanged arrives is still split into the queue's default 20-byte
				// chunks.
				this.queueThread.start();
				
				/*
				 * Request the MTU size (command type 6)
				 * 
				 * Note: the request is added to the command queue that is 
				 * 		 processed in its own thread
				 */
				this.commandQueue.enqueue(6, null, this.writeType);
			}
		} catch (RuntimeException re) {
			
		}	
	}
	
	/**
	 * Returns the usable payload size for the given write type
	 */
	public int getPayloadSize(int writeType) {
		// Subtracts the 3-byte ATT write header from the MTU, plus a 12-byte signature for signed
		// writes. For example, MTU 23 gives 20 for a normal write and 8 for a signed one, and MTU
		// 185 gives 182 and 170.
		int size = this.mtuSize;
		
		switch(writeType) {
		case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
			size = size - 3;
			break;
		
		case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
			size = size - 15;
			break;
		
		case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
			size = size - 3;
			break;
			
		default:
			size = size - 3;
			break;
		}
		
		return size;
	}

	public boolean requestPermissions(MainActivity mainActivity, SessionConfig sessionConfig) {
		// Returns true only when the Bluetooth permissions are already granted and the adapter
		// exists and is enabled; every other path returns false after launching a permission
		// request or an enable request, or after showing an error.
		boolean permission_request_complete = false;
		boolean request_enable = false;

		// From API 31, until both permissions are granted, the permission launcher replaces the
		// adapter checks, and this path returns false because the result arrives later.
		if (needsBluetoothPermissions(mainActivity)) {
			if (mainActivity.getLocationController().getBluetoothPermissionLauncher() != null) {
				mainActivity.getLocationController().getBluetoothPermissionLauncher().launch(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
			}
		} else {
			// First check if we have access to the BluetoothAdapter
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null) {
				// Then check if the BluetoothAdapter is enabled
				if (bluetoothAdapter.isEnabled() == false) {
					// A disabled adapter is not switched on here; the system enable dialog is
					// launched below, and its outcome arrives later through the activity's
					// launcher.
					request_enable = true;
				} else {
					permission_request_complete = true;
				}
			} else {
				String message = mainActivity.getString(R.string.ble_cannot_initialize_adapter);
				MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, message, true, true);
			}
		}

		if (request_enable == true) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mainActivity.getLocationController().getEnableBluetoothLauncher().launch(enableBtIntent);
		}

		return permission_request_complete;
	}

	@Override
	public TransportBase createTransport(String sessionId, PreferenceMap sessionPreferences, Ax25Config ax25Config, WoADService woadService) {
	
		return new BleTransport(ax25Config, woadService, sessionPreferences);
	}
	
	@Override
	public boolean isSameDevice(PreferenceMap preferenceMap, PreferenceMap otherPreferenceMap) {
		// Compares only the stored remote addresses, case-sensitively; two maps with no address
		// both yield an empty string and so count as the same device.
		String address = preferenceMap.getString("ble_remote_address", "");
		String otherAddress = otherPreferenceMap.getString("ble_remote_address", "");
		return address.equals(otherAddress);
	}
	
	public void clearInput() {
		try {
			int avail_size = this.pipeIn.available();
			if (avail_size > 0) {
				this.pipeIn.skip(avail_size);
			}
		} catch (IOException ioException) {
			
		}
	}

	public InputStream getInputStream()
	{
		return this.pipeIn;
	}
	
	@Override
	public String getDeviceName(SharedPreferences sharedPreferences, Context applicationContext) {
		// Falls back from the stored name to the address and then to a "not configured" text; a
		// value of only spaces counts as missing.
		String deviceName = sharedPreferences.getString("ble_remote_name", "");
		
		if (deviceName.trim().isEmpty()) {
			deviceName = sharedPreferences.getString("ble_remote_address", "");
			if (deviceName.trim().isEmpty()) {
				deviceName = applicationContext.getString(R.string.ble_not_configured);
			}
		}
		return deviceName;
	}

	@Override
	public SettingsPreferenceFragment getPreferences() {
		return new BleScanFragment();
	}
	
	@Override
	public void saveDefaults(SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context otherContext) {
		// Records a version marker, then loads the remote address and name keys from shared
		// preferences into the session map, each with an empty default.
		preferenceMap.put("BLE_VERSION", "1");
		preferenceMap.loadString(sharedPreferences, "ble_remote_address", "");
		preferenceMap.loadString(sharedPreferences, "ble_remote_name", "");
	}

    @Override
    public String getDescription(Context applicationContext) {
        return applicationContext.getString(R.string.ble_description);
    }

    @Override
    public String getTypeName() {
        return "BLE";
    }

	@Override
	public boolean connect2(WoADService woadService, PreferenceMap preferenceMap, SessionConfig sessionConfig, ConnectionProfile connectionProfile) {
		boolean connected = false;
		
		// With a null map nothing is attempted and false is returned without any notice; a blank
		// address posts a warning instead.
		if (preferenceMap != null) {
			String remoteAddress = preferenceMap.getString("ble_remote_address", "");
			if ((remoteAddress != null) && (remoteAddress.trim().isEmpty() != true)) {
				boolean device_has_been_created = false;
				
				// The BluetoothAdapter is required for any and all Bluetooth activities
				BluetoothAdapter bluetoothAdapter = BleTransport.getBluetoothAdapter(woadService);
				if (bluetoothAdapter != null) {
					// Ensures adapter is enabled
					if (bluetoothAdapter.isEnabled()) {
						// An address that fails the platform's format check ends here with false
						// and no notification.
						if (BluetoothAdapter.checkBluetoothAddress(remoteAddress) == true) {
							BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(remoteAddress);
							if (bluetoothDevice != null) {
								device_has_been_created = true;
							}
							
							if (device_has_been_created == true) {
								// The callback drives set-up in stages: a connection starts
								// service discovery; discovered services set up the
								// characteristics and wake connect2. After that, write, read and
								// MTU replies each release the queue's in-flight command.
								this.gattCallback = new BluetoothGattCallback() {

									@Override
									public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
										/*
										 * Controller callback methods will be invoked when 
										 * the GATT client connects or disconnects with the server
										 */
										switch (newState) {
											case BluetoothProfile.STATE_CONNECTED:
												// Service discovery is what eventually wakes
												// connect2; without it the wait below runs into its
												// timeout.
												BleTransport.this.gatt.discoverServices();
												break;
												
											case BluetoothProfile.STATE_DISCONNECTED:
												// A dropped link tears everything down through the
												// same path as a caller-requested disconnect.
												BleTransport.this.disconnect(woadService);
												break;
												
											default:
												
											break;
										}
									}

									@Override
									public void onServicesDiscovered(BluetoothGatt gatt, int status) {
										/* 
										 * Controller callback methods will be invoked when the 
										 * GATT client discovers the services that the server provides
										 */
										if (status == BluetoothGatt.GATT_SUCCESS) {
											// Only the service with the fixed UUID below is used;
											// within it, one characteristic carries notifications
											// from the device and another takes writes from this
											// side.
											List<BluetoothGattService> gattServices = BleTransport.this.gatt.getServices();
											if (gattServices != null) {
												for (BluetoothGattService gattService : gattServices) {
													if (gattService.getUuid().toString().compareToIgnoreCase("00000001-ba2a-46c9-ae49-01b0961f68bb") == 0) {
														List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
														if (gattCharacteristics != null) {
															for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
																String charUuid = gattCharacteristic.getUuid().toString(); 
																if (charUuid.compareToIgnoreCase("00000003-ba2a-46c9-ae49-01b0961f68bb") == 0) {
																	// Enabling notification locally only routes
																	// notifications to this callback; the descriptor
																	// writes below tell the device to send them.
																	BleTransport.this.gatt.setCharacteristicNotification(gattCharacteristic, true);
																	
																	// Set the notification descriptors
																	for (BluetoothGattDescriptor descriptor : gattCharacteristic.getDescriptors()) {
																		// API 33 and later take the value as an argument;
																		// older releases need it stored in the descriptor
																		// before the write.
																		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
																			BleTransport.this.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
																		} else {
																			if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true) {
																				BleTransport.this.gatt.writeDescriptor(descriptor);
																			}
																		}
																	}
																} else if (charUuid.compareToIgnoreCase("00000002-ba2a-46c9-ae49-01b0961f68bb") == 0) {
																	// Acknowledged writes are preferred, then writes
																	// without response, then signed writes; if none of
																	// these properties is set, writeType keeps its
																	// previous value.
																	dataCharacteristic = gattCharacteristic;
																	
																	// Determine the write type
																	int charProperties = dataCharacteristic.getProperties();
																	if ((charProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
																		writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
																	} else if ((charProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
																		writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
																	} else if ((charProperties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
																		writeType = BluetoothGattCharacteristic.WRITE_TYPE_SIGNED;
																	}
																	
																	startCommandQueue();
																}
															}
														
															// Pipes are created and connect2 is woken only if a
															// write characteristic was found; otherwise connect2
															// waits out its 10-second timeout and returns false.
															connectionLock.lock();
															try {
																if (dataCharacteristic != null) {
																	pipeOut = new PipedOutputStream();
																	pipeIn = new PipedInputStream();
																	try {
																		pipeIn.connect(pipeOut);
																		connectedCondition.signalAll();
																	} catch (IOException ioException) {
																		
																	}
																}
															} finally {
																connectionLock.unlock();
															}
														}
													}
												}
											}
										}
									}

									@Override
									public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
										/*
										 * Controller method will be invoked when the GATT client receive notification
										 */
										if (value != null) {
											// Empty notifications are skipped.
											// PipedOutputStream.write blocks this callback thread
											// while the pipe buffer is full and unread.
											if (value.length > 0) {
												try {
													if (pipeOut != null) {
														pipeOut.write(value);
													}
												} catch (IOException ioException) {
													
												}
											}
										}
									}

									@Override
									public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
										// Overload without the value argument, which takes the
										// bytes from the characteristic object instead.
										try {
											if (pipeOut != null) {
												pipeOut.write(characteristic.getValue());
											}
										} catch (IOException ioException) {
											
										}
										
									}

									@Override
									public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
										if (status == BluetoothGatt.GATT_SUCCESS) {
											// Only reads of the notify characteristic feed the
											// pipe, but every read completion, successful or not,
											// frees the queue for its next command.
											if (characteristic.getUuid().toString().compareToIgnoreCase("00000003-ba2a-46c9-ae49-01b0961f68bb") == 0) {
												try {
													if (pipeOut != null) {
														pipeOut.write(characteristic.getValue());
													}
												} catch (IOException ioException) {
													
												}
											}
										}
										
										commandQueue.onCommandDone();
									}

									@Override
									public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
										
										// Each write completion, whatever its status, removes the
										// in-flight chunk from the queue and lets the next one
										// start.
										commandQueue.onCommandDone();
									}

									@Override
									public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
										// If the MTU request returned with an error we will continue
										// to use the default value of 20 bytes
										if (status == BluetoothGatt.GATT_SUCCESS) {
											// An accepted MTU replaces the stored one and resizes
											// later chunks; for example, MTU 247 with default
											// writes gives 244-byte chunks, while chunks already
											// queued keep their size.
											if (mtu > 3) {
												mtuSize = mtu;
												if(commandQueue != null) {
													int currentSize = getPayloadSize(writeType);
													commandQueue.setChunkSize(currentSize);
												}
											}
										}
										// The queued MTU request is completed even when the
										// request failed, so the queue does not stall.
										if (commandQueue != null) {
											commandQueue.onCommandDone();
										}
									}
								};

								try {
									// Lock and condition are created before connectGatt so that
									// callbacks arriving early can use them.
									this.connectionLock = new ReentrantLock();
									this.connectedCondition = connectionLock.newCondition();

									// From API 23 the LE transport is requested explicitly;
									// autoConnect false asks for a direct connection.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										this.gatt = bluetoothDevice.connectGatt(WoADService.getInstance(), false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
									} else {
										this.gatt = bluetoothDevice.connectGatt(WoADService.getInstance(), false, this.gattCallback);
									}
	
									this.connectionLock.lock();
									try {
										// Blocks the caller for at most 10 seconds; connected
										// becomes true only if onServicesDiscovered signals within
										// that time, and an interrupt leaves it false.
										connected = connectedCondition.await(10000, TimeUnit.MILLISECONDS);
									} catch (InterruptedException interruptedException) {
										
									} finally {
										this.connectionLock.unlock();
									}
								} catch (IllegalArgumentException illegalArgumentException) {
									String warning = woadService.getString(R.string.ble_unable_to_connect, remoteAddress);
									WoADService.postSessionNotification(woadService, SeverityLevel.SEVERITY_LEVEL_WARNING, warning, sessionConfig.getName(), R.string.ble_unable_to_connect);
								}
							}
						}
					} else {
						String warning = woadService.getString(R.string.ble_not_enabled);
						WoADService.postSessionNotification(woadService, SeverityLevel.SEVERITY_LEVEL_WARNING, warning, sessionConfig.getName(), R.string.ble_not_enabled);
					}
				}
			} else {
				// No remote address configured
				String warning = woadService.getString(R.string.ble_no_remote_address);
				WoADService.postSessionNotification(woadService, SeverityLevel.SEVERITY_LEVEL_WARNING, warning, sessionConfig.getName(), R.string.ble_no_remote_address);
			}
		}
		
		return connected;
	}
	
	@Override
	public boolean isConnectionRequired() {
		return true;
	}
	
	@Override
	public void clearPreferences(SharedPreferences.Editor sharedPreferencesEditor, PreferenceMap preferenceMap, Context contextable) {
		preferenceMap.putString(sharedPreferencesEditor, "ble_remote_address", "");
		preferenceMap.putString(sharedPreferencesEditor, "ble_remote_name", "");
	}

	/**
	 * Queues the buffer as write commands (type 2) with up to 3 retries
	 */
	@Override
	public boolean sendData(byte[] buffer) {
		boolean sent = false;
		
		// Null or empty buffers, or a missing write characteristic, return false; true means the
		// chunks were queued, not delivered, since they go out later on the queue thread.
		if((this.dataCharacteristic != null) && (buffer != null) && (buffer.length > 0)) {
			this.commandQueue.enqueue(2, buffer, 3);
			sent = true;
		}
		
		return sent;
	}
	
	@Override
	public void disconnect(WoADService woadService) {
		if ((this.commandQueue != null) && (this.queueThread != null)) {
			// Interrupting the queue thread ends its wait loop; commands still pending are not
			// sent.
			this.queueThread.interrupt();
		}
		
		if (this.gatt != null) {
			// Closing releases the GATT client together with its callback registration.
			this.gatt.close();
            this.gatt = null;
		}
		
		if (this.pipeIn != null) {
			try {
				// Closing the pipes ends the reader's stream; new pipes appear only when a later
				// connection finds the write characteristic.
				this.pipeIn.close();
			} catch (IOException ioException) {
				
			}
		}

		if (this.pipeOut != null) {
			try {
				this.pipeOut.close();
			} catch (IOException ioException) {
				
			}
		}

		// With the characteristic cleared, sendData returns false from here on.
		this.dataCharacteristic = null;
	}
}
