/*
 * Listens for UDP broadcasts on port 50003 and refreshes the shared device list from them.
 * startUdp binds the socket once and starts a receive thread. stopUpd clears the handler and sets
 * isStop, which the thread checks between packets. Each packet is searched for a header; when the
 * sender's hardware bytes match, the listed device with the same id gets its IP, AP address and
 * online state updated, and the handler is told if anything changed.
 */
package com.FenveNor.netinfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.FenveNor.network.MessageElementSet;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.object.NetInfo;
import com.norsavan.protocol.object.device.TranDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpServer {

	public static UdpServer instance=null; 
	private static final int PORT=50003;
	private DatagramSocket datagramSocket;
	private ReceiveThread receiveThread;
	private Handler handler;
	private boolean isStop;
	private WifiManager wifiManager;
	private String mac;
	private String ipAddress;
	private String apmac;
	
	public synchronized static UdpServer getInstance(WifiManager wifiManager) {
		if (instance == null)
			instance = new UdpServer(wifiManager);
		return instance;
	}
	
	private UdpServer(WifiManager wifiManager) 
	{
		super();
		this.wifiManager = wifiManager;
	}

	public void setHandler(Handler handler,Context context) 
	{
		this.handler = handler;
	}
	
	private void createSocket()
	{
		try {
			if (datagramSocket == null)
			{
				// Created once and never closed here, so a later startUdp reuses the bound socket.
				// If binding fails the field stays null and the loop skips receiving.
				datagramSocket = new DatagramSocket(null);
				datagramSocket.bind(new InetSocketAddress( PORT));
				datagramSocket.setBroadcast(true);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	public void stopUpd()
	{
		handler = null;
		// The thread sees isStop only after its current receive returns, since a blocking
		// DatagramSocket.receive does not end on interrupt.
		isStop = true;
		if(receiveThread != null)
		{
			receiveThread.interrupt();
			receiveThread = null;
		}
	}
	
	public void startUdp()
	{
		isStop = false;
		createSocket();
		if (receiveThread == null) {
			receiveThread = new ReceiveThread();
			receiveThread.setDatagramSokcet(datagramSocket);
			receiveThread.start();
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
	
	@SuppressLint("DefaultLocale")
	class ReceiveThread extends Thread
	{
		private DatagramSocket datagramSocket;
		/**
		 * Held only around each receive, so Wi-Fi passes broadcast packets up to the app while the
		 * thread waits.
		 */
		private WifiManager.MulticastLock lock = wifiManager.createMulticastLock("UDPwifi");

		public void setDatagramSokcet(DatagramSocket datagramSocket) 
		{
			this.datagramSocket = datagramSocket;
		}
		
		@Override
		public void run() 
		{
			byte[] recvBuf = new byte[50];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
			try
			{
				while (true) 
				{ 
					if (interrupted()) {
						break;
					}
					if (isStop) {
						if (lock.isHeld())
							lock.release();
						return;
					}
					if (datagramSocket != null && recvPacket != null) 
					{
						lock.acquire();
						datagramSocket.receive(recvPacket);
						lock.release();
	                    int len=recvPacket.getLength();
	                    byte[] bytes =recvPacket.getData();
	                    // Only packets under 50 bytes are parsed. The header ee ee 00 20 must
	                    // start at or before len - 32, so every offset read after it lies inside
	                    // this packet; for len 40, starts 0 to 8 qualify.
	                    if (len < 50) 
	                    {
	                    	int i = 0;
	                    	boolean isNeedDate = false;
							for (; i < bytes.length - 4; i++) 
							{
								if ((bytes[i] & 0xff) == 0xee && (bytes[i + 1] & 0xff) == 0xee 
										&& (bytes[i + 2] & 0xff) == 0x00 && (bytes[i + 3] & 0xff) == 32) 
								{
									isNeedDate = true;
									break;
								}
							}
		                    if (i <= len-32 && isNeedDate) 
		                    {
								String strMsg = "";
								// From the header start, [11..16] give mac, [18..21] the dotted
								// IP, [22..27] apmac, and [28..29] must equal HARD_VERSION[3] and
								// [2].
								for (int j = i + 11; j < i + 17; j++) 
								{
									strMsg += String.format("%02x", bytes[j]);
								}
								mac = strMsg.toUpperCase();
								ipAddress = (bytes[i + 18] & 0xff) + "."+ (bytes[i + 19] & 0xff)+ "."
										+ (bytes[i + 20] & 0xff) + "."+ (bytes[i + 21] & 0xff);
								strMsg = "";
								for (int j = i + 22; j < i + 28; j++) 
								{
									strMsg += String.format("%02x", bytes[j]);
								}
								apmac = strMsg.toUpperCase();
								if ((bytes[i + 28] & 0xff) == (0xff & GlobalData.HARD_VERSION[3]) 
										&& (bytes[i + 29] & 0xff) == (0xff & GlobalData.HARD_VERSION[2]))
								{
									boolean isDeviceChanged = false;
									// Locking the shared list keeps the search and the replace at
									// index j together against other code that locks it. Listed
									// ids are "00" followed by the hex mac.
									synchronized (GlobalData.getInfos()) {
										for (int j = 0; j < GlobalData.getInfos().size(); j++)
										{
											TranDevice device = GlobalData.getInfos().get(j);
											if (device.id.equals("00"+mac))
											{
												if (device.netinfo != null)
												{
													if (!device.netinfo.devip.equals(ipAddress))
													{
														device.netinfo.devip = ipAddress;
														device.netinfo.apmac = apmac;
														isDeviceChanged = true;
													}
												}else {
													isDeviceChanged = true;
													device.netinfo = new NetInfo(device.id, apmac, ipAddress,false);
												}
												if (!device.online)
												{
													device.online = true;
													isDeviceChanged = true;
												}
												// Putting the device back at the same index keeps
												// the list order.
												GlobalData.removeInfos(j);
												GlobalData.addInfoAtIndex(j, device);
												// The handler is read once into a local, because
												// stopUpd can null the field between the check and
												// the send.
												Handler h = handler;
												if (h != null) 
												{
													if (isDeviceChanged) {
														Message msg = new Message();
														msg.arg1 = MessageElementSet.BROADCAST_SUCCESS;
														h.sendMessage(msg);
														System.out.println("50003broast");
													}
												}
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}catch (IOException e) 
				{
					// An IO error ends the thread, but receiveThread stays set, so startUdp starts
					// no new one until stopUpd clears it.
					e.printStackTrace();
				}
			super.run();
		}
		
	}
}
