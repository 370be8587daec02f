/*
 * Keeps one TCP control connection to a device at host on port 220. A send thread connects on
 * first use and writes whatever payload is pending. A receive thread splits the replies into
 * frames and passes the results to the Handler. Each send arms a 2.5 second control timer, which a
 * valid reply cancels; if the timer fires, a failure is reported, or, when the pending send was a
 * heartbeat, the connection is closed. The threads, the timers and stopSocket all share the
 * socket, stream and flag fields.
 */
package com.FenveNor.netinfo;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.FenveNor.network.MessageElementSet;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.TimerTaskHelper;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.log.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class ControlTcpSocket {

	private Socket socket;
	public static ControlTcpSocket instance = null;
	private ReceiveThread receiveThread;
	public boolean isReceiveStop;
	private SendThread sendThread;
	private volatile boolean isSendStop;
	private String host = "";//dest IP
	private static final int port = 220;
	private Handler handler;
	private BufferedInputStream inputStream;
	private BufferedOutputStream outputStream;
	private int connectTimes;
	private boolean isCloseByHand;
	private Timer idleTimer;
	private boolean isSendIdle;
	public boolean isConfig = false;
	
	private ControlTcpSocket() {
		super();
	}

	/**
	 * Creates the single shared instance on first call; synchronized so that two first callers
	 * cannot each create one.
	 */
	public synchronized static ControlTcpSocket getInstance() {
		if (instance == null) {
			instance = new ControlTcpSocket();
		}
		return instance;
	}
	
	/**
	 * Replaces any running heartbeat with one that sends command 0xff with an empty body after 30
	 * s and every 30 s after that. It sets isSendIdle, so a missed reply closes the connection
	 * instead of reporting a control failure.
	 */
	private void startIdleTimer()
	{
		cancleIdleTimer();
		if (idleTimer == null)
		{
			idleTimer = new Timer();
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					CMDFactory cmdFactory = CMDFactory.getInstance();
					isSendIdle = true;
					sendMessage(cmdFactory.getBytes(0xff, new byte[]{}));
				}
			};
			idleTimer.schedule(task,30000,30000);
		}
	}
	
	private void cancleIdleTimer() 
	{
		if (idleTimer != null)
		{
			idleTimer.cancel();
			idleTimer = null;
		}
	}

	/**
	 * connect server
	 */
	private void startConnectServer() {
		// An empty payload makes the send thread connect and start the receiver without writing
		// anything, because it writes only when bytes.length is at least 1.
		sendMessage(new byte[]{});
	}

	public void setHost(String host) {
		// An empty host clears the target and the heartbeat but leaves any open socket. A
		// different host resets the retry count, drops the old connection as not closed by hand,
		// and reconnects. The same host again does nothing.
		if (host.equals("")) {
			this.host = host;
			cancleIdleTimer();
		}else {
			if (!this.host.equals(host)) {
				connectTimes = 0;
				this.host = host;
				stopSocket(false);
				startConnectServer();
			}
		}
	}

	public boolean isSocketConnected() {
		return socket != null && socket.isConnected();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The first call starts a send thread; later calls only replace that thread's pending bytes,
	 * so a payload not yet written is overwritten, not queued.
	 */
	public void sendMessage(byte[] bytes) {
		try {
			if (sendThread == null) {
				isSendStop = false;
				sendThread = new SendThread();
				sendThread.setBytes(bytes);
				sendThread.start();
			} else {
				sendThread.setBytes(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopSocket(isCloseByHand);
		}
	}

	public boolean isConnected() {
		return socket == null ? false : socket.isConnected();
	}

	/**
	 * Passing true also clears host and the control timer. The flag is kept, so later failure
	 * paths reuse it and skip the connect retry.
	 */
	public void stopSocket(boolean isClosedByHand) {
		this.isCloseByHand = isClosedByHand;
		if (isClosedByHand) {
			host = "";
			TimerTaskHelper.getInstance().cancelControlTimer();
		}
		cancleIdleTimer();
		try {
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stop flags are set before interrupt so that both loops exit at their next check even
		// when the interrupt does not land in a blocking call.
		if (receiveThread != null) {
			isReceiveStop = true;
			receiveThread.interrupt();
			receiveThread = null;
		}
		if (sendThread != null) {
			isSendStop = true;
			sendThread.interrupt();
			sendThread = null;
		}
	}

	/**
	 * 接收服务端发送的数据
	 * 
	 */
	class ReceiveThread extends Thread {
		private final Socket own = socket; // a thread whose socket was replaced ends without stopping the new one
		private BufferedInputStream in; // one per connection: a new one each pass would drop what it read ahead
		@Override
		public void run() {
			while (true) {
				if (interrupted()) {
					break;
				}
				if (isReceiveStop || socket == null) {
					break;
				}
				try {
					if (in == null)
						inputStream = in = new BufferedInputStream(socket.getInputStream());
					byte[] receives = new byte[60];
					in.mark(receives.length);
					int len = in.read(receives);
					// Frames sent back to back arrive in one read: this pass takes the first, by the
					// length at [2..3], and the next pass reads the rest.
					int frameLen = ((receives[2] & 0xff) << 8) | (receives[3] & 0xff);
					// Example: a read returns 23 bytes whose [2..3] give 11, so it resets and
					// re-reads 11 bytes, and the other 12 are left for the next pass. A length
					// under 11 is never split.
					if (len > frameLen && frameLen >= 11) {
						in.reset();
						len = in.read(receives, 0, frameLen);
					}
					if (len != -1) {
						isSendIdle = false;
						// Only frames of 11 to 59 bytes that start ff ff are handled. Any other
						// read still clears isSendIdle. Each accepted frame restarts the 30 second
						// heartbeat.
						if (len < receives.length && len >= 11 && (receives[0] & 0xff) == 0xff && (receives[1] & 0xff) == 0xff) {
							cancleIdleTimer();
							startIdleTimer();
							if (len == 11) {
								TimerTaskHelper.getInstance().cancelControlTimer();
							}
							if (LogUtil.Debug)
								System.out.println("recevice:" + bytesToHexString(receives));
							Message msg = new Message();
							// The reply length selects its kind: 15 and 19 carry a four-byte key
							// at [11..14], stored in CMDFactory for later commands; 12 is a
							// control result; 48 and 52 carry data passed on as hex.
							if (len == 15) {//返回控制密钥
								CMDFactory cmdFactory = CMDFactory.getInstance();
								cmdFactory.key[0] = receives[11];
								cmdFactory.key[1] = receives[12];
								cmdFactory.key[2] = receives[13];
								cmdFactory.key[3] = receives[14];
								msg.what = MessageElementSet.RECEIVE_KEY_SUCCESS;
								msg.arg1 = MessageElementSet.RECEIVE_KEY_SUCCESS;
								if (handler != null) {
									handler.sendMessage(msg);
								}
								TimerTaskHelper.getInstance().cancelControlTimer();
							}
							if (len == 19) {
								CMDFactory cmdFactory = CMDFactory.getInstance();
								cmdFactory.key[0] = receives[11];
								cmdFactory.key[1] = receives[12];
								cmdFactory.key[2] = receives[13];
								cmdFactory.key[3] = receives[14];
								// When not configuring and bytes [17] and [18] differ from
								// HARD_VERSION[1] and [0], a command 9 body is built. It holds
								// seven id bytes (the device id must decode to at least 7), the
								// name length plus 6, 0x08, HARD_VERSION[3] down to [0], the name
								// length and then the name.
								if (!isConfig && ((receives[17] & 0xff) != (0xff & GlobalData.HARD_VERSION[1]) || (receives[18] & 0xff) != (0xff & GlobalData.HARD_VERSION[0]))) {
									byte[] macs = Util.hexStringToBytes(GlobalData.device.id);
									String filename = "http://203.0.113.10:8888/M5253D2714V0006fwup.rar";
									byte[] filenames = filename.getBytes();
									byte[] hards = new byte[filenames.length + 13 + 1];
									hards[0] = macs[0];
									hards[1] = macs[1];
									hards[2] = macs[2];
									hards[3] = macs[3];
									hards[4] = macs[4];
									hards[5] = macs[5];
									hards[6] = macs[6];
									hards[7] = (byte) (filenames.length+6);
									hards[8] = 0x08;
									hards[9] = GlobalData.HARD_VERSION[3];
									hards[10] = GlobalData.HARD_VERSION[2];
									hards[11] = GlobalData.HARD_VERSION[1];
									hards[12] = GlobalData.HARD_VERSION[0];
									hards[13] = (byte) filenames.length;
									for (int i = 0; i < filenames.length; i++) {
										hards[14 + i] = filenames[i];
									}
									sendMessage(cmdFactory.getBytes(9, hards));
								}
								msg.what = MessageElementSet.RECEIVE_KEY_SUCCESS;
								msg.arg1 = MessageElementSet.RECEIVE_KEY_SUCCESS;
								if (handler != null) {
									handler.sendMessage(msg);
								}
								TimerTaskHelper.getInstance().cancelControlTimer();
							}
							if (len == 12) {
								// A 0x10 at [10] marks a control result whose status byte [11]
								// goes out in arg1; any other 12-byte frame only stops the timer.
								if (receives[10] == 0x10) {
									msg.arg1 = receives[11];
									msg.what = MessageElementSet.CONTROL_SUCCESS;
									if (handler != null)
										handler.sendMessage(msg);
								}
								TimerTaskHelper.getInstance().cancelControlTimer();
							}
							if (len == 48) {
								// Both data cases keep the last 28 bytes: len 48 gives k = 20 and
								// copies [20..47], and len 52 gives k = 24 and copies [24..51].
								byte[] bytes = new byte[len - 20];
								int k = len - 28;
								for (int i = 0; i < len - 20; i++) {
									bytes[i] = receives[k + i];
								}
								msg.obj = bytesToHexString(bytes);
								msg.arg1 = MessageElementSet.CONTROL_SUCCESS;
								if (handler != null)
									handler.sendMessage(msg);
								TimerTaskHelper.getInstance().cancelControlTimer();
							}
							if (len == 52) {
								byte[] bytes = new byte[len - 24];
								int k = len - 28;
								for (int i = 0; i < len - 24; i++) {
									bytes[i] = receives[k + i];
								}
								msg.obj = bytesToHexString(bytes);
								msg.arg1 = MessageElementSet.CONTROL_SUCCESS;
								if (handler != null)
									handler.sendMessage(msg);
								TimerTaskHelper.getInstance().cancelControlTimer();
							}
						}
					} else {
						// A read of -1 means the peer closed. A thread whose socket was replaced
						// just leaves; otherwise the connection closes as if by hand, so no
						// reconnect follows.
						if (own != socket)
							break;
						isSendIdle = false;
						isReceiveStop = true;
						host = "";
						stopSocket(true);
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// On an error the connection closes with the last isCloseByHand, and the loop
					// ends on isReceiveStop at its next check.
					if (own != socket)
						break;
					isReceiveStop = true;
					stopSocket(isCloseByHand);
				} catch (NullPointerException e) {
					e.printStackTrace();
					if (own != socket)
						break;
					isReceiveStop = true;
					stopSocket(isCloseByHand);
				}
			}
			super.run();
		}
	}

	class SendThread extends Thread {
		/**
		 * Volatile because setBytes runs on other threads while run reads the field.
		 */
		volatile byte[] bytes;

		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
			isSendStop = false;
			// The 2500 ms task reports LAN_CONTROL_FAILED_ERROR after a normal send. After a
			// heartbeat it closes the connection as if by hand and reports ARG1_FC.
			TimerTaskHelper.getInstance().startControlTimer(new TimerTask() {
				
				@Override
				public void run() {
					Message message = new Message();
					if (!isSendIdle) {
						message.arg1 = MessageElementSet.LAN_CONTROL_FAILED_ERROR;
						if (handler != null) {
							handler.sendMessage(message);
						}
					}else {
						isSendIdle = false;
						isReceiveStop = true;
						host = "";
						stopSocket(true);
						message.arg1 = MessageElementSet.ARG1_FC;
						if (handler != null) {
							handler.sendMessage(message);
						}
					}
				}
			},2500);
		}

		@Override
		public void run() {
			super.run();
			// Only a thread without a socket connects. connectTimes counts attempts, and a failure
			// not closed by hand retries through a new thread. The fifth failure leaves
			// connectTimes at 5, so 5 < 5 is false and the retries stop.
			if (socket == null) {
				connectTimes++;
				socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(host, port));
					if (receiveThread == null) {
						isReceiveStop = false;
						receiveThread = new ReceiveThread();
						receiveThread.start();
					}
				} catch (IOException e) {
					e.printStackTrace();
					stopSocket(isCloseByHand);
					if (!isCloseByHand && connectTimes < 5) {
						sendMessage(bytes);
					}
					return;
				}
			}
			// After a write, bytes is set empty, so the loop keeps polling until setBytes supplies
			// more or a stop flag or a null socket ends it.
			while (!isSendStop && socket != null) {
				try {
					if (bytes.length >= 1) {
						outputStream = new BufferedOutputStream(socket.getOutputStream());
						outputStream.write(bytes);
						if (LogUtil.Debug)
							System.out.println("sendbytes:" + bytesToHexString(bytes));
						bytes = new byte[] {};
						outputStream.flush();
					}
				} catch (IOException e) {
					// A write failure closes the connection and passes bytes to sendMessage, whose
					// new thread reconnects and writes them.
					e.printStackTrace();
					isSendStop = true;
					stopSocket(isCloseByHand);
					sendMessage(bytes);
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString().toUpperCase();
	}
}
