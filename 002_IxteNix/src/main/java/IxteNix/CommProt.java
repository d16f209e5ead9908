/*
 * Opens a TCP connection to a server and exchanges binary frames over it. The connection is either
 * TLS through the default SSL socket factory, or plain, connecting directly or through a SOCKS
 * proxy as chosen by Settings. SendCommand builds a frame of an address byte (source in the high
 * nibble, destination in the low nibble), a command byte, a sequence byte, a length byte, the
 * payload and an XOR checksum, then hands it to Write. ReadResponse reads frames of the same
 * layout back, using the length byte to learn how much more to read, and also accepts text lines
 * that start and end with CR LF. The constructor connects at once, and Close sends a
 * close-connection frame before shutting the streams and socket.
 */
package IxteNix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

public class CommProt {

	/**
	 * Only one of requestSocket and sslsocket is opened per instance, picked by secure;
	 * isConnected, setSoTimeout and available consult secure to reach the socket actually in use.
	 */
	private Socket requestSocket;
	private SSLSocket sslsocket;

	/**
	 * Both streams come from whichever socket InitComProt opened and are shared by every read and
	 * write method of the instance.
	 */
	private OutputStream outputStream;
	private InputStream inputStream;
	/**
	 * Byte count of the last inputStream.read in Read, overwritten on every call.
	 */
	private int readlength;
	private boolean secure;
	private org.slf4j.Logger logger;

	// TERMINAL Commands Section

	public final static byte PROTOCOL_SOURCE_SERVER = 0x01;
	public final static byte PROTOCOL_SOURCE_CLIENT = 0x02;
	public final static byte PROTOCOL_SOURCE_SMARTCARD = 0x03;
	public final static byte PROTOCOL_SOURCE_TERMINAL = 0x04;
	public final static byte PROTOCOL_SOURCE_CAN = 0x05;
	public final static byte PROTOCOL_SOURCE_DOWNLOAD = 0x07;
	public final static byte PROTOCOL_SOURCE_CARD1 = 0x08;
	public final static byte PROTOCOL_SOURCE_CARD2 = 0x09;
	public final static byte PROTOCOL_SOURCE_FW = 0x0A;

	/**
	 * Source and destination codes are packed together into the first frame byte by SendCommand,
	 * the source shifted into the high nibble and the destination masked to the low nibble, so
	 * each value must fit in four bits; every code here is at most 0x0A.
	 */
	public final static byte PROTOCOL_DEST_IDENT = 0x00;
	public final static byte PROTOCOL_DEST_SERVER = 0x01;
	public final static byte PROTOCOL_DEST_CLIENT = 0x02;
	public final static byte PROTOCOL_DEST_TERMINAL = 0x04;
	public final static byte PROTOCOL_DEST_CAN = 0x05;
	public final static byte PROTOCOL_DEST_DOWNLOAD = 0x07;
	public final static byte PROTOCOL_DEST_CARD1 = 0x08;
	public final static byte PROTOCOL_DEST_CARD2 = 0x09;
	public final static byte PROTOCOL_DEST_FW = 0x0A;


	/**
	 * PROTOCOL_PARAM values travel in the command byte, the second byte of each frame.
	 */
	public final static byte PROTOCOL_PARAM_IDENTIFICATION = 0x01;
	public final static byte PROTOCOL_PARAM_CONNECTING = 0x02;
	public final static byte PROTOCOL_PARAM_CONNECTED_TO_SERVER = 0x03;
	public final static byte PROTOCOL_PARAM_LOGIN_ERROR = 0x04;
	public final static byte PROTOCOL_PARAM_NOT_CONNECTED_TO_TERMINAL = 0x05;
	public final static byte PROTOCOL_PARAM_CONNECTED_TO_WRONG_SERVER = 0x06;
	public final static byte PROTOCOL_PARAM_USER_NOT_ACTIVE = 0x07;
	public final static byte PROTOCOL_PARAM_CLOSE_CONNECTION = 0x08;

	public final static byte PROTOCOL_PARAM_SEND_TERMINAL_IDS = 0x10;
	public final static byte PROTOCOL_PARAM_SENDING_TERMINAL_IDS = 0x11;
	public final static byte PROTOCOL_PARAM_TERMINAL_CONNECTED = 0x12;
	public final static byte PROTOCOL_PARAM_TERMINAL_DISCONNECTED = 0x13;
	public final static byte PROTOCOL_PARAM_SEND_COMPANY_LIST = 0x14;
	public final static byte PROTOCOL_PARAM_SENDING_COMPANY_LIST = 0x15;
	public final static byte PROTOCOL_PARAM_SEND_ALL_TERMINAL_IDS = 0x16;
	public final static byte PROTOCOL_PARAM_SENDING_ALL_TERMINAL_IDS = 0x17;

	public final static byte PROTOCOL_PARAM_CONNECT_TO_TERMINAL = 0x20;
	public final static byte PROTOCOL_PARAM_CONNECTED_TO_TERMINAL = 0x21;
	public final static byte PROTOCOL_PARAM_TERMINAL_NOT_CONNECTED = 0x22;
	public final static byte PROTOCOL_PARAM_ACCESS_DENEID = 0x23;
	public final static byte PROTOCOL_PARAM_TERMINAL_NOT_IN_DATABASE = 0x24;
	public final static byte PROTOCOL_PARAM_TERMINAL_BUSY = 0x25;

	public final static byte PROTOCOL_PARAM_AUTHENTIFICATED = 0x30;
	public final static byte PROTOCOL_PARAM_DOWNLOADED = 0x31;
	public final static byte PROTOCOL_PARAM_DOWNLOAD_FAILED = 0x32;

	public final static byte PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA = 0x33;
	public final static byte PROTOCOL_PARAM_SENDING_TACHOGRAPH_DATA = 0x34;
	public final static byte PROTOCOL_PARAM_SEND_CARD1_DATA = 0x35;
	public final static byte PROTOCOL_PARAM_SENDING_CARD1_DATA = 0x36;
	public final static byte PROTOCOL_PARAM_SEND_CARD2_DATA = 0x37;
	public final static byte PROTOCOL_PARAM_SENDING_CARD2_DATA = 0x38;
	public final static byte PROTOCOL_PARAM_SENDING_COMPLETE = 0x39;

	public final static byte PROTOCOL_PARAM_NO_LAST_DOWNLOAD = 0x3a;
	public final static byte PROTOCOL_PARAM_UPDATE_TACHOGRAPH_DOWNLOAD = 0x3b;
	public final static byte PROTOCOL_PARAM_RESPONSE_TACHOGRAPH_DOWNLOAD = 0x3c;

	public final static byte PROTOCOL_PARAM_DOWNLOAD_COMPLETE = 0x3d;
	public final static byte PROTOCOL_PARAM_ABORT_SEND_DOWNLOAD = 0x3e;
	public final static byte PROTOCOL_PARAM_SEND_DOWNLOAD_ABORTED = 0x3f;

	public final static byte PROTOCOL_PARAM_SEND_FW = 0x40;
	public final static byte PROTOCOL_PARAM_SENDING_FW = 0x41;
	public final static byte PROTOCOL_PARAM_FW_SENT = 0x42;
	public final static byte PROTOCOL_PARAM_FW_WRITTEN = 0x43;
	public final static byte PROTOCOL_PARAM_FW_TO_BIG = 0x44;
	public final static byte PROTOCOL_PARAM_FW_ERROR = 0x45;

	public final static byte PROTOCOL_PARAM_ERASE_TACHOGRAPH_DOWNLOAD = 0x46;
	public final static byte PROTOCOL_PARAM_TACHOGRAPH_DOWNLOAD_ERASED = 0x47;
	public final static byte PROTOCOL_PARAM_ERASE_CARD_1_DOWNLOAD = 0x48;
	public final static byte PROTOCOL_PARAM_CARD_1_DOWNLOAD_ERASED = 0x49;
	public final static byte PROTOCOL_PARAM_ERASE_CARD_2_DOWNLOAD = 0x4a;
	public final static byte PROTOCOL_PARAM_CARD_2_DOWNLOAD_ERASED = 0x4b;

	public final static byte PROTOCOL_PARAM_FORMAT_FILES_SYSTEM = 0x4c;
	public final static byte PROTOCOL_PARAM_FILES_SYSTEM_FORMATED = 0x4d;

	public final static byte PROTOCOL_PARAM_RESTART_TERMINAL = 0x50;
	public final static byte PROTOCOL_PARAM_TERMINAL_RESTARTING = 0x51;

	public final static byte PROTOCOL_PARAM_AT_COMMAND_SEND = 0x52;
	public final static byte PROTOCOL_PARAM_AT_COMMAND_RESPONSE = 0x53;

	public final static byte PROTOCOL_PARAM_CELL_LOCATION = 0x55;

	public final static byte PROTOCOL_PARAM_CONFIG_READ = 0x56;
	public final static byte PROTOCOL_PARAM_CONFIG_READ_RESPONSE = 0x57;
	public final static byte PROTOCOL_PARAM_CONFIG_WRITE = 0x58;
	public final static byte PROTOCOL_PARAM_CONFIG_WRITE_RESPONSE = 0x59;
	public final static byte PROTOCOL_PARAM_DOWNLOAD_LOGFILE = 0x5a;
	public final static byte PROTOCOL_PARAM_DOWNLOAD_LOGFILE_RESPONSE = 0x5b;
	public final static byte PROTOCOL_PARAM_DOWNLOADING_LOGFILE = 0x5c;

	public final static byte PROTOCOL_PARAM_CHECK_ONLINE_STATUS = 0x60;
	public final static byte PROTOCOL_PARAM_ONLINE = 0x61;
	
	public final static byte PROTOCOL_PARAM_CHECK_CONNECTION_STATUS = 0x64;
	public final static byte PROTOCOL_PARAM_CONNECTION_OK = 0x65;
	
	public final static byte PROTOCOL_PARAM_CHECK_DOWNLOAD_STATUS = 0x66;
	public final static byte PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS = 0x67;

	public final static byte PROTOCOL_PARAM_SEND_RDI = 0x68;
	public final static byte PROTOCOL_PARAM_SENDING_RDI = 0x69;

    public final static byte PROTOCOL_PARAM_SEND_COMPANY_CARDS = 0x70;
    public final static byte PROTOCOL_PARAM_SENDING_COMPANY_CARDS = 0x71;
    public final static byte PROTOCOL_PARAM_EXECUTE_COMPANY_CARD_COMMAND = 0x72;
    public final static byte PROTOCOL_PARAM_RESPONSE_COMPANY_CARD_COMMAND = 0x73;
	public final static byte PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS = 0x74;
	public final static byte PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS = 0x75;
	public final static byte PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS_V2 = 0x76;
	public final static byte PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS_V2 = 0x77;


    public final static byte PROTOCOL_PARAM_UPDATE_COMPANY_CARD_DATA = 0x78;
    public final static byte PROTOCOL_PARAM_RESPONSE_UPDATE_COMPANY_CARD_DATA = 0x79;
    public final static byte PROTOCOL_PARAM_COMPANY_CARD_CHANGE = 0x7a;


	/**
	 * Values from 0x80 up exceed the signed byte range, so they need the cast and are stored as
	 * negative bytes; compare them against a received byte as bytes, not as ints masked with 0xFF.
	 */
	public final static byte PROTOCOL_PARAM_SEND_DRIVER_CARDS = (byte) 0x80;
	public final static byte PROTOCOL_PARAM_SENDING_DRIVER_CARDS = (byte) 0x81;
	public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_COMMAND = (byte) 0x82;
	public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_RESPONSE = (byte) 0x83;
	public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION = (byte) 0x84;
	public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION_RESPONSE = (byte) 0x85;
	public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DISPLAY_ERROR = (byte) 0x86;
	public final static byte PROTOCOL_PARAM_SEND_ALL_DRIVER_CARDS = (byte) 0x87;
    public final static byte PROTOCOL_PARAM_SENDING_ALL_DRIVER_CARDS = (byte) 0x88;
    public final static byte PROTOCOL_PARAM_DRIVER_CARD_INSERTED = (byte) 0x89;
	public final static byte PROTOCOL_PARAM_DRIVER_CARD_REMOVED = (byte) 0x8A;
	
	
    public final static byte PROTOCOL_PARAM_GET_WIFI_AP_LIST= (byte) 0xa0;
    public final static byte PROTOCOL_PARAM_SENDING_WIFI_AP_LIST= (byte) 0xa1;
    public final static byte PROTOCOL_PARAM_SET_WIFI_AP_LIST= (byte) 0xa2;
    public final static byte PROTOCOL_PARAM_RECEIVE_WIFI_AP_LIST= (byte) 0xa3;
    public final static byte PROTOCOL_PARAM_WIFI_AP_LIST_SENT= (byte) 0xa4;

    public final static byte PROTOCOL_PARAM_SEND_COMMAND_TO_CLIENT = (byte) 0xb0;

	public final static byte PROTOCOL_COMMAND_INITIALIZE_DRIVER_CARD_DOWNLOAD = 0x01;
	public final static byte PROTOCOL_COMMAND_INITIALIZE_TACHOGRAPH_DOWNLOAD = 0x02;
	public final static byte PROTOCOL_COMMAND_WEB_INITIALIZED_DOWNLOAD = 0x03;
	public final static byte PROTOCOL_COMMAND_CAN_ADDRESS_CHANGED = 0x04;
  public final static byte PROTOCOL_COMMAND_GPS_SIGNAL = 0x05;



	public final static byte PROTOCOL_PARAM_SEQUENCE_ERROR = (byte) 0xf1;
	public final static byte PROTOCOL_PARAM_DISCONNECTED = (byte) 0xf2;
	public final static byte PROTOCOL_PARAM_TO_MANY_CONNECTIONS = (byte) 0xf3;
	public final static byte PROTOCOL_PARAM_SEND_ERROR_MESSAGE = (byte) 0xf4;
	public final static byte PROTOCOL_PARAM_SEND_LOG_MESSAGE = (byte) 0xf5;
	public final static byte PROTOCOL_PARAM_LOG_MESSAGE_WRITTEN = (byte) 0xf6;

	public static final byte PROTOCOL_COMPANY_CARD_COMMAND_INSERT = 0x01;
    public static final byte PROTOCOL_COMPANY_CARD_COMMAND_UPDATE = 0x02;
    public static final byte PROTOCOL_COMPANY_CARD_COMMAND_DELETE = 0x03;

	// CONFIGURATION Section
	public final static byte CONFIGURATION_SECTION_TIME = 0x01;
	public final static byte CONFIGURATION_SECTION_VERSION = 0x02;
	public final static byte CONFIGURATION_SECTION_SIM_CARD = 0x03;
	public final static byte CONFIGURATION_SECTION_SERVER = 0x04;
	public final static byte CONFIGURATION_SECTION_SERIAL_NUMBER = 0x05;
	public final static byte CONFIGURATION_SECTION_SETTINGS = 0x06;
	public final static byte CONFIGURATION_SECTION_ERRORS = 0x07;
	public final static byte CONFIGURATION_SECTION_DEBUG = 0x08;
  public final static byte CONFIGURATION_SECTION_GPS = 0x09;

	public final static byte CONFIGURATION_SOURCE_GUI = 0x01;
	public final static byte CONFIGURATION_SOURCE_CAN_ERROR = 0x02;

	public static final int CAN_DEFAULT_ADDRESS = 251;

	/**
	 * Connects to a fixed host on Globals.SecureServerPort over TLS, using the logger from Main.
	 */
	CommProt() throws CommException {
		this("server.example", Globals.SecureServerPort, Main.getLogger(), true);
	}

	CommProt(String host) throws CommException {
		this(host, Globals.SecureServerPort, Main.getLogger(), true);
	}

	CommProt(String host, int port) throws CommException {
		this(host, port, Main.getLogger(), true);
	}

	/**
	 * The logger is assigned before InitComProt because a successful connect logs through it.
	 */
	CommProt(String host, int port, Logger l, boolean secure) throws CommException {
		logger = l;
		InitComProt(host, port, secure);
	}

	/**
	 * Close connection
	 */
	public void Close() throws CommException {
		try {
			// The close frame is only attempted on a live socket; otherwise the code goes straight
			// to releasing the streams.
			if (this.isConnected()) {
				// Only servers reporting a version above 3 receive the
				// PROTOCOL_PARAM_CLOSE_CONNECTION frame; with older ones the socket is just
				// closed.
				if (Main.ServerVersion > 3) {
					SendCommand(new byte[]{}, PROTOCOL_SOURCE_CLIENT, PROTOCOL_DEST_SERVER,
							PROTOCOL_PARAM_CLOSE_CONNECTION, (byte) 0x00);
					outputStream.flush();
					logger.info("Connection Close message sent.");

					// Every connection except the one held by Main.Mainconnection waits 200 ms
					// after sending the close frame and before its socket is closed.
					if (this != Main.Mainconnection.com) {
						Thread.sleep(200);
					}
				}
			}
		} catch (Exception e) {
			// Write reports a lost connection with exactly this message, so that case is logged at
			// info level and any other send failure as a warning; neither stops the cleanup below.
			if (e.getMessage().equals("Write Error : Connection Closed")) {
				logger.info(e.getMessage());
			} else {
				logger.warn("Failed to send close command: ", e);
			}
		}
		// Streams are closed before the sockets, and each socket is only closed if it exists and
		// is still open; an IOException here is rethrown as CommException.
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
			if (requestSocket != null && !requestSocket.isClosed()) {
				requestSocket.close();
			}
			if (sslsocket != null && !sslsocket.isClosed()) {
				sslsocket.close();
			}
		} catch (IOException e) {
			throw new CommException(e.toString());
		}
		logger.info("Connection Closed");
	}

	/**
	 *
	 * @param host
	 *            Host Name
	 * @param PortNumber
	 *            Port
	 */
	private void InitComProt(String host, int PortNumber, boolean secure) throws CommException {
		this.secure = secure;
		try {
			if (this.secure) {
				// The default SSLSocketFactory uses the JVM's default trust and key settings.
				SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				this.sslsocket = (SSLSocket) factory.createSocket(host, PortNumber);
				sslsocket.setKeepAlive(true);
				// Starting the handshake explicitly makes TLS failures surface here as
				// SSLException instead of on the first read or write.
				sslsocket.startHandshake();
				outputStream = sslsocket.getOutputStream();
				inputStream = sslsocket.getInputStream();
			} else {
				// Connection types 0 and 2 both open a direct socket; type 1 goes through a SOCKS
				// proxy.
				switch (Settings.getConnectionType()) {
				case 0:
					requestSocket = new Socket(host, PortNumber);
					requestSocket.setKeepAlive(true);
					break;
				case 1:
					// Authenticator.setDefault installs a process-wide authenticator, so the SOCKS
					// credentials from Settings apply to every connection in the JVM that asks for
					// them, not just this socket.
					Authenticator.setDefault(new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(Settings.getProxySOCKSUsername(),
									Settings.getProxySOCKSPassword().toCharArray());
						}
					});

					// Connect through the configured SOCKS proxy
					requestSocket = new Socket(new Proxy(Proxy.Type.SOCKS,
							new InetSocketAddress(Settings.getProxySOCKSServername(), Settings.getProxySOCKSPort())));
					requestSocket.setKeepAlive(true);
					SocketAddress endpoint = new InetSocketAddress(host, PortNumber);
					requestSocket.connect(endpoint);
					break;
				case 2:
					requestSocket = new Socket(host, PortNumber);
					requestSocket.setKeepAlive(true);
					break;
				}
				// The plain branch shares this stream setup, so whichever case ran must have
				// assigned requestSocket.
				outputStream = requestSocket.getOutputStream();
				inputStream = requestSocket.getInputStream();
			}
			logger.info("Connected to {}:{} {}", host, Integer.toString(PortNumber), (secure) ? "Secure" : "Unsecure");

		} catch (java.lang.SecurityException ex) {
			throw new CommException(Main.messages.getString("SecurityException"));
		} catch (UnknownHostException ex) {
			throw new CommException(Main.messages.getString("UnknownHost"));
		} catch (SSLException ex) {
			// A server that answers in plain text is refused: a secure connection never falls back
			// to an unencrypted one.
			if (ex.getMessage().equals("Unrecognized SSL message, plaintext connection?") && secure) {
				logger.info("Can't connec to {}:{} in secure mod.", host, Integer.toString(PortNumber));
				throw new CommException(ex.toString());
			} else {
				throw new CommException(ex.toString());
			}
		} catch (IOException ioException) {
			throw new CommException(ioException.toString());
		}
	}

	/**
	 * Reports true only when the socket selected by secure exists, has been connected and has not
	 * been closed.
	 */
	public boolean isConnected() {
		if (secure) {
			return (sslsocket != null && sslsocket.isConnected() && !sslsocket.isClosed());
		} else {
			return (requestSocket != null && requestSocket.isConnected() && !requestSocket.isClosed());
		}
	}

	/**
	 * Sets the blocking-read timeout in milliseconds on the active socket; per the Socket API, 0
	 * means reads wait without limit.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		if (secure) {
			sslsocket.setSoTimeout(timeout);
		} else {
			requestSocket.setSoTimeout(timeout);
		}
	}

	private int available() {
		try {
			if (!isConnected()) {
				return 0;
			} else if (secure) {
				// For TLS a fixed 260 is returned without querying the stream, so the wait loops
				// in Read and ReadResponse end at once and the real waiting happens inside the
				// blocking read, bounded by the socket timeout.
				return 260;
			} else {
				return inputStream.available();
			}
		} catch (IOException ex) {
			logger.warn("Available Error : {}", ex);
			return 0;
		}
	}

	public int Read(byte[] resp) {
		return Read(resp, 1000, 0);
	}

	public int Read(byte[] resp, int wait) {
		return Read(resp, wait, 0);
	}

	/**
	 * Polls available() once per millisecond until at least read bytes are reported or wait
	 * iterations pass, then reads what is available into resp and zero-terminates it; returns the
	 * count, 0 on timeout or I/O error, -1 at end of stream.
	 */
	public int Read(byte[] resp, int wait, int read) {
		int t = 0;
		try {
			for (; (available() < read) && (t < wait); t++) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					logger.warn("Read Error : {}", e);
				}
			}
			// Timing out returns 0, the same as a read of zero bytes, so callers cannot tell the
			// two apart.
			if (t >= wait) {
				return 0;
			}
			// With a 10-byte resp and 20 bytes available, readout becomes 9, nine bytes are read
			// and resp[9] is set to 0.
			int readout = available();
			// keep one byte free for the terminating zero
			if (resp.length <= readout) {
				readout = resp.length - 1;
			}
			readlength = inputStream.read(resp, 0, readout);
			if (readlength == -1) {
				return -1;
			}
			// This write is only in range because readout was capped at resp.length - 1 above.
			resp[readlength] = 0;
			return readlength;
		} catch (IOException e) {
			logger.warn("Read Error : {}", e);
			return 0;
		}
	}

	public int ReadResponse(byte[] resp) {
		return ReadResponse(resp, 1000);
	}

	/**
	 * Reads one frame into resp and returns its byte count, 0 on timeout, or -1 when the stream
	 * ends or the socket fails; wait is in milliseconds, polled in 100 ms steps.
	 */
	public int ReadResponse(byte[] resp, int wait) {
		int t = 0;
		// Five bytes are the 4-byte header plus one more: the first payload byte, or the checksum
		// when the payload is empty.
		int read = 5;
		int read2, readed;
		boolean text = false;

		// A negative wait is raised to 1 so the loop and the socket timeout get a positive bound.
		if (wait < 0) {
			wait = 1;
		}

		try {
			for (; (available() < read) && (t < wait); t += 100) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					if (e.getMessage().equals("sleep interrupted")) {
						logger.warn("Sleep interrupted.");
					} else {
						logger.warn("ReadResponse Error : {}", e);
					}
				}
			}
			// The socket timeout is set to the same wait so a blocking read cannot outlast it; a
			// timeout surfaces as SocketTimeoutException and returns 0.
			setSoTimeout(wait);
			if (t < wait) {
				readed = inputStream.read(resp, 0, read);
				if (readed == -1) {
					return -1;
				}
				// A leading zero byte is dropped: the next four bytes are moved down into the
				// header slots and one more byte is owed. With a length byte of 3 this leaves 4
				// bytes read and asks for 4 more, 3 payload plus checksum, for 8 in all.
				if (resp[0] == 0) {
					resp[0] = resp[1];
					resp[1] = resp[2];
					resp[2] = resp[3];
					resp[3] = resp[4];
					readed -= 1;
					read = (resp[3] & 255) + 1;
				} else if ((resp[0] == 0x0D) && (resp[1] == 0x0A)) {
					text = true;
					read = 1;
				} else {
					// Of a frame of length + 5 bytes, 5 are already read, so exactly the length
					// byte's value remains; a length of 3 gives 8 bytes total and 3 still to read.
					read = resp[3] & 255;
				}

				// A zero count means the five bytes already read are the whole frame: header plus
				// checksum.
				if (read > 0) {
					t = 0;
					while (t < wait) {
						setSoTimeout(wait);
						for (; (available() < read) && (t < wait); t += 100) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								logger.warn("ReadResponse Error : {}", e);
							}
						}
						// In binary mode this single read's result is returned at once, whatever
						// number of bytes it delivered.
						read2 = inputStream.read(resp, readed, read);
						if (read2 == -1) {
							return -1;
						} else if (!text) {
							return (readed + read2);
						} else {
							readed += read2;
						}
						// Text mode keeps looping until the last two bytes read are CR LF, and the
						// count so far is returned.
						if ((resp[readed - 2] == '\r') && (resp[readed - 1] == '\n')) {
							return readed;
						}
					}
					// Text that does not end with CR LF within wait milliseconds returns 5.
					return 5;
				} else {
					return 5;
				}
			} else {
				return 0;
			}
		} catch (SocketException | SSLException e) {
			// A socket or TLS failure is reported as -1, the same as end of stream, so callers
			// treat both as a lost connection.
			return -1;
		} catch (SocketTimeoutException e) {
			// A socket read timeout is reported as 0, the same as no data within wait.
			return 0;
		} catch (IOException e) {
			if (!e.getMessage().equals("Stream closed.")) {
				logger.warn("ReadResponse Error : {}", e);
			}
			return 0;
		}
	}

	/**
	 * Writes the raw bytes to the active stream; a closed socket or any IOException becomes a
	 * CommException with the single message Close checks for.
	 */
	public void Write(byte[] data) throws CommException {
		try {
			if (isConnected()) {
				outputStream.write(data);
			} else {
				throw new CommException("Write Error : Connection Closed");
			}
		} catch (IOException e) {
			// The three listed messages are common when the peer has already disconnected, so they
			// are rethrown without a warning being logged.
			if (!e.getMessage().equals("Socket closed")
					&& !e.getMessage().equals("Software caused connection abort: socket write error")
					&& !e.getMessage().equals("Connection or outbound has closed")) {
				logger.warn("Write Error : ", e);
			}
			throw new CommException("Write Error : Connection Closed");
		}
	}

	/**
	 * Builds and writes a frame of data.length + 5 bytes and returns its checksum byte.
	 */
	public byte SendCommand(byte[] data, byte source, byte dest, byte command, byte sequence) throws CommException {
		byte crc = 0;
		byte com[] = new byte[data.length + 5];
		int i = 0;
		// Packs source into the high nibble and dest into the low nibble; client 0x02 to server
		// 0x01 gives 0x21.
		com[i++] = (byte) (((source << 4) & 0x00F0) | (dest & 0x000F));
		com[i++] = command;
		com[i++] = sequence;
		// Only the low 8 bits of data.length go into the length byte, which is what ReadResponse
		// uses to size the rest of the frame.
		com[i++] = (byte) (data.length & 0xFF);
		System.arraycopy(data, 0, com, i, data.length);
		// The checksum is the XOR of every byte before it; the empty close frame 0x21 0x08 0x00
		// 0x00 gets 0x21 ^ 0x08 = 0x29.
		for (int j = 0; j < com.length - 1; j++) {
			crc ^= com[j];
		}
		com[com.length - 1] = crc;
		Write(com);
		return crc;
	}
}
