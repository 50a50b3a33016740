/*
 * Runs PTP-style operations against a camera over USB bulk endpoints, through either the Android
 * USB host API or the libusb-backed classes; every branch checks the Android API first.
 * connect(Context, Intent, ...) obtains permission, connect(Context) opens the device and claims
 * the interface, execute runs one operation, and releaseDevice closes everything. execute writes a
 * command container and an optional data container, then reads a first packet. Longer data phases
 * are pulled in bufferSize chunks through batches of queued asynchronous requests backed by pooled
 * TransferBuffers, followed by an optional response read. The writer, readBuffer, maxPacketSize
 * and buffer pool are per-instance state reused from one execute call to the next.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.OutputStream;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class PtpUsbConnection extends DslrCamera {
	/**
	 * Held as Object so the same fields carry either backend's device, interface, endpoint and
	 * connection types; each use casts according to which backend the detector reports.
	 */
	private Object device = null;
	private Object usbInterface = null;
	private Object inEndpoint = null;
	private Object outEndpoint = null;
	@SuppressWarnings("unused")
    private Object eventEndpoint = null;
	private Object connection = null;
	/**
	 * -1 means not yet known. The first execute with readResult reads it from the IN endpoint, and
	 * connect(Context) resets it so a new connection looks it up again.
	 */
	private int maxPacketSize = -1;
	
	int bufferSize = 8192;
	/**
	 * 1048576 / 8192 = 128. This is both the pool size and the most requests queued in one batch,
	 * so one batch covers at most 1 MiB.
	 */
	private int maxRequests = 1048576 / bufferSize;
	
	private byte[] readBuffer = null;
	
	/**
	 * Reused for every command container and reset at the start of execute; data containers get
	 * their own stream instead.
	 */
	private LittleEndianOutputStream writer = new LittleEndianOutputStream(32);
	
	private TransferBuffer[] buffers = null;
	
	public PtpUsbConnection(Object device, int handle, Object usbInterface, Object inEndpoint, Object outEndpoint, Object eventEndpoint) {
		this.device = device;
		this.handle = handle;
		this.usbInterface = usbInterface;
		this.inEndpoint = inEndpoint;
		this.outEndpoint = outEndpoint;
		this.eventEndpoint = eventEndpoint;
	}
	
	/**
	 * Returns the backend's result, a byte count or a negative error. It returns 0 when neither
	 * backend is available, which the read loops treat as an empty read.
	 */
	private int bulkTransfer(Object connection, Object endpoint, byte[] bytes, int length, int timeout) {
		int result = 0;
		
		long startTime = 0;
		if (PtpDeviceDetector.debug) {
			startTime = SystemClock.elapsedRealtime();
			PtpDeviceDetector.log(String.format("bulkTransfer ENTER [timeout=%d]", timeout));
		}
		
		if (PtpDeviceDetector.isAndroidUsbAvailable(null)) {
			result = ((android.hardware.usb.UsbDeviceConnection)connection).bulkTransfer((android.hardware.usb.UsbEndpoint)endpoint, bytes, length, timeout);
		} else if (PtpDeviceDetector.isNativeUsbAvailable((Context)null)) {
			result = ((eu.chainfire.libusb.UsbDeviceConnection)connection).bulkTransfer((eu.chainfire.libusb.UsbEndpoint)endpoint, bytes, length, timeout);
		}
		
		if (PtpDeviceDetector.debug) {
			PtpDeviceDetector.log(String.format("bulkTransfer LEAVE [time=%d][ret=%d]", SystemClock.elapsedRealtime() - startTime, result));
		}
		
		return result;
	}
	
	/**
	 * Only pool members are marked free again; overflow buffers made by obtainBuffer are simply
	 * dropped.
	 */
	private void releaseBuffer(TransferBuffer buffer) {
		if ((buffers != null) && (buffer.pooled)) {
			buffer.inUse = false;
		}
	}
	
	/**
	 * Builds the 128-entry pool on first use and hands out the first free member with the given
	 * offset and length. When all members are busy, it allocates an unpooled buffer of exactly
	 * length bytes. Callers pass lengths of at most bufferSize, which is the capacity of a pool
	 * member.
	 */
	private TransferBuffer obtainBuffer(int offset, int length) {
		if (buffers == null) {
			buffers = new TransferBuffer[maxRequests];
			for (int i = 0; i < maxRequests; i++) {
				buffers[i] = new TransferBuffer(this);
			}
		}
		
		int buffer = -1;
		for (int i = 0; i < maxRequests; i++) {
			if (!buffers[i].inUse) {
				buffer = i;
				break;
			}
		}
		if (buffer > -1) {
			buffers[buffer].inUse = true;
			buffers[buffer].length = length;
			buffers[buffer].offset = offset;
			return buffers[buffer];
		}
		
		return new TransferBuffer(this, offset, length);
	}
	
	/**
	 * Return values: 0 for an unknown operation or a successful call without readResult. -1 means
	 * already failed, -2 not open, -3 write failure, -4 read or queue failure, -5 status read
	 * failure, -6 unexpected container, -8 result too large, and -9 a sink write failure. A non-OK
	 * response code comes back negated. Otherwise the result is the data payload length,
	 * resultLength - 12.
	 */
	@Override
    public int execute(int operation, long[] arguments, byte[] result, int resultOffset, int resultLimit, int requestedResultLength, byte[] data, int dataLength, boolean readResult, boolean readStatus, OutputStream stream, RingBufferOutputStream outputStream, long sequenceNumber) {
		// Operations 4097, 4098 and 4099, plus any operation AsyncRunner knows, are allowed
		// through; anything else returns 0 without touching the device.
		if ( !((operation == 4097) || (operation == 4098) || (operation == 4099) || AsyncRunner.isKnownOperation(operation)) ) {
			PtpDeviceDetector.log(String.format("sendCommand(0x%x)", operation));
			PtpDeviceDetector.log("-- abort, unknown operation");
			return 0;
		}
		
		if (failed) {
			return -1;
		}
		if (connection == null) {
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log("ERROR: Device not open");
			return -2;
		}
		
		// requestedResultLength is the full transfer size reported in progress messages; 0 means
		// this call's resultLimit is the whole size.
		if (requestedResultLength == 0) {
			requestedResultLength = resultLimit;
		}

		boolean hasData = (data != null);

		LittleEndianOutputStream command = writer;
		command.reset();
		
		// The count is written as the container's transaction field. sequenceNumber -1 means the
		// same value is used for the outputStream data header.
		long sc = nextCount();
		if (sequenceNumber == -1) sequenceNumber = sc;
		
		// Header size is 12 bytes plus 4 per argument: for example, three arguments give 12 + 3 *
		// 4 = 24 bytes.
		int len = 12;
		if (arguments != null) {
			len += arguments.length * 4;
		}
		command.writeInt(len);
		// Container type 1 marks the command; the data container below uses type 2, and responses
		// are read as type 3.
		command.writeShort(1);
		command.writeShort(operation);
		command.writeInt(sc);
		if (arguments != null) {
			for (int i = 0; i < arguments.length; i++) {
				command.writeInt(arguments[i]);
			}
		}
		
		// A negative result from any bulk write marks the connection failed through notifyFailure,
		// so later execute calls return -1 at once. The timeout is 12500 ms.
		if (bulkTransfer(connection, outEndpoint, command.getBuffer(), len, 12500) < 0) {
			notifyFailure();
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: BulkTransfer/Write #1", operation));
			return -3;
		}
		
		if (hasData) {
			// Sized for the 12-byte header plus the payload, so a large payload does not grow the
			// shared writer.
			command = new LittleEndianOutputStream(dataLength + 12);
			command.writeInt(dataLength + 12);
			command.writeShort(2);
			command.writeShort(operation);
			command.writeInt(sc);
			command.write(data, 0, dataLength);
			if (bulkTransfer(connection, outEndpoint, command.getBuffer(), dataLength + 12, 12500) < 0) {
				notifyFailure();
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: BulkTransfer/Write #2", operation));
				return -3;
			}
		}
		
		if (readResult) {
			// When neither backend is available, 16384 is used instead of the endpoint's packet
			// size; readBuffer always matches maxPacketSize.
			if (maxPacketSize == -1) {
				if (PtpDeviceDetector.isAndroidUsbAvailable(null)) {
					maxPacketSize = ((android.hardware.usb.UsbEndpoint)inEndpoint).getMaxPacketSize();
				} else if (PtpDeviceDetector.isNativeUsbAvailable((Context)null)) {
					maxPacketSize = ((eu.chainfire.libusb.UsbEndpoint)inEndpoint).getMaxPacketSize();
				} else {
					maxPacketSize = 16384;
				}
				readBuffer = new byte[maxPacketSize];
			}
			
			int received = 0;
			// Zero-length reads are retried until data or a negative error arrives. Any result
			// under 12 bytes, including an error, fails the call because no container header fits.
			while (received < 1) {
				received = bulkTransfer(connection, inEndpoint, readBuffer, maxPacketSize, 12500);
				if (received < 0) break;
			}
			if (received < 12) {
				notifyFailure();
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: BulkTransfer/Read #1 (%d < 12)", operation, received));
				return -4;
			}
			
			LittleEndianInputStream input = new LittleEndianInputStream(readBuffer);
			// The header is length, type, code and transaction id; the code field holds a response
			// code for type 3, and the transaction id is read and ignored.
			int resultLength = (int)input.readInt();
			int containerType = input.readShort();
			int responseCode = input.readShort();
			input.readInt();
			
			// response container
			if (containerType == 3) {
				// 8193 (0x2001) is the only code accepted as success; any other code is returned
				// negated, so 0x2002 gives -8194.
				if (responseCode != 8193) {
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: ResponseCode == %04x", operation, responseCode));
					return 0 - responseCode;
				}
				return 0;
			}
			
			// only a data container is expected here, and only when no data was sent
			if ((containerType != 2) || hasData) {
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: Invalid container == %04x", operation, containerType));
				return -6;
			}
			
			// The size check applies only when some sink is given. For example, resultLimit 100
			// and resultLength 200 give 100 < 188, so the call returns -8.
			if (!((result == null) && (stream == null) && (outputStream == null)) && (resultLimit < resultLength - 12)) {
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: Data returned too large for buffer", operation));
				return -8;
			}
			
			// The total payload size is reported once, before any bytes are written.
			if ((stream != null) && (stream instanceof ProgressReporter)) {
				((ProgressReporter)stream).reportProgress(resultLength - 12);
			}
			
			// Only one sink is used, in the order result, stream, outputStream; with none, the
			// payload is read and discarded.
			if (result != null) {
				System.arraycopy(readBuffer, 12, result, resultOffset, received - 12);
			} else if (stream != null) {
				try {
					stream.write(readBuffer, 12, received - 12);
				} catch (Exception e) {
					return -9;
				}
			} else if ((outputStream != null) && (received - 12 > 0)) {
				// The outputStream gets one header carrying the whole payload size, then packets;
				// either write failing returns -9.
				if (!outputStream.writeDataHeader(operation, sequenceNumber, resultLength - 12)) return -9;
				if (!outputStream.writePacket(readBuffer, 12, received - 12)) return -9;
			}
			
			// toRead counts bytes still on the wire, and offset is where they go in the payload.
			// For example, resultLength 20000 and received 512 give toRead 19488 and offset 500.
			int toRead = resultLength - received;
			int offset = received - 12;
			
			if (toRead > 0) {
				// Starting 40 ms in the past lets the first completed chunk send progress at once.
				long lastProgressSent = SystemClock.uptimeMillis() - 40;
				
				// notifyMessage is sent only for the first segment (resultOffset 0); a call with a
				// later resultOffset continues an earlier one.
				if (resultOffset == 0) {
				    notifyMessage(requestedResultLength);
				}
				
				try {
					// Ceiling division: 19488 bytes in 8192-byte chunks is 2 remainder 3104, so 3
					// chunks.
					int chunks = toRead / bufferSize;
					if ((toRead % bufferSize) > 0) chunks++;
					
					long startTime = 0;
					if (PtpDeviceDetector.debug) {
						startTime = SystemClock.elapsedRealtime();
						PtpDeviceDetector.log("usbRequests ENTER");
					}
					
					boolean error = false;
					int chunksLeft = chunks;
					int totalReceived = 0;
					while (chunksLeft > 0) {
						// The backend is checked again for each batch, and at most maxRequests
						// chunks are queued per batch.
						boolean androidUsb = PtpDeviceDetector.isAndroidUsbAvailable(null);
						boolean nativeUsb = !androidUsb ? PtpDeviceDetector.isNativeUsbAvailable((Context)null) : false;
						if (androidUsb) {
							android.hardware.usb.UsbRequest[] requests = new android.hardware.usb.UsbRequest[Math.min(chunksLeft, maxRequests)];
							
							// set up
							for (int i = 0; i < requests.length; i++) {
								requests[i] = new android.hardware.usb.UsbRequest();
								
								if (!error && requests[i].initialize((android.hardware.usb.UsbDeviceConnection)connection, (android.hardware.usb.UsbEndpoint)inEndpoint)) {
								} else {
									error = true;
								}
								
								if (!error) {
									// Chunk i covers payload bytes from offset + i * bufferSize,
									// and its length is capped by what remains: with toRead 19488,
									// chunk 2 is min(8192, 19488 - 16384) = 3104 bytes.
									TransferBuffer buffer = obtainBuffer(offset + i * bufferSize, Math.min(bufferSize, toRead - (i * bufferSize)));
									requests[i].setClientData(buffer);
									
									if (error || !requests[i].queue(buffer.buffer, buffer.length)) {
										error = true;
									}
								}
								
								if (error) {
									break;
								}
								
								// chunksLeft drops only once a request is queued, so it counts
								// chunks not yet queued.
								chunksLeft--;
							}
							
							if (error) {
								notifyFailure();
								if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: QueueTransfer/Read error", operation));
								return -4;
							}
							
							// wait for completion
							int batchReceived = 0;
							int fullyReceived = 0;
							int fullyReceivedChunks = requests.length;
							int writeError = 0;
							// requestWait blocks until any queued request completes. Because
							// completions can come in any order, each buffer carries its own
							// payload offset.
							android.hardware.usb.UsbRequest wait = ((android.hardware.usb.UsbDeviceConnection)connection).requestWait();
							while (wait != null) {
								TransferBuffer buffer = (TransferBuffer)wait.getClientData();
								if (result != null) {
									// The copy goes to buffer.offset + resultOffset, so every
									// chunk lands in its own place whatever order it completes in.
									System.arraycopy(buffer.buffer.array(), 0, result, buffer.offset + resultOffset, buffer.length);
								} else if (stream != null) {
									try {
										if (writeError == 0) stream.write(buffer.buffer.array(), 0, buffer.length);
									} catch (Exception e) {
										writeError = -9;
									}
								} else if (outputStream != null) {
									if ((writeError == 0) && !outputStream.writePacket(buffer.buffer.array(), 0, buffer.length)) writeError = -9;
								}
								batchReceived += buffer.length;
								totalReceived += buffer.length;
								fullyReceived++;
								
								// The pool slot is freed once its bytes are consumed, so later
								// batches can reuse it.
								releaseBuffer(buffer);
								wait.close();
								
								// Progress is throttled to one notification per 40 ms.
								if (SystemClock.uptimeMillis() > lastProgressSent + 40) {
							        notifyProgress(requestedResultLength, resultOffset + totalReceived - 12);
									lastProgressSent = SystemClock.uptimeMillis();
							    }
								
								// The loop stops after exactly as many completions as requests
								// were queued; calling requestWait again would wait on a request
								// that was never queued.
								if (fullyReceived == fullyReceivedChunks) break;
								
								wait = ((android.hardware.usb.UsbDeviceConnection)connection).requestWait();
							}
							
							// A null from requestWait before the batch finished is treated as a
							// read failure.
							if (wait == null) {
								notifyFailure();
								if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: QueueTransfer/Read error #2", operation));
								return -4;
							}
							// A failed write still waits out the batch, so no queued request
							// is left to complete into a later call.
							if (writeError != 0) return writeError;

							// The batch total moves the window forward, so the next batch's chunk
							// offsets continue where this one ended.
							toRead -= batchReceived;
							offset += batchReceived;
						} else if (nativeUsb) {
							// This mirrors the Android branch step for step, using the
							// libusb-backed request and connection types.
							eu.chainfire.libusb.UsbRequest[] requests = new eu.chainfire.libusb.UsbRequest[Math.min(chunksLeft, maxRequests)];
							
							// set up
							for (int i = 0; i < requests.length; i++) {
								requests[i] = new eu.chainfire.libusb.UsbRequest();
								
								if (!error && requests[i].initialize((eu.chainfire.libusb.UsbDeviceConnection)connection, (eu.chainfire.libusb.UsbEndpoint)inEndpoint)) {
								} else {
									error = true;
								}
								
								if (!error) {
									TransferBuffer buffer = obtainBuffer(offset + i * bufferSize, Math.min(bufferSize, toRead - (i * bufferSize)));
									requests[i].setClientData(buffer);
									
									if (error || !requests[i].queue(buffer.buffer, buffer.length)) {
										error = true;
									}
								}
								
								if (error) {
									break;
								}
								
								chunksLeft--;
							}
							
							if (error) {
								notifyFailure();
								if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: QueueTransfer/Read error", operation));
								return -4;
							}
							
							// wait for completion
							int batchReceived = 0;
							int fullyReceived = 0;
							int fullyReceivedChunks = requests.length;
							int writeError = 0;
							eu.chainfire.libusb.UsbRequest wait = ((eu.chainfire.libusb.UsbDeviceConnection)connection).requestWait();
							while (wait != null) {
								TransferBuffer buffer = (TransferBuffer)wait.getClientData();
								if (result != null) {
									System.arraycopy(buffer.buffer.array(), 0, result, buffer.offset + resultOffset, buffer.length);
								} else if (stream != null) {
									try {
										if (writeError == 0) stream.write(buffer.buffer.array(), 0, buffer.length);
									} catch (Exception e) {
										writeError = -9;
									}
								} else if (outputStream != null) {
									if ((writeError == 0) && !outputStream.writePacket(buffer.buffer.array(), 0, buffer.length)) writeError = -9;
								}
								batchReceived += buffer.length;
								totalReceived += buffer.length;
								fullyReceived++;
								
								releaseBuffer(buffer);
								wait.close();
								
								if (SystemClock.uptimeMillis() > lastProgressSent + 40) {
							        notifyProgress(requestedResultLength, resultOffset + totalReceived - 12);
									lastProgressSent = SystemClock.uptimeMillis();
							    }
								
								if (fullyReceived == fullyReceivedChunks) break;
								
								wait = ((eu.chainfire.libusb.UsbDeviceConnection)connection).requestWait();
							}
							
							if (wait == null) {
								notifyFailure();
								if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: QueueTransfer/Read error #2", operation));
								return -4;
							}
							// A failed write still waits out the batch, so no queued request
							// is left to complete into a later call.
							if (writeError != 0) return writeError;

							toRead -= batchReceived;
							offset += batchReceived;
						} else {
							// With neither backend available, the chunk loop stops here.
							break;
						}
					}
					
					if (PtpDeviceDetector.debug) {
						PtpDeviceDetector.log(String.format("usbRequests LEAVE [time=%d]", SystemClock.elapsedRealtime() - startTime));
					}
				} finally {
					// This runs even on an early return. The message is cleared once this segment
					// reaches the requested total: for example, resultOffset 0 and resultLimit
					// equal to requestedResultLength clear it.
					if (resultOffset + resultLimit >= requestedResultLength) {
						resetMessage();
					}
				}
			}
			
			if (readStatus) {
				// The trailing response is read into the first 32 bytes of readBuffer, and
				// zero-length reads are retried as for the first packet.
				received = bulkTransfer(connection, inEndpoint, readBuffer, 32, 12500);
				while (received < 1) {
					received = bulkTransfer(connection, inEndpoint, readBuffer, 32, 12500);
					if (received < 0) break;
				}
				if (received < 12) {
					notifyFailure();
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: BulkTransfer/Read #3 (%d < 12)", operation, received));
					return -5;
				}
				
				input = new LittleEndianInputStream(readBuffer, 0, 32);
				input.readInt();
				containerType = input.readShort();
				responseCode = input.readShort();
				input.readInt();
				// The trailing container must be a response with code 8193; otherwise the code is
				// returned negated.
				if (!((containerType == 3) && (responseCode == 8193))) {
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: ResponseCode == %04x", operation, responseCode));
					return 0 - responseCode;
				}
			}
			
			// operation successful
			return resultLength - 12;
		}
		
		// operation successful if we get here
		return 0;
    }
	
	/**
	 * Reports the connected flag only and opens nothing.
	 */
	@Override
    public boolean connect() {
		return connected;
	}
	
	@SuppressLint("ServiceCast")
	@Override
    public boolean connect(Context context) {
		// An existing connection is reused and nothing is reopened.
		if (connected) return true;
		
		// These are cleared so the next read fetches the packet size again for this connection.
		maxPacketSize = -1;
		readBuffer = null;
		
		if (PtpDeviceDetector.isAndroidUsbAvailable(context)) {
			android.hardware.usb.UsbManager usbManager = (android.hardware.usb.UsbManager)context.getSystemService(Context.USB_SERVICE);
			try {
                connection = usbManager.openDevice((android.hardware.usb.UsbDevice)device);
                // connected is set before claimInterface. If claiming fails or throws, connected is
                // cleared, the connection is closed, and connection is set to null below.
                connected = true;
                try {
	                if ((connection != null) && ((android.hardware.usb.UsbDeviceConnection)connection).claimInterface((android.hardware.usb.UsbInterface)usbInterface, true)) return true;
                } catch (Exception e) {
                	PtpDeviceDetector.logException(e);
                }
                connected = false;
                if (connection != null) ((android.hardware.usb.UsbDeviceConnection)connection).close();
            } catch (Exception e) {
                PtpDeviceDetector.logException(e);
            }
		} else if (PtpDeviceDetector.isNativeUsbAvailable(context)) {
			eu.chainfire.libusb.UsbManager usbManager = eu.chainfire.libusb.UsbManager.getInstance(context);
			try {
                connection = usbManager.openDevice((eu.chainfire.libusb.UsbDevice)device);
                connected = true;
                try {
	                if ((connection != null) && ((eu.chainfire.libusb.UsbDeviceConnection)connection).claimInterface((eu.chainfire.libusb.UsbInterface)usbInterface, true)) return true;
                } catch (Exception e) {
                	PtpDeviceDetector.logException(e);
                }
                connected = false;
                if (connection != null) ((eu.chainfire.libusb.UsbDeviceConnection)connection).close();
            } catch (Exception e) {
                PtpDeviceDetector.logException(e);
            }
		}
		
		// Every failure path ends here with connection null, so isOpen reports false.
		connection = null;
		return false;
	}
	
	@SuppressLint("ServiceCast")
	@Override
    public boolean connect(Context context, Intent permissionIntent, boolean preferActivity, boolean preferBroadcast) {
		// Permission is not requested with the libusb backend, and the method returns true.
		if (PtpDeviceDetector.isNativeUsbAvailable(context)) {
			return true;
		} else {
			android.hardware.usb.UsbManager usbManager = (android.hardware.usb.UsbManager)context.getSystemService(Context.USB_SERVICE);
			// If permission is missing, a request is issued and false is returned; the answer
			// arrives later through the PendingIntent built from permissionIntent.
			if (usbManager.hasPermission((android.hardware.usb.UsbDevice)device)) {
				return true;
			} else {
				final PendingIntent pi;
				// An activity PendingIntent is used when the context is an Activity or
				// preferActivity is set, and a service one when the context is a Service;
				// preferBroadcast overrides both and forces a broadcast.
				if (((context instanceof Activity) || (preferActivity)) && (!preferBroadcast)) {
					// Starting an activity from outside an activity context requires
					// FLAG_ACTIVITY_NEW_TASK.
					permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pi = PendingIntent.getActivity(context, 0, permissionIntent, 0);
				} else if ((context instanceof Service) && (!preferBroadcast)) {
					pi = PendingIntent.getService(context, 0, permissionIntent, 0);
				} else {
					pi = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
				}
				usbManager.requestPermission((android.hardware.usb.UsbDevice)device, pi);
				return false;
			}
		}
	}
	
	@Override
    public boolean isOpen() {
		// This reflects only whether a connection object is held, not the connected flag.
		return connection != null;
	}
	
	@Override
    public String getDeviceName() {
		// The name comes from whichever backend type device holds; any other type gives null.
		if (device instanceof android.hardware.usb.UsbDevice) {
			return ((android.hardware.usb.UsbDevice)device).getDeviceName();
		} else if (device instanceof eu.chainfire.libusb.UsbDevice) {
			return ((eu.chainfire.libusb.UsbDevice)device).getDeviceName();
		} else {
			return null;
		}
    }
	
	/**
	 * The interface is released and the connection closed only when connected is set. Whenever a
	 * connection exists, the handle is removed from the detector and cleared.
	 */
	@Override
    public boolean releaseDevice() {
		if (connection != null) {
			if (connected) {
				if (PtpDeviceDetector.isAndroidUsbAvailable(null)) {
					((android.hardware.usb.UsbDeviceConnection)connection).releaseInterface((android.hardware.usb.UsbInterface)usbInterface);
					((android.hardware.usb.UsbDeviceConnection)connection).close();
				} else if (PtpDeviceDetector.isNativeUsbAvailable((Context)null)) {
					((eu.chainfire.libusb.UsbDeviceConnection)connection).releaseInterface((eu.chainfire.libusb.UsbInterface)usbInterface);
					((eu.chainfire.libusb.UsbDeviceConnection)connection).close();
				}
			}
			connected = false;
			connection = null;
			// The detector drops this handle, and handle 0 marks the connection as released.
			PtpDeviceDetector.getInstance().removeDevices(handle);
			handle = 0;
			return true;
		}
		
		return false;
	}
}
