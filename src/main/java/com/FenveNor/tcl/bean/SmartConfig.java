/*
 * Runs one provisioning attempt at a time on a background thread. startConfig stops any earlier
 * ConfigThread and starts a new one. The thread builds the request and works out the broadcast
 * address, then sends and waits in turn on one socket until an answer is read, the time runs out
 * or stopConfig closes the socket. mac and ip are written before the success message, so a handler
 * reading getMac and getIp on MSG_SUCCESS sees them; the stopped flag keeps a stopped attempt from
 * sending messages.
 */
package com.FenveNor.tcl.bean;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * SmartConfig: hands the home network's SSID and password to a Wi-Fi module that listens on the
 * LAN, and learns the module's MAC and IP from its answer.
 *
 * The request goes as a UDP datagram to the broadcast address of the phone's Wi-Fi (DhcpInfo
 * ip | ~netmask; DhcpInfo ints hold the first octet in the low byte), port 49999, again every
 * 500 ms from one socket until an answer arrives, stopConfig is called, or 60 s pass.
 * <pre>
 * request (phone -> broadcast:49999)
 *   offset size
 *   0      2    0x53 0x43 ("SC")
 *   2      1    0x01 (request)
 *   3      1    n = SSID length in bytes (UTF-8, at most 255)
 *   4      n    SSID, UTF-8
 *   4+n    1    m = password length in bytes (UTF-8, 0 for an open network, at most 255)
 *   5+n    m    password, UTF-8
 *
 * answer (module -> the request's source address and port), exactly 13 bytes
 *   0      2    0x53 0x43 ("SC")
 *   2      1    0x02 (answer)
 *   3      6    the module's MAC
 *   9      4    the module's IPv4 address, first octet first
 * </pre>
 * Other datagrams are ignored. On an answer getMac() gives the MAC as 12 upper-case hex digits
 * (a device id is "00" + it) and getIp() the dotted address, and the handler gets what MSG_SUCCESS.
 * A failure (no Wi-Fi address, socket error, SSID or password too long, 60 s without answer)
 * sends what MSG_FAILED. stopConfig ends an attempt without a message.
 */
public class SmartConfig {

	public static final int PORT = 49999;
	public static final int MSG_SUCCESS = 1000;
	public static final int MSG_FAILED = 1001;

	private static final int SEND_INTERVAL = 500;
	private static final long MAX_TIME = 60 * 1000;

	private Handler handler;
	private WifiManager wifiManager;
	private ConfigThread configThread;
	/**
	 * Cleared by startConfig; set only by readAnswer.
	 */
	private volatile String mac;
	private volatile String ip;

	public SmartConfig(Context context, Handler handler, WifiManager wifiManager) {
		this.handler = handler;
		this.wifiManager = wifiManager;
	}

	/** Starts sending ssid and pwd; an attempt that is running is stopped first. */
	public synchronized void startConfig(String ssid, String pwd) {
		// Stopping first means only the newest thread reports; the old one sees stopped and stays
		// silent.
		stopConfig();
		mac = null;
		ip = null;
		configThread = new ConfigThread(ssid, pwd == null ? "" : pwd);
		configThread.start();
	}

	public synchronized void stopConfig() {
		if (configThread != null) {
			// Returns at once without waiting, so the old thread may still be finishing while a
			// new one starts.
			configThread.stopSending();
			configThread = null;
		}
	}

	/** The answering module's MAC, 12 upper-case hex digits, or null. */
	public String getMac() {
		return mac;
	}

	/** The answering module's IP address, e.g. "192.168.1.23", or null. */
	public String getIp() {
		return ip;
	}

	/** Broadcast address of the phone's Wi-Fi, or null when it has no address. */
	private InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
		// ipAddress 0 means Wi-Fi has no address yet; the attempt then ends with MSG_FAILED.
		if (dhcp == null || dhcp.ipAddress == 0) {
			return null;
		}
		int broadcast = dhcp.ipAddress | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			// Takes the low byte first to match DhcpInfo's order, so quads[0] is the first octet.
			quads[k] = (byte) (broadcast >> (k * 8) & 0xff);
		}
		return InetAddress.getByAddress(quads);
	}

	private static byte[] buildRequest(String ssid, String pwd) {
		byte[] ssids = ssid.getBytes(StandardCharsets.UTF_8);
		byte[] pwds = pwd.getBytes(StandardCharsets.UTF_8);
		// Each length must fit its single length byte.
		if (ssids.length > 255 || pwds.length > 255) {
			return null;
		}
		// Example: SSID "home" (4 bytes) and password "12345678" give 5 + 4 + 8 = 17 bytes, with
		// the password length at offset 8.
		byte[] bytes = new byte[5 + ssids.length + pwds.length];
		bytes[0] = 0x53;
		bytes[1] = 0x43;
		bytes[2] = 0x01;
		bytes[3] = (byte) ssids.length;
		System.arraycopy(ssids, 0, bytes, 4, ssids.length);
		bytes[4 + ssids.length] = (byte) pwds.length;
		System.arraycopy(pwds, 0, bytes, 5 + ssids.length, pwds.length);
		return bytes;
	}

	/** Takes MAC and IP from an answer; false when the datagram is no answer. */
	private boolean readAnswer(DatagramPacket packet) {
		byte[] data = packet.getData();
		int off = packet.getOffset();
		// getData returns the whole buffer, so the packet's offset is used; any length other than
		// 13 is rejected.
		if (packet.getLength() != 13 || data[off] != 0x53 || data[off + 1] != 0x43
				|| data[off + 2] != 0x02) {
			return false;
		}
		StringBuilder macBuilder = new StringBuilder();
		for (int i = 3; i < 9; i++) {
			// & 0xff turns the signed byte into 0..255, so %02X always prints two digits.
			macBuilder.append(String.format("%02X", data[off + i] & 0xff));
		}
		ip = (data[off + 9] & 0xff) + "." + (data[off + 10] & 0xff) + "."
				+ (data[off + 11] & 0xff) + "." + (data[off + 12] & 0xff);
		mac = macBuilder.toString();
		return true;
	}

	private void sendMessage(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	private class ConfigThread extends Thread {
		private final String ssid, pwd;
		/**
		 * Volatile so that a stopSending call on the caller's thread is seen by the loop.
		 */
		private volatile boolean stopped;
		private volatile DatagramSocket socket;

		ConfigThread(String ssid, String pwd) {
			this.ssid = ssid;
			this.pwd = pwd;
		}

		void stopSending() {
			stopped = true;
			// Closing the socket makes a blocked receive throw at once instead of waiting out the
			// 500 ms timeout; the exception is then ignored because stopped is already set.
			DatagramSocket s = socket;
			if (s != null) {
				s.close();
			}
			interrupt();
		}

		@Override
		public void run() {
			try {
				byte[] request = buildRequest(ssid, pwd);
				InetAddress broadcast = getBroadcastAddress();
				if (request == null || broadcast == null) {
					if (!stopped) {
						sendMessage(MSG_FAILED);
					}
					return;
				}
				socket = new DatagramSocket();
				// stopSending may have run before socket was assigned and found nothing to close;
				// this check catches that case, and finally closes the new socket.
				if (stopped) {
					return;
				}
				socket.setBroadcast(true);
				// The receive timeout is also the resend interval: each loop sends once and waits
				// up to 500 ms.
				socket.setSoTimeout(SEND_INTERVAL);
				DatagramPacket out = new DatagramPacket(request, request.length, broadcast, PORT);
				byte[] buffer = new byte[64];
				DatagramPacket in = new DatagramPacket(buffer, buffer.length);
				long end = System.currentTimeMillis() + MAX_TIME;
				while (!stopped) {
					if (System.currentTimeMillis() > end) {
						sendMessage(MSG_FAILED);
						return;
					}
					socket.send(out);
					try {
						// receive shrinks the packet's length to the datagram it got, so the
						// length is reset to the full buffer before each wait.
						in.setLength(buffer.length);
						socket.receive(in);
					} catch (SocketTimeoutException e) {
						continue;
					}
					// A datagram that is not an answer sends the loop round again, so the next
					// request goes out at once instead of after the timeout.
					if (!stopped && readAnswer(in)) {
						sendMessage(MSG_SUCCESS);
						return;
					}
				}
			} catch (IOException e) {
				// Errors after stopSending, such as the closed socket, are expected and stay
				// silent.
				if (!stopped) {
					e.printStackTrace();
					sendMessage(MSG_FAILED);
				}
			} finally {
				// Closed on every exit: success, timeout, failure or stop.
				DatagramSocket s = socket;
				if (s != null) {
					s.close();
				}
			}
		}
	}
}
