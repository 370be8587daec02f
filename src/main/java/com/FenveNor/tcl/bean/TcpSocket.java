/*
 * Sends one byte message to a device over TCP on a background thread and records the outcome in
 * CONFIG_STATE. sendMessage tears down any earlier thread, timer and socket through release, then
 * starts a ReceiveThread that connects up to three times. Each connection writes the message and
 * reads replies: one reply size updates the CMDFactory key and resends, another sets success or
 * failure. A one-shot 10-second timer closes the shared socket so a blocked read ends. The
 * byte-to-string helpers are independent of the socket logic.
 */
package com.FenveNor.tcl.bean;

import com.FenveNor.netinfo.CMDFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class TcpSocket {

	public static final String HOST = System.getProperty("device.host", "192.168.1.100");
	public static final int PORT = 220;

	Timer timer;

	private Socket socket;
	private boolean isStop = false;
	/**
	 * Volatile because the receive thread writes it while other threads may read it; it keeps the
	 * no-respond value until a 12-byte reply or an IOException changes it.
	 */
	volatile int CONFIG_STATE = AllDatas.CONFIG_STATE_DEVICE_NO_RESPOND;

	private ReceiveThread thread;

	/**
	 * release() leaves isStop true, so it must be reset before the new thread starts, or the
	 * thread's loop would stop before its first attempt.
	 */
	public void sendMessage(byte[] message) {
		release();
		isStop = false;
		thread = new ReceiveThread(message);
		thread.start();
	}

	private class ReceiveThread extends Thread {
		private BufferedInputStream read;
		private BufferedOutputStream write;
		private byte[] message;
		private int tryTime = 0;
		private int Max_tryTime = 3;

		public ReceiveThread(byte[] message) {
			this.message = message;
		}

		public void run() {
			super.run();

			try {
				tryTime = 0;
				// A normal return from sendConfig (stream ended) does not break the loop, so the
				// message goes out on up to three separate connections unless isStop is set.
				while (tryTime < Max_tryTime) {
					if (isStop)
						break;
					tryTime++;
					try {
						sendConfig();
					} catch (IOException e) {
						// The timer closing the socket also ends up here, because a read on a
						// closed socket throws. The one-second pause spaces out retries, and an
						// interrupt during it jumps to the outer catch and ends the loop.
						CONFIG_STATE = AllDatas.CONFIG_STATE_FAIL;
						Thread.sleep(1000);
						if (isStop)
							return;
					}
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			closeSocket();
		}

		private void sendConfig() throws UnknownHostException, IOException {
			// Drops the socket from the previous attempt before its field is overwritten.
			closeSocket();
			socket = new Socket(HOST, PORT);
			read = new BufferedInputStream(socket.getInputStream());
			write = new BufferedOutputStream(socket.getOutputStream());
			write.write(message);
			write.flush();
			byte[] receiveBytes = new byte[1024];
			int count = 0;
			// Started after the write, so the 10-second limit covers only the wait for replies.
			startTimer();
			// Replies are told apart only by how many bytes a single read returns, and the loop
			// ends when read returns -1 at end of stream.
			while ((count = read.read(receiveBytes)) > 0) {
				// a 19-byte reply carries the session key; resend the message encrypted with it
				if (count == 19) {
					CMDFactory cmdFactory = CMDFactory.getInstance();
					// The key is stored on the shared CMDFactory instance, so every later caller
					// of getInstance() sees these four bytes.
					cmdFactory.key[0] = receiveBytes[11];
					cmdFactory.key[1] = receiveBytes[12];
					cmdFactory.key[2] = receiveBytes[13];
					cmdFactory.key[3] = receiveBytes[14];
					byte[] send=cmdFactory.getBytes(17, message);
					write.write(send);
					write.flush();
				} else if (count == 12) {
					// Byte 11 of a 12-byte reply decides the result: 1 means success and any other
					// value means failure.
					if(receiveBytes[11]==1){
						CONFIG_STATE=AllDatas.CONFIG_STATE_SUCC;
					}else{
						CONFIG_STATE=AllDatas.CONFIG_STATE_FAIL;
					}
				}
			}
		}
	};

	/**
	 * Each call replaces the previous timer, so only the latest 10 000 ms countdown can close the
	 * socket; when it fires it also discards itself.
	 */
	private void startTimer() {
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				closeSocket();
				cancelTimer();
			}
		}, 10 * 1000);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	/**
	 * Stops the loop first, then the timer, the thread and finally the socket, so nothing left
	 * running can reopen or close a socket afterwards.
	 */
	public void release() {
		isStop = true;
		cancelTimer();
		stopReadThread();
		closeSocket();
	}

	public void stopReadThread() {
		if (thread != null) {
			try {
				thread.interrupt();
			} catch (Exception e) {

			}
			thread = null;
		}
	}

	public void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	/**
	 * @param in
	 *            要转换为InputStream的byte[]
	 * @throws Exception
	 */
	public InputStream byteTOInputStream(byte[] in) throws Exception {

		return new ByteArrayInputStream(in);
	}

	public String byteTOString(byte[] in) throws Exception {

		InputStream is = byteTOInputStream(in);
		return InputStreamTOString(is);
	}

	/**
	 * 输入流转字符串
	 * 
	 * @param in
	 *            一个输入流
	 * @return 转换后的字符串
	 * @throws Exception
	 */
	public String InputStreamTOString(InputStream in) throws Exception {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int count = -1;
		while ((count = in.read(data, 0, 1024)) != -1)
			outStream.write(data, 0, count);

		data = null;
		return new String(outStream.toByteArray(), "ISO-8859-1");
	}
}
