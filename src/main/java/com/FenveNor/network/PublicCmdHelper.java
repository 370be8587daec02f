/*
 * Owns the client socket through the shared ClientCMDHelper: it connects, sends commands and
 * forwards every received command to one CMDReceiveListener. On the login permit it installs the
 * key and either sends the login command or, when the permit says the current server isn't valid,
 * picks another server from the list given and reconnects. Each received command restarts a
 * 65-second idle timer that closes the socket when nothing arrives. closeSocketTag tells
 * onSocketClosed whether a close was meant (0) or unexpected (1); only an unexpected close
 * schedules reconnect attempts, and once four connects have been tried since the last permit an
 * error goes to the listener.
 */
package com.FenveNor.network;

import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.SharePreferenceUtil;
import com.FenveNor.tcl.util.TimerTaskHelper;
import com.norsavan.protocol.ClientCMDHelper;
import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.cmd.client.CMD02_Login;
import com.norsavan.protocol.cmd.server.CMD01_ServerLoginPermit;
import com.norsavan.protocol.object.other.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PublicCmdHelper implements ClientCMDHelper.CommandListener {
	private ClientCMDHelper helper;
	private CMDReceiveListener cmdlistener;
	private static PublicCmdHelper instance;
	/**
	 * Counts connect attempts since the last login permit; reset on 0x01 and when the retry loop
	 * reports an error.
	 */
	private int connectCount;

	public String host = GlobalData.HOST;
	public final int port = 220;
	private int mode;
	private boolean isLogined;
	private SharePreferenceUtil sPreferenceUtil;
	private Timer idleTimer;
	/**
	 * Milliseconds: 65 seconds without any received command closes the socket.
	 */
	private int TIMEOUT = 1000 * 65;
	/**
	 * 1 while the socket should stay open, 0 around a close made on purpose.
	 */
	private int closeSocketTag;

	public PublicCmdHelper() {
		helper = ClientCMDHelper.getInstance();
		closeSocketTag = 1;
		helper.setCommandListener(this);
	}

	/**
	 * Lazily creates one shared instance on first call; the constructor registers it as the
	 * ClientCMDHelper command listener.
	 */
	public static PublicCmdHelper getInstance() {
		if (instance == null) {
			instance = new PublicCmdHelper();
		}
		return instance;
	}

	public void setPreferenceUtil(SharePreferenceUtil sPreferenceUtil) {
		this.sPreferenceUtil = sPreferenceUtil;
	}

	public void setCloseSocketTag(int closeSocketTag) {
		this.closeSocketTag = closeSocketTag;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setIsLogin(boolean isLogined) {
		this.isLogined = isLogined;
	}

	public boolean getIsLogined() {
		return isLogined;
	}

	public void starToConnectServer() {
		connectoServer();
	}

	private void connectoServer() {
		// Skips the connect when helper reports a live connection, so retry ticks while connected
		// do nothing and don't add to connectCount.
		if (!isConnected()) {
			initConnected();
		}
	}

	public void initConnected() {
		connectCount++;
		// A saved host wins; an empty saved host or no preferences falls back to GlobalData.HOST.
		if (sPreferenceUtil != null) {
			host = sPreferenceUtil.getHost();
			if (host.equals("")) {
				host = GlobalData.HOST;
			}
		} else {
			host = GlobalData.HOST;
		}
		helper.connectToServer(host, port);
	}
	
	void receive01_setLoginParam(){
		System.out.println("NetWorkHelper::CMD01_ServerLoginPermit");
		String user_phone = sPreferenceUtil.getPhone() + "%10004";
		String user_pw = sPreferenceUtil.getPw();
		// Offset in whole hours, truncated by integer division: +8:00 is 28800000 ms, giving 8,
		// and +5:30 is 19800000 ms, giving 5.
		int time_zone = TimeZone.getDefault().getRawOffset() / 1000 / 3600;
		// Only mode 0 sends the login command; other modes just re-arm closeSocketTag.
		if (mode == 0) {
			CMD02_Login cmd_Login = new CMD02_Login(user_phone, user_pw, time_zone, GlobalData.appEnv);
			sendCmd(cmd_Login);
		} 
		closeSocketTag = 1;
	}

	/**
	 * Looks up the ISP of ip over HTTP and takes the first server whose isp field is 0 when the
	 * name equals the one compared below, else 1. It then saves that host and reconnects, and any
	 * failure falls back to the first isp 0 server. host keeps its old value when no server
	 * matches, and the call blocks the delivering thread until the lookup ends.
	 */
	private void judgeIp(String ip, List<Server> servers) {
		URL url = null;
		HttpURLConnection connection = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		StringBuffer strBuffer = null;

		try {
			url = new URL("http://ip.taobao.com/service/getIpInfo.php?ip=" + ip);
			connection = (HttpURLConnection) url.openConnection();
			isr = new InputStreamReader(connection.getInputStream());
			reader = new BufferedReader(isr);
			strBuffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			String result = strBuffer.toString();
			JSONObject jb = new JSONObject(result);
			JSONObject json = jb.getJSONObject("data");
			String isp = (String) json.get("isp");
			System.out.println("isp:" + isp);
			// 电信
			if (isp.equals("电信")) {
				for (int i = 0; i < servers.size(); i++) {
					Server temp = servers.get(i);
					if (temp.isp == 0) {
						host = temp.ip;
						break;
					}
				}
			} else {
				for (int i = 0; i < servers.size(); i++) {
					Server temp = servers.get(i);
					if (temp.isp == 1) {
						host = temp.ip;
						break;
					}
				}
			}

			sPreferenceUtil.setHost(host);
			// Tag 0 before closing, so onSocketClosed treats this close as intended and doesn't
			// start the retry loop.
			closeSocketTag = 0;
			closeSocket();
			connectoServer();

		} catch (Exception e) {

			for (int i = 0; i < servers.size(); i++) {
				Server temp = servers.get(i);
				if (temp.isp == 0) {
					host = temp.ip;
					break;
				}
			}

			sPreferenceUtil.setHost(host);
			closeSocketTag = 0;
			closeSocket();
			connectoServer();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setCmdlistener(CMDReceiveListener cmdlistener) {
		this.cmdlistener = cmdlistener;
	}

	/**
	 * Cancelling first leaves at most one pending timeout.
	 */
	private synchronized void startIdleTimer() {
		// 同一时间里，只允许一个线程存在
		cancelIdleTimer();
		idleTimer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Marked as intended, so the close doesn't start reconnects; the listener gets -1
				// instead.
				closeSocketTag = 0;
				closeSocket();
				if (cmdlistener != null) {
					cmdlistener.errorMessage(-1);
				}
			}
		};
		idleTimer.schedule(task, TIMEOUT);
		System.out.println("Timer start!");
	}

	public boolean isConnected() {
		return helper.isConnected();
	}

	/**
	 * 发送命令
	 */
	public void sendCmd(ClientCommand cmd) {
		// Commands are dropped without notice when not connected.
		if (isConnected()) {
			helper.sendCMD(cmd);
		}
	}

	/**
	 * 关闭服务器
	 */
	public void closeSocket() {
		cancelIdleTimer();
		helper.closeServer();
	}

	private synchronized void cancelIdleTimer() {
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
	}

	@Override
	public void onReceiveCommand(ServerCommand command) {
		// Any received command counts as activity and pushes the timeout back.
		startIdleTimer();
		switch (command.CMDByte) {
		case 0x01: // 登录服务器指令返回
			CMD01_ServerLoginPermit cmdPermit = (CMD01_ServerLoginPermit) command;
			helper.setKey(cmdPermit.key);
			connectCount = 0;
			boolean isvalid = cmdPermit.isvalid; // 是否连接指定ip
			// With an invalid permit the command is not forwarded; judgeIp reconnects and a new
			// permit follows.
			if (!isvalid) {
				List<Server> servers = cmdPermit.servers;
				String ip = cmdPermit.ip;
				judgeIp(ip, servers);
				break;
			}
			// No break: after the login parameters go out, the permit falls through to the default
			// case and reaches the listener.
			receive01_setLoginParam();
			// 登录参数发送后，继续把指令交给监听者

		default:
			if (cmdlistener != null) {
				cmdlistener.receiveCMD(command);
			}
			break;
		}

	}

	@Override
	public void onSocketClosed() {

		// Only an unexpected close retries, through a task handed to TimerTaskHelper after any
		// earlier one is cancelled.
		if (closeSocketTag == 1) {
			System.out.println("exception");
			cancelIdleTimer();

			TimerTaskHelper.getInstance().cancelTimer();
			TimerTaskHelper.getInstance().startTimer(new TimerTask() {
				@Override
				public void run() {

					starToConnectServer();

					// Once four connects have been tried since the last permit, the listener hears
					// -1 and counting starts over; with no listener set the count is not reset.
					if (connectCount >= 4) {
						if (cmdlistener != null) {
							connectCount = 0;
							cmdlistener.errorMessage(-1);
						}
					}
				}
			}, 3000, -1);
		}

	}

	@Override
	public void onSocketConnected() {
		// A fresh connection makes later closes count as unexpected again.
		closeSocketTag = 1;
	}

	/**
	 * 接收服务器指令回调接口
	 */
	public interface CMDReceiveListener {
		/**
		 * 接收指令
		 * */
		void receiveCMD(ServerCommand command);

		/**
		 * 发送错误信息
		 * */
		void errorMessage(int errorCode);
	}
}
