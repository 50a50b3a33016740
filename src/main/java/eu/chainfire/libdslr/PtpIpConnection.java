/*
 * Speaks a PTP/IP-style protocol to a camera over Wi-Fi using two TCP connections to the same host
 * and port: a command socket that carries requests, data and responses, and an event socket that
 * is bound to the session but only drained here. connect(Context) must run first: it opens both
 * sockets, runs handshake() and sets the inherited connected flag only if both handshake phases
 * succeed, then holds Wi-Fi and multicast locks. execute() frames each operation as little-endian
 * packets with a transaction id from a shared synchronized counter, then parses either a response
 * packet or a data phase. releaseDevice() closes both sockets, turns TDLS off and drops the locks.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class PtpIpConnection extends DslrCamera {
	/**
	 * Next transaction id. It starts at 1, and nextTransactionId() post-increments it once per
	 * execute call that passes the operation checks.
	 */
	private int transactionId = 0x00000001;
	
	/**
	 * Session id the camera returns in the init ack. It is echoed back on the event socket to bind
	 * that socket to the same session.
	 */
	private long sessionId = 0x00000000;
	/**
	 * The camera's 16-byte GUID, read during the handshake. uuid is formatted from these bytes.
	 */
	private byte[] guid = null;
	private String uuid = null;
	private byte[] cameraName = null;
	
	private InetAddress hostAddress = null;
	/**
	 * TCP port used for both the command and the event connection.
	 */
	private int port = 15740;
	private Socket commandSocket = null;
	private InputStream commandIn = null;
	private OutputStream commandOut = null;
	private Socket eventSocket = null;
	private InputStream eventIn = null;
	private OutputStream eventOut = null;
	
	private WifiManager wifiManager = null;
	private WifiManager.WifiLock wifiLock = null;
	private WifiManager.MulticastLock multicastLock = null;
	
	/**
	 * Supplies the GUID sent by non-WIFI_SELF connections and the counter passed to
	 * setPtpSessionId.
	 */
	private Connection hostInfo = null;
	
	public PtpIpConnection(Context context, int handle, String host, ConnectionType connectionType, Connection hostInfo) throws UnknownHostException {
		super();
		this.handle = handle;
		// The host is resolved here and can throw UnknownHostException. No socket is opened until
		// connect(Context).
		this.hostAddress = InetAddress.getByName(host);
		this.connectionType = connectionType;
		this.hostInfo = hostInfo;
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * Reads and discards count bytes one at a time. It stops silently on EOF or any exception, so
	 * callers can't tell a short skip from a full one. A zero or negative count does nothing.
	 */
	private void skipBytes(InputStream is, int count) {
		if ((is != null) && (count != 0)) {
			int skipped = 0;
			while (skipped < count) {
				try {
					if (is.read() == -1) {
						// eof
						return;
					}
					skipped++;
				} catch (Exception e) {
					// just bail
					return;
				}
			}
		}
	}
	
	/**
	 * Phase one sends an init request on the command socket and expects type 2 with session id,
	 * GUID and name. Phase two sends the session id on the event socket and expects type 4. Any
	 * mismatch or exception returns false, so no exception escapes.
	 */
	private boolean handshake(Context context) {
		try {
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[PTPIPCLI] Handshake ...");
			
            // 16 byte GUID
            byte[] _guid = connectionType == ConnectionType.WIFI_SELF ? "DSLRController  ".getBytes("US-ASCII") : hostInfo.getGuid();
 
            // initiator name
			byte[] name = "DSLRController".getBytes("UTF-16LE"); 
			
			// total length of packet
			LittleEndianOutputStream.writeLong32To(commandOut, 4 + 4 + 16 + name.length + 2 + 4);
			// local command session type
			LittleEndianOutputStream.writeLong32To(commandOut, 0x00000001);
			// 16 byte GUID
			commandOut.write(_guid);
			// initiator name, utf-16, null terminated
			commandOut.write(name);
			commandOut.write(0x00);
			commandOut.write(0x00);
			// protocol version
			commandOut.write(0x00);
			commandOut.write(0x00);
			// These four bytes read little-endian as 0x00000000 for WIFI_SELF and 0x00010000
			// otherwise.
			commandOut.write(connectionType == ConnectionType.WIFI_SELF ? 0x00 : 0x01);
			commandOut.write(0x00);
			commandOut.flush();
			commandSocket.setSoTimeout(60000);
			
			long respSize = LittleEndianInputStream.readUnsignedInt(commandIn);
			long respCode = LittleEndianInputStream.readUnsignedInt(commandIn);
			
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] Handshake [respSize==%d][respCode==%d]", respSize, respCode));
			
			if ((respSize <= 8) || (respCode != 0x00000002)) {
				return false;
			}
			commandSocket.setSoTimeout(7500);
			sessionId = LittleEndianInputStream.readUnsignedInt(commandIn);
			guid = new byte[16];
			LittleEndianInputStream.readFully(commandIn, guid);
			// The name length is respSize minus the 8-byte header, 4-byte session id, 16-byte GUID
			// and 6 trailing bytes skipped below. For example, respSize 54 gives 20 name bytes. A
			// respSize under 34 makes the size negative, and the exception makes handshake()
			// return false.
			cameraName = new byte[(int)respSize - 8 - 4 - 16 - 6];
			LittleEndianInputStream.readFully(commandIn, cameraName);
			skipBytes(commandIn, 6);

			// Each byte formats as two unsigned hex digits, including negative bytes, grouped
			// 8-4-4-4-12.
			uuid = String.format(
					"%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", 					
					guid[0], guid[1], guid[2], guid[3], 
					guid[4], guid[5], 
					guid[6], guid[7],
					guid[8], guid[9],
					guid[10], guid[11], guid[12], guid[13], guid[14], guid[15] 
			);
			
			if (PtpDeviceDetector.debug) {
				String guidHex = "";
				for (int i = 0; i < 16; i++) {
					guidHex += String.format("%02X", guid[i]);
				}
				PtpDeviceDetector.log("[PTPIPCLI] Camera GUID: [" + guidHex + "]");
				PtpDeviceDetector.log("[PTPIPCLI] Camera UUID: [" + uuid + "]");
				PtpDeviceDetector.log("[PTPIPCLI] Camera Name: [" + new String(cameraName, "UTF-16LE") + "]");
				PtpDeviceDetector.log("[PTPIPCLI] Session ID: [" + sessionId + "]");
			}
			
			// send session id to event socket so we can receive messages
			setPtpSessionId(hostInfo.nextSessionCounter());
			// Event init packet of 12 bytes: length, type 3 and the session id received above.
			LittleEndianOutputStream.writeLong32To(eventOut, 4 + 4 + 4);
			LittleEndianOutputStream.writeLong32To(eventOut, 0x00000003);
			LittleEndianOutputStream.writeLong32To(eventOut, sessionId);
			
			// wait for reply
			respSize = LittleEndianInputStream.readUnsignedInt(eventIn);
			respCode = LittleEndianInputStream.readUnsignedInt(eventIn);
			// Only the 8-byte header of the reply is read. Any remaining bytes stay buffered until
			// the drain at the start of the next execute call.
			if ((respSize < 8) || (respCode != 0x00000004)) {
				return false;
			}
			
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[PTPIPCLI] Handshake complete !");
						
			return true;
		} catch (Exception e) {
		}
		
		return false;
	}

	@Override
	public int execute(int operationCode, long[] parameters, byte[] dataIn, int offset, int length, int totalLength, byte[] dataOut, int lengthOut, boolean getResponse, boolean gobbleData, OutputStream stream, RingBufferOutputStream ringBuffer, long headerTransactionId) {
		try {
			// drain data source on event socket
			while (eventIn.available() > 0) {
				byte[] bytes = new byte[eventIn.available()];
				int read = eventIn.read(bytes);
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] discard event data[%d]", read));
			}
			
			// drain anything left on data source
			while (commandIn.available() > 0) {
				byte[] bytes = new byte[commandIn.available()];
				int read = commandIn.read(bytes);
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] discard command data[%d]", read));
			}
		} catch (Exception e) {
		}
		
		// Only opcodes 0x1001 to 0x1003, or ones AsyncRunner reports as known, are sent.
		if (!(operationCode == 0x1001 || operationCode == 0x1002 || operationCode == 0x1003 || AsyncRunner.isKnownOperation(operationCode))) {
			PtpDeviceDetector.log(String.format("sendCommand(0x%x)", operationCode));
			PtpDeviceDetector.log("-- abort, unknown operation");
			return 0;
		} 
		
		if (ringBuffer != null) {
			return -1;
		}
		
		// totalLength is the size of a transfer that may span several calls at different offsets.
		// It drives the progress messages and defaults to this call's length.
		if (totalLength == 0) totalLength = length;
		
		try {
			boolean writeData = (dataOut != null) && (lengthOut > 0);
			long transId = nextTransactionId();
			
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] sendCommand[Operation:%04x][Parameters:%d][resL:%d][dataL:%d]", operationCode, (parameters == null ? 0 : parameters.length), length, lengthOut));
			
		    LittleEndianOutputStream los = new LittleEndianOutputStream(2048);			
			
		    // The base request is 18 bytes (length, type, data-phase flag, 2-byte opcode,
		    // transaction id), plus 4 per parameter. Two parameters give 26.
		    int packetSize = 4 + 4 + 4 + 2 + 4;
		    if (parameters != null)
		    	packetSize += parameters.length * 4;
		    
		    los.writeInt(packetSize);
		    los.writeInt(0x00000006);
		    // The data-phase flag is 2 when outgoing data follows, otherwise 1.
		    los.writeInt(!writeData ? 0x00000001 : 0x00000002);
		    los.writeShort(operationCode);
		    los.writeInt(transId);
		    if (parameters != null) {
		    	for (int i = 0; i < parameters.length; i++) {
					los.writeInt(parameters[i]);
		    	}
		    }
		    los.writeTo(commandOut);
			los.reset();
			
			if (writeData) {
				int chunkSize = 1024;
				int dataOffset = 0;
				int toWrite = lengthOut;
				
				// The start-data packet is 20 bytes. The 64-bit total length is written as
				// lengthOut then a zero high word.
				los.writeInt(4 + 4 + 8 + 4);
				los.writeInt(0x00000009);
				los.writeInt(transId);
				los.writeInt(lengthOut);
				los.writeInt(0x00000000);
				los.writeTo(commandOut);
				los.reset();
				
				while (toWrite > 0) {
					int len = Math.min(chunkSize, toWrite);
					
					int type = 0x0000000c; // end
					los.writeInt(4 + 4 + 4 + len);
					// Every chunk except the last is type 0x0a, and the last is 0x0c. For
					// lengthOut 2500 this gives 1024 (0x0a), 1024 (0x0a), 452 (0x0c). For 2048 it
					// gives 1024 (0x0a), 1024 (0x0c).
					if ((len < chunkSize) || (toWrite == chunkSize)) {
						type = 0x0000000c; // end
					} else {
						type = 0x0000000a; // data
					}
					los.writeInt(type);
					los.writeInt(transId);
					los.write(dataOut, dataOffset, len);
					los.writeTo(commandOut);
					los.reset();
					
					dataOffset += len;
					toWrite -= len;
				}
			}
			
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[PTPIPCLI] sendCommand[WRITTEN]");
			
			int firstPacketSize = (int)LittleEndianInputStream.readUnsignedInt(commandIn);
			long firstPacketType = LittleEndianInputStream.readUnsignedInt(commandIn);
			
			// The 8-byte header plus the 2-byte code and 4-byte transaction id make 14 bytes
			// consumed. Any response parameters are skipped below.
			if (firstPacketType == 0x00000007) {
				// Response
				int responseCode = LittleEndianInputStream.readUnsignedShort(commandIn);
                LittleEndianInputStream.readUnsignedInt(commandIn);
				
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] command response[%04x,%d,%d,%d]", operationCode, firstPacketType, firstPacketSize, responseCode));
				
				skipBytes(commandIn, firstPacketSize - 14);
				
				// 0x2001 is the only response code treated as success.
				if (responseCode != 0x2001) {
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: ResponseCode == %04x", operationCode, responseCode));
					return 0 - responseCode;
				}
				
				return 0;
			}
			
			// A start-data reply is accepted only when this call sent no data. Otherwise it falls
			// through to -6.
			if (firstPacketType == 0x00000009 && !writeData) {
				// Data
                LittleEndianInputStream.readUnsignedInt(commandIn);
				// Only the low 32 bits of the 64-bit size are kept. After 16 bytes are consumed,
				// the skip discards the high word, so a 20-byte packet skips 4.
				int totalSize = (int)LittleEndianInputStream.readUnsignedInt(commandIn);
				
				skipBytes(commandIn, firstPacketSize - 16);
				
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] data response[%04x,%d]", operationCode, totalSize));
				
				if ((totalSize > length) && ((dataIn != null) || (stream != null))) {
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: Data returned too large for buffer", operationCode));
					return -8;
				}
				
				if (stream instanceof ProgressReporter) {
					((ProgressReporter)stream).reportProgress(totalSize);
				}
				
				// A 32 KiB scratch buffer is used only when streaming to stream instead of filling
				// dataIn.
				byte[] bytes = null;
				if (dataIn == null) {
					bytes = new byte[32 * 1024];
				}
				
	    		if (offset == 0) notifyMessage(totalLength);
	    		// Starting 40 ms in the past lets the first read report progress at once. Later
	    		// reports are throttled to one per 40 ms.
	    		long time = SystemClock.uptimeMillis() - 40L;
				
				int cur = 0;
				while (true) {
					packetSize = (int)LittleEndianInputStream.readUnsignedInt(commandIn);
					long packetType = LittleEndianInputStream.readUnsignedInt(commandIn);
                        LittleEndianInputStream.readUnsignedInt(commandIn);
					
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] data packet[%04x,%d,%d]", operationCode, packetType, packetSize));
					
					// Each data packet has a 12-byte header (length, type, transaction id). A
					// 1036-byte packet carries 1024 payload bytes.
					int remaining = packetSize - 12;
					if (remaining < 0) throw new IOException("Connection closed");
					// Checked per packet against the space still free in dataIn, which is length
					// minus cur.
					if ((dataIn != null) && (remaining > length - cur)) {
						if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: Data returned too large for buffer", operationCode));
						return -8;
					}
					while (remaining > 0) {
						int n = -1;
						if (dataIn != null) {
							// read may return fewer bytes than asked, so the loop repeats until
							// the packet payload is consumed.
							n = commandIn.read(dataIn, offset + cur, remaining);
						} else {
							try {
								n = commandIn.read(bytes, 0, Math.min(remaining, bytes.length));
								stream.write(bytes, 0, n);
							} catch (Exception e) {
								return -9;
							}
						}
						if (n < 0) throw new IOException("Connection closed");
						if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] read[%04x,%d,%d]", operationCode, remaining, n));
						cur += n;
						remaining -= n;
		    			if (SystemClock.uptimeMillis() > time + 40L) {
		    				notifyProgress(totalLength, offset + cur);
		    				time = SystemClock.uptimeMillis();
		    			}
					}
					
					// Only type 0x0c ends the data phase. Any other type keeps reading packets.
					if (packetType == 0x0000000c) {
						// final data packet received
						break;
					}
				}
				
	    		// The message is reset only when this call reaches the end of the overall
	    		// transfer.
	    		if ((offset + length) >= totalLength) {
	    			resetMessage();
	    		}
				
				// Consumes the response that follows the data phase. Without gobbleData it stays
				// on the socket until the next call's drain.
				if (gobbleData) {
					firstPacketSize = (int)LittleEndianInputStream.readUnsignedInt(commandIn);
					firstPacketType = LittleEndianInputStream.readUnsignedInt(commandIn);
					int responseCode = LittleEndianInputStream.readUnsignedShort(commandIn);
                        LittleEndianInputStream.readUnsignedInt(commandIn);
					
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPCLI] command response[%04x,%d,%d,%d][alive:%d]", operationCode, firstPacketType, firstPacketSize, responseCode, SystemClock.uptimeMillis()));
					PtpDeviceDetector.log("[PTPIPCLI] gobble (" + String.valueOf(firstPacketSize - 14) + ")");
					skipBytes(commandIn, firstPacketSize - 14);
					PtpDeviceDetector.log("[PTPIPCLI] /gobble");
					
    				if ((firstPacketType != 0x00000007) || (responseCode != 0x2001)) {
    					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: ResponseCode == %04x", operationCode, responseCode));
    					return -responseCode;
    				}
				}
				
				// Returns the size announced in the start-data packet, not the count of bytes
				// actually read.
				return totalSize;
			}
			
    		// Eight header bytes are already read, so this discards the rest of the unrecognised
    		// packet.
    		skipBytes(commandIn, firstPacketSize - 8);

    		if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("ERROR[%04x]: Invalid type == %d[%d]", operationCode, firstPacketType, firstPacketSize));
    		return -6;
			
		} catch (IOException e) {
			// Only IOException is caught here. Runtime exceptions from the code above propagate to
			// the caller.
			e.printStackTrace();
			notifyFailure();
		}
				
		return -9;
	}

	@Override
	public boolean isOpen() {
		// Reflects only the flag set by connect(Context) and cleared by releaseDevice().
		return connected;
	}

	@Override
	public boolean connect() {
		// Opens nothing. It just reports whether connect(Context) already succeeded.
		return connected;
	}

	@Override
	public String getDeviceName() {
		return hostAddress.getHostAddress();
	}

	/**
	 * Synchronized so concurrent callers get distinct ids. The first call returns 1.
	 */
	private synchronized long nextTransactionId() {
		return transactionId++;
	}

	/**
	 * TDLS is enabled on API 19+ before connecting. The command socket is opened before the event
	 * socket, each with a 7.5 s connect and read timeout and Nagle disabled. Calling it again
	 * while connected returns true without doing anything.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean connect(Context context) {
		if (!connected) {
			if (hostAddress != null) {
				try {
	    			if (Build.VERSION.SDK_INT >= 19) {
	    				wifiManager.setTdlsEnabled(hostAddress, true);
	    			}
	    			commandSocket = PtpSocketConnector.connect(hostAddress, port, 7500);
					commandSocket.setSoTimeout(7500);
					commandSocket.setTcpNoDelay(true);
					commandIn = commandSocket.getInputStream();
					commandOut = commandSocket.getOutputStream();
	    			eventSocket = PtpSocketConnector.connect(hostAddress, port, 7500);
					eventSocket.setSoTimeout(7500);
					eventSocket.setTcpNoDelay(true);
					eventIn = eventSocket.getInputStream();
					eventOut = eventSocket.getOutputStream();
					if (commandSocket.isConnected() && eventSocket.isConnected()) {
						if (handshake(context)) {
							connected = true;
						}
					}
				} catch (Exception e) {
					// Either socket may still be null here. The resulting exception is swallowed.
					try {
						commandSocket.close();
					} catch (Exception ee) {
					}
					try {
						eventSocket.close();
					} catch (Exception ee) {
					}
					commandSocket = null;
					eventSocket = null;
					e.printStackTrace();
				}
				// A failed handshake closes the sockets but keeps the references, unlike the
				// exception path above.
				if (!connected) {
					try {
						commandSocket.close();
					} catch (Exception e) {
					}
					try {
						eventSocket.close();
					} catch (Exception e) {
					}
				}
			}
			
			// The locks are taken only after a successful handshake.
			if (connected) setWifiLocks(true);
		}
		
		return connected;
	}

	@Override
	public boolean connect(Context context, Intent permissionIntent, boolean preferActivity, boolean preferBroadcast) {
		// Returns true without opening any connection.
		return true;
	}
	
	/**
	 * Creates locks lazily and acquires only those not already held, so repeated enables don't
	 * stack acquisitions. Disabling releases and nulls both locks, so the next enable creates
	 * fresh ones. API 12+ uses the high-performance Wi-Fi mode.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	public synchronized void setWifiLocks(boolean enable) {
		int wifiLockType = WifiManager.WIFI_MODE_FULL;
		if (Build.VERSION.SDK_INT >= 12) {
			wifiLockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
		}
		if (enable) {
			if (wifiLock == null) {
				wifiLock = wifiManager.createWifiLock(wifiLockType, "DSLR Controller Wi-Fi Lock");
			}
			if (!wifiLock.isHeld()) wifiLock.acquire();
			
			if (multicastLock == null) {
				multicastLock = wifiManager.createMulticastLock("DSLR Controller Wi-Fi Multicast Lock");
			}
			if (!multicastLock.isHeld()) multicastLock.acquire();
		} else {
			if (multicastLock != null) {
				if (multicastLock.isHeld()) multicastLock.release();
			}
			multicastLock = null;
			if (wifiLock != null) {
				if (wifiLock.isHeld()) wifiLock.release();
			}
			wifiLock = null;
		}
	}
	
	@Override
	public boolean isReady() {
		// Always reports ready, whether or not sockets are open.
		return true;
	}
	
	public String getTransportName() {
		return "wifi";
	}

	@SuppressLint("NewApi")
	@Override
	public boolean releaseDevice() {
		if (connected) {
			if (commandSocket != null) {
				try {
					commandSocket.close();
				} catch (Exception e) {
				}
				commandSocket = null;
			}
			if (eventSocket != null) {
				try {
					eventSocket.close();
				} catch (Exception e) {
				}
				eventSocket = null;
			}
			if (Build.VERSION.SDK_INT >= 19) {
				wifiManager.setTdlsEnabled(hostAddress, false);
			}
			setWifiLocks(false);
			// Inside this branch connected is true, so this always sets it to false.
			connected = !connected;
		}
		return !connected;
	}
}
