/*
 * A plain stand-in for the air conditioner's Wi-Fi module (a device), not its firmware. It speaks
 * the LAN frames described below on 127.0.0.2:220, sends its announce to 127.0.0.1:50003 and
 * answers SmartConfig datagrams on UDP 49999, all on 127.0.0.0/8.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Frames from the phone: FF FF, 2-byte big-endian total length, 6 zero bytes, the command at [10],
 * data XOR key[i % 4] from [11]. Its own frames have the same header with plain data. On connect
 * it sends the 19-byte key frame (KEY at [11..14], HARD_VERSION[1] and [0] at [17], [18]).
 * Answers: FF (idle) an 11-byte frame; 0F (server address) and 11 (Wi-Fi settings) a 12-byte frame
 * with [10] = command + 1 and [11] 1 (0 if the data is unusable); 09 (7 id bytes, then 11 + 17
 * set_air bytes, 01 07 query, 01 01 clear, 02 04 xx backlight, 08 ... ignored) 48 bytes: header,
 * the 7 id bytes, the 2 request bytes, the 28-byte state. A 09 for another id gets no answer.
 * The plain block that TcpSocket writes before it has the key is read past without an answer, and
 * so are stray bytes that start with 00 (MatchActivity's 00 01), up to the next frame. Frames on
 * one connection are written at least SEND_GAP ms apart, since TcpSocket takes each read() as one
 * (ControlTcpSocket cuts frames that meet by their length); 200 ms leaves room for a busy or
 * CPU-throttled machine, where 30 ms let two frames meet.
 * UDP 49999 (wildcard, so broadcasts to 127.255.255.255 arrive) takes SmartConfig's request and
 * answers its sender with the MAC and IP (see smartConfig). Every ANNOUNCE_PERIOD ms it sends
 * the 32-byte announce that UdpServer reads (see announce).
 */
public class ModuleStandIn {

	public static final String DEFAULT_HOST = "127.0.0.2";
	public static final int DEFAULT_PORT = 220;
	public static final String DEFAULT_MAC = "02A0C0112233";
	public static final String DEFAULT_ROUTER_MAC = "02B0C0445566";
	/** [1], [0] go in the key frame, [3], [2] in the announce; [0] and [1] must stay below 0x80. */
	public static final byte[] HARD_VERSION = { 0x06, 0x00, 0x01, 0x00 }; // as GlobalData.HARD_VERSION
	public static final byte[] KEY = { 0x5A, 0x3C, 0x71, 0x2E };
	public static final String ANNOUNCE_HOST = "127.0.0.1";
	public static final int ANNOUNCE_PORT = 50003;
	public static final int SMART_CONFIG_PORT = 49999;
	public static final long ANNOUNCE_PERIOD = 2000;
	public static final long SEND_GAP = 200;

	private final String host;
	private final int port;
	private final String mac;
	private final String routerMac;
	private final AirState state;
	private byte[] hardVersion = HARD_VERSION.clone();

	private ServerSocket server;
	private DatagramSocket smartSocket;
	private DatagramSocket announceSocket;
	private Timer announceTimer;
	private final List<Socket> clients = new ArrayList<Socket>();
	private volatile boolean running;

	private volatile String ssid, password, serverAddress;
	private volatile int serverPort;

	public ModuleStandIn() {
		this(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_MAC, DEFAULT_ROUTER_MAC, null);
	}

	/** mac and routerMac as 12 hex digits; state may be shared (e.g. with the cloud's device) or null. */
	public ModuleStandIn(String host, int port, String mac, String routerMac, AirState state) {
		this.host = host;
		this.port = port;
		this.mac = mac.toUpperCase();
		this.routerMac = routerMac.toUpperCase();
		this.state = state != null ? state : new AirState();
	}

	public AirState getState() {
		return state;
	}

	public String getMac() {
		return mac;
	}

	/** The device id the app uses: "00" + MAC. */
	public String getId() {
		return "00" + mac;
	}

	public String getRouterMac() {
		return routerMac;
	}

	public String getHost() {
		return host;
	}

	/** Last Wi-Fi name and password received (cmd 11 or SmartConfig), null before any. */
	public String getSsid() {
		return ssid;
	}

	public String getPassword() {
		return password;
	}

	/** Last server address received (cmd 0F or cmd 11) as a.b.c.d, and its port; null/0 before any. */
	public String getServerAddress() {
		return serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	/** A different hardware version for later key frames and announces. */
	public void setHardVersion(byte[] v) {
		hardVersion = v.clone();
	}

	/** Binds TCP host:port, UDP 0.0.0.0:49999 and an announce socket, then serves until stop(). */
	public synchronized void start() throws IOException {
		running = true;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(host, port));
			smartSocket = new DatagramSocket(null);
			smartSocket.setReuseAddress(true);
			smartSocket.setBroadcast(true);
			smartSocket.bind(new InetSocketAddress(SMART_CONFIG_PORT));
			announceSocket = new DatagramSocket(new InetSocketAddress(host, 0));
		} catch (IOException e) {
			stop();
			throw e;
		}
		new Thread("module-accept") {
			public void run() {
				acceptLoop();
			}
		}.start();
		new Thread("module-smartconfig") {
			public void run() {
				smartConfigLoop();
			}
		}.start();
		announceTimer = new Timer("module-announce", true);
		announceTimer.schedule(new TimerTask() {
			public void run() {
				announce();
			}
		}, 0, ANNOUNCE_PERIOD);
	}

	public synchronized void stop() {
		running = false;
		if (announceTimer != null)
			announceTimer.cancel();
		close(server);
		if (smartSocket != null)
			smartSocket.close();
		if (announceSocket != null)
			announceSocket.close();
		synchronized (clients) {
			for (Socket s : clients)
				close(s);
			clients.clear();
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Sends one announce now: EE EE 00 20, MAC at [11..16], IP at [18..21], router MAC at
	 * [22..27], HARD_VERSION[3] and [2] at [28], [29]; the other bytes zero, 32 in all.
	 */
	public void announce() {
		byte[] b = new byte[32];
		b[0] = (byte) 0xEE;
		b[1] = (byte) 0xEE;
		b[2] = 0x00;
		b[3] = 0x20;
		System.arraycopy(hex(mac), 0, b, 11, 6);
		System.arraycopy(ip(), 0, b, 18, 4);
		System.arraycopy(hex(routerMac), 0, b, 22, 6);
		b[28] = hardVersion[3];
		b[29] = hardVersion[2];
		try {
			announceSocket.send(new DatagramPacket(b, b.length,
					new InetSocketAddress(ANNOUNCE_HOST, ANNOUNCE_PORT)));
		} catch (IOException e) {
			if (running)
				System.err.println("module stand-in: announce: " + e);
		}
	}

	private byte[] ip() {
		try {
			return InetAddress.getByName(host).getAddress();
		} catch (IOException e) {
			return new byte[4];
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket s = server.accept();
				synchronized (clients) {
					clients.add(s);
				}
				new Thread("module-conn") {
					public void run() {
						serve(s);
					}
				}.start();
			} catch (IOException e) {
				if (running)
					System.err.println("module stand-in: accept: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			byte[] keyFrame = header(19, 0);
			System.arraycopy(KEY, 0, keyFrame, 11, 4);
			keyFrame[17] = hardVersion[1];
			keyFrame[18] = hardVersion[0];
			long lastSend = send(out, keyFrame, 0);
			byte[] buf = new byte[0];
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				byte[] more = new byte[buf.length + n];
				System.arraycopy(buf, 0, more, 0, buf.length);
				System.arraycopy(chunk, 0, more, buf.length, n);
				buf = more;
				int used;
				while (buf.length > 0 && (used = frameLength(buf)) > 0 && used <= buf.length) {
					byte[] frame = new byte[used];
					System.arraycopy(buf, 0, frame, 0, used);
					byte[] rest = new byte[buf.length - used];
					System.arraycopy(buf, used, rest, 0, rest.length);
					buf = rest;
					if ((frame[0] & 0xff) == 0xff && (frame[1] & 0xff) == 0xff) {
						byte[] reply = answer(frame[10] & 0xff, decode(frame));
						if (reply != null)
							lastSend = send(out, reply, lastSend);
					}
				}
				if (buf.length > 0 && frameLength(buf) < 0)
					buf = new byte[0]; // unreadable: dropped
			}
		} catch (IOException e) {
			// closed
		} finally {
			close(s);
			synchronized (clients) {
				clients.remove(s);
			}
		}
	}

	/** Writes one frame at least SEND_GAP ms after the one sent at lastSend; returns when it went. */
	private static long send(OutputStream out, byte[] frame, long lastSend) throws IOException {
		long wait = lastSend + SEND_GAP - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		out.write(frame);
		out.flush();
		return System.currentTimeMillis();
	}

	/**
	 * Length of the first unit in buf: a frame's own length field, or for TcpSocket's plain block
	 * (ssid len, ssid, pwd len, pwd, 4, host, port, one spare byte) its computed length, or for
	 * stray bytes from 00 on their count up to the next FF; 0 if more bytes are needed to tell, -1
	 * if it cannot be read.
	 */
	private static int frameLength(byte[] buf) {
		if ((buf[0] & 0xff) == 0xff) {
			if (buf.length < 4)
				return buf.length < 2 || (buf[1] & 0xff) == 0xff ? 0 : -1;
			if ((buf[1] & 0xff) != 0xff)
				return -1;
			int len = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
			return len >= 11 ? len : -1;
		}
		int ssidLen = buf[0] & 0xff;
		if (ssidLen == 0) { // no set-up block (its SSID is never empty): stray bytes up to the next frame
			int i = 1;
			while (i < buf.length && (buf[i] & 0xff) != 0xff)
				i++;
			return i;
		}
		if (buf.length < ssidLen + 2)
			return 0;
		return ssidLen + (buf[ssidLen + 1] & 0xff) + 10;
	}

	private static byte[] decode(byte[] frame) {
		byte[] data = new byte[frame.length - 11];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (frame[11 + i] ^ KEY[i % 4]);
		return data;
	}

	private static byte[] header(int length, int cmd) {
		byte[] b = new byte[length];
		b[0] = (byte) 0xff;
		b[1] = (byte) 0xff;
		b[2] = (byte) (length >> 8);
		b[3] = (byte) length;
		b[10] = (byte) cmd;
		return b;
	}

	private static byte[] done(int cmd, boolean ok) {
		byte[] b = header(12, cmd + 1);
		b[11] = (byte) (ok ? 1 : 0);
		return b;
	}

	private byte[] answer(int cmd, byte[] data) {
		switch (cmd) {
		case 0xff:
			return header(11, 0);
		case 0x0f:
			return done(cmd, serverAddress(data));
		case 0x11:
			return done(cmd, wifiSettings(data));
		case 0x09:
			return control(data);
		default:
			return null;
		}
	}

	/** 0F data: 4, the 4 address bytes, the port low byte first. */
	private boolean serverAddress(byte[] d) {
		if (d.length < 7 || d[0] != 4)
			return false;
		serverAddress = (d[1] & 0xff) + "." + (d[2] & 0xff) + "." + (d[3] & 0xff) + "." + (d[4] & 0xff);
		serverPort = (d[5] & 0xff) | ((d[6] & 0xff) << 8);
		return true;
	}

	/** 11 data: ssid len, ssid, pwd len, pwd, 4, the 4 address bytes, the port high byte first. */
	private boolean wifiSettings(byte[] d) {
		try {
			int sl = d[0] & 0xff;
			int pl = d[sl + 1] & 0xff;
			int h = sl + pl + 2;
			if (sl == 0 || d[h] != 4)
				return false;
			String s = new String(d, 1, sl, "UTF-8");
			String p = new String(d, sl + 2, pl, "UTF-8");
			serverAddress = (d[h + 1] & 0xff) + "." + (d[h + 2] & 0xff) + "." + (d[h + 3] & 0xff) + "."
					+ (d[h + 4] & 0xff);
			serverPort = ((d[h + 5] & 0xff) << 8) | (d[h + 6] & 0xff);
			ssid = s;
			password = p;
			return true;
		} catch (IndexOutOfBoundsException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	private byte[] control(byte[] d) {
		if (d.length < 9 || !hexOf(d, 0, 7).equals(getId()))
			return null;
		int type = d[7] & 0xff, sub = d[8] & 0xff;
		if (type == 0x11 && d.length >= 8 + 17) {
			byte[] setAir = new byte[17];
			System.arraycopy(d, 8, setAir, 0, 17);
			state.control(setAir);
		} else if (type == 0x01 && sub == 0x01) {
			state.clear();
		} else if (type == 0x02 && sub == 0x04 && d.length >= 10) {
			state.setBacklight(d[9]);
		} else if (!(type == 0x01 && sub == 0x07)) {
			return null; // 08 firmware address and anything unknown: no answer
		}
		byte[] b = header(48, 0x0a);
		System.arraycopy(d, 0, b, 11, 9);
		System.arraycopy(state.bytes(), 0, b, 20, AirState.SIZE);
		return b;
	}

	private void smartConfigLoop() {
		byte[] buf = new byte[1024];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				smartSocket.receive(p);
				byte[] reply = smartConfig(p.getData(), p.getLength());
				if (reply != null)
					smartSocket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (running)
					System.err.println("module stand-in: smartconfig: " + e);
			}
		}
	}

	/**
	 * SmartConfig's request: "SC" 01, n, n bytes SSID, m, m bytes password (UTF-8). With a
	 * non-empty SSID it answers 13 bytes: "SC" 02, the 6 MAC bytes, the 4 IP bytes.
	 */
	private byte[] smartConfig(byte[] d, int len) {
		if (len < 5 || d[0] != 0x53 || d[1] != 0x43 || d[2] != 0x01)
			return null;
		int n = d[3] & 0xff;
		if (n == 0 || 5 + n > len || 5 + n + (d[4 + n] & 0xff) > len)
			return null;
		try {
			ssid = new String(d, 4, n, "UTF-8");
			password = new String(d, 5 + n, d[4 + n] & 0xff, "UTF-8");
		} catch (IOException e) {
			return null;
		}
		byte[] b = new byte[13];
		b[0] = 0x53;
		b[1] = 0x43;
		b[2] = 0x02;
		System.arraycopy(hex(mac), 0, b, 3, 6);
		System.arraycopy(ip(), 0, b, 9, 4);
		return b;
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hexOf(byte[] b, int from, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + n; i++)
			sb.append(String.format("%02X", b[i] & 0xff));
		return sb.toString();
	}
}
