/*
 * A plain stand-in for the cloud server (a sign-in service that commands devices), not a rebuild
 * of it: in-memory users, devices and timers behind the app's own cloud protocol classes.
 */
package standin;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.cmd.CommandFactory;
import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.cmd.client.*;
import com.norsavan.protocol.cmd.server.*;
import com.norsavan.protocol.object.TimerInfo;
import com.norsavan.protocol.object.TimerTask;
import com.norsavan.protocol.object.UserInfo;
import com.norsavan.protocol.object.device.TranDevice;
import com.norsavan.protocol.object.other.Server;
import com.norsavan.protocol.other.ProtocolUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * A stand-in for the cloud server (a sign-in service that commands devices), not a rebuild of it.
 * It speaks the cloud protocol (TCP, default 127.0.0.1:220) through the app's own
 * com.norsavan.protocol classes, and keeps users, their devices (with each device's 28-byte
 * state, an AirState) and timers in memory, created by the commands it receives and by addUser /
 * addDevice. A verification code that a real server would text is printed on the console.
 * Port 223 serves GET /app/air/version.json as {"version":N,"minversion":M}.
 *
 * Errors go back as FF (code, info) with codes of the app's error table (ParActivity):
 * 1 not signed in, 2 malformed command, 101 no such user, 102 wrong password, 104 user exists,
 * 105 e-mail is not the user's, 106 wrong verification code or token, 107 no such device of the
 * user, 108 device belongs to another user, 109 no such timer.
 */
public class CloudStandIn {

	public static final int SUBTYPE = 10004;

	private static class User {
		String phone, pass, email;
		int offset;
	}

	private static class Dev {
		String id, name, owner;
		boolean online = true;
		AirState state;
		List<TimerInfo> timers = new ArrayList<TimerInfo>();
	}

	/** A pending code of 48 (register) or 4C (reset). */
	private static class Pending {
		String phone, code, email;
		boolean register;
	}

	/** One client connection; frames are written one at a time, a little apart. */
	private class Conn {
		final Socket socket;
		String phone;
		long lastSend;

		Conn(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(ServerCommand cmd) throws IOException {
			// The client's handler takes one frame per read, so frames are kept apart.
			long wait = lastSend + 30 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			OutputStream out = socket.getOutputStream();
			out.write(factory.getCommandByte(cmd));
			out.flush();
			lastSend = System.currentTimeMillis();
		}
	}

	private final String host;
	private final int port, httpPort, version, minversion;
	private final CommandFactory factory = CommandFactory.getInstance();
	private final Random random = new Random();

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Dev> devices = new LinkedHashMap<String, Dev>();
	private final Map<String, Pending> pendings = new HashMap<String, Pending>();
	private final Map<String, String> lastCodes = new HashMap<String, String>();
	/** States given by useState, by device id. */
	private final Map<String, AirState> sharedStates = new HashMap<String, AirState>();
	private final List<Conn> conns = new ArrayList<Conn>();

	private ServerSocket serverSocket;
	private HttpServer httpServer;

	/** 127.0.0.1, port 220, HTTP port 223. */
	public CloudStandIn(int version, int minversion) {
		this("127.0.0.1", 220, 223, version, minversion);
	}

	public CloudStandIn(String host, int port, int httpPort, int version, int minversion) {
		this.host = host;
		this.port = port;
		this.httpPort = httpPort;
		this.version = version;
		this.minversion = minversion;
	}

	/** A user signing in as phone (the app sends phone + "%10004"). */
	public synchronized void addUser(String phone, String pass, String email) {
		User u = new User();
		u.phone = phone;
		u.pass = pass;
		u.email = email;
		users.put(phone, u);
	}

	/** A device of the user; its id is "00" + mac (12 hex digits). Returns the id. */
	public synchronized String addDevice(String phone, String name, String mac) {
		Dev d = new Dev();
		d.id = "00" + mac.toUpperCase();
		d.name = name;
		d.owner = phone;
		d.state = sharedStates.containsKey(d.id) ? sharedStates.get(d.id) : new AirState();
		devices.put(d.id, d);
		return d.id;
	}

	/** A timer of the device, as 18 would add it; devdata is the 17-byte control in hex. */
	public synchronized void addTimer(String deviceId, TimerTask task, String devdata) {
		Dev d = devices.get(deviceId);
		TranDevice sent = new TranDevice();
		sent.devdata = devdata;
		d.timers.add(new TimerInfo(task, control(d, sent)));
	}

	/** Marks the device (by id) offline or online in the lists and replies it sends. */
	public synchronized void setOnline(String deviceId, boolean online) {
		devices.get(deviceId).online = online;
	}

	/**
	 * The device of this MAC (added now or later, e.g. by 0C) keeps its state in state: the
	 * module stand-in's, so that the cloud and the LAN reach the same air conditioner.
	 */
	public synchronized void useState(String mac, AirState state) {
		String id = "00" + mac.toUpperCase();
		sharedStates.put(id, state);
		Dev d = devices.get(id);
		if (d != null) {
			d.state = state;
		}
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop(serverSocket);
			}
		}, "cloud-standin-accept");
		t.setDaemon(true);
		t.start();

		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), httpPort), 0);
		httpServer.createContext("/app/air/version.json", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				boolean ok = "GET".equals(ex.getRequestMethod())
						&& "/app/air/version.json".equals(ex.getRequestURI().getPath());
				byte[] body = (ok ? "{\"version\":" + version + ",\"minversion\":" + minversion + "}"
						: "not found").getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", ok ? "application/json" : "text/plain");
				ex.sendResponseHeaders(ok ? 200 : 404, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		httpServer.start();
		System.out.println("[cloud stand-in] listening on " + host + ":" + port + ", http " + host + ":"
				+ httpPort);
	}

	/** Stops listening and closes every client connection. */
	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
		if (httpServer != null) {
			httpServer.stop(0);
		}
		closeConnections();
	}

	/** Closes every client connection, still listening. */
	public void closeConnections() {
		List<Conn> all;
		synchronized (conns) {
			all = new ArrayList<Conn>(conns);
		}
		for (Conn c : all) {
			try {
				c.socket.close();
			} catch (IOException e) {
			}
		}
	}

	// ------------------------------------------------------------ what tests look at

	public synchronized String getPassword(String phone) {
		User u = users.get(phone);
		return u == null ? null : u.pass;
	}

	/** The user's devices as 05 lists them. */
	public synchronized List<TranDevice> getDevices(String phone) {
		List<TranDevice> list = new ArrayList<TranDevice>();
		for (Dev d : devices.values()) {
			if (d.owner.equals(phone)) {
				list.add(tran(d));
			}
		}
		return list;
	}

	/** The device's 28-byte state, or null. */
	public synchronized byte[] getState(String deviceId) {
		Dev d = devices.get(deviceId);
		return d == null ? null : d.state.bytes();
	}

	public synchronized List<TimerInfo> getTimers(String deviceId) {
		Dev d = devices.get(deviceId);
		return d == null ? null : new ArrayList<TimerInfo>(d.timers);
	}

	/** The last verification code printed for the phone, or null. */
	public synchronized String getCode(String phone) {
		return lastCodes.get(phone);
	}

	// ------------------------------------------------------------ connections

	private void acceptLoop(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				final Socket s = ss.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "cloud-standin-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		Conn c = new Conn(s);
		synchronized (conns) {
			conns.add(c);
		}
		try {
			s.setTcpNoDelay(true);
			List<Server> servers = new ArrayList<Server>();
			Server self = new Server();
			self.ip = host;
			self.isp = 0;
			servers.add(self);
			String key = Integer.toHexString(random.nextInt());
			c.send(new CMD01_ServerLoginPermit(key, true, s.getInetAddress().getHostAddress(), servers));

			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] head = new byte[7];
				in.readFully(head);
				if (head[0] != (byte) 0xAA || head[1] != (byte) 0xAA) {
					break;
				}
				int len = ProtocolUtil.readInt(new byte[] { head[3], head[4], head[5], head[6] });
				if (len < CommandFactory.HEADER_LENGTH || len > 1 << 20) {
					break;
				}
				byte[] frame = new byte[len];
				System.arraycopy(head, 0, frame, 0, 7);
				in.readFully(frame, 7, len - 7);

				ServerCommand reply;
				try {
					ClientCommand cmd = factory.parseClientCMD(frame);
					reply = cmd == null ? error(2, "unknown command") : handle(c, cmd);
				} catch (RuntimeException e) {
					reply = error(2, "malformed command");
				}
				reply.setSerNum(factory.getSerNum(frame));
				c.send(reply);
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
			synchronized (conns) {
				conns.remove(c);
			}
		}
	}

	// ------------------------------------------------------------ commands

	private static CMDFF_ServerException error(int code, String info) {
		return new CMDFF_ServerException(code, info);
	}

	/** "13800000000%10004" -> "13800000000" */
	private static String phoneOf(String user) {
		if (user == null) {
			return "";
		}
		int i = user.indexOf('%');
		return i < 0 ? user : user.substring(0, i);
	}

	private synchronized ServerCommand handle(Conn c, ClientCommand command) {
		switch (command.CMDByte) {
		case 0x02: {
			CMD02_Login cmd = (CMD02_Login) command;
			User u = users.get(phoneOf(cmd.user));
			if (u == null) {
				return error(101, "用户不存在");
			}
			if (!u.pass.equals(cmd.pass)) {
				return error(102, "密码错误");
			}
			c.phone = u.phone;
			UserInfo info = new UserInfo();
			info.user = cmd.user;
			info.pass = u.pass;
			info.phone = u.phone;
			info.email = u.email;
			info.offset = u.offset;
			info.env = cmd.env;
			return new CMD03_ServerLoginRespond(true, info);
		}
		case 0x0A: {
			CMD0A_Register cmd = (CMD0A_Register) command;
			String phone = phoneOf(cmd.user);
			if (users.containsKey(phone)) {
				return error(104, "用户已存在");
			}
			if (phone.length() == 0 || cmd.pass == null || cmd.pass.length() == 0) {
				return error(2, "缺少用户名或密码");
			}
			addUser(phone, cmd.pass, cmd.email);
			return new CMD0B_ServerRegisterResult(true);
		}
		case 0x46: {
			CMD46_ForgetPass cmd = (CMD46_ForgetPass) command;
			User u = users.get(phoneOf(cmd.user));
			if (u == null) {
				return error(101, "用户不存在");
			}
			if (u.email == null || cmd.email == null || !u.email.equalsIgnoreCase(cmd.email.trim())) {
				return error(105, "邮箱与用户不符");
			}
			System.out.println("[cloud stand-in] mail to " + u.email + ": password reset for " + u.phone);
			return new CMD47_ServerForgetPassResult(true);
		}
		case 0x48: {
			CMD48_RegisterWithMethod cmd = (CMD48_RegisterWithMethod) command;
			String phone = phoneOf(cmd.user);
			if (users.containsKey(phone)) {
				return error(104, "用户已存在");
			}
			String token = newCode(phone, cmd.method, cmd.phone, cmd.email, true);
			return new CMD49_ServerRegisterWithMethodResult(token);
		}
		case 0x4C: {
			CMD4C_CheckEmailOrPhone cmd = (CMD4C_CheckEmailOrPhone) command;
			User u = users.get(phoneOf(cmd.user));
			if (u == null) {
				return error(101, "用户不存在");
			}
			if ("email".equals(cmd.method)) {
				if (u.email == null || cmd.email == null || !u.email.equalsIgnoreCase(cmd.email.trim())) {
					return error(105, "邮箱与用户不符");
				}
				return new CMD4D_ServerCheckEmaiOrPhone(newCode(u.phone, "email", null, u.email, false));
			}
			return new CMD4D_ServerCheckEmaiOrPhone(newCode(u.phone, "sms", u.phone, null, false));
		}
		case 0x50: {
			CMD50_ModifyPassByCode cmd = (CMD50_ModifyPassByCode) command;
			Pending p = cmd.token == null ? null : pendings.get(cmd.token);
			if (p == null || !p.phone.equals(phoneOf(cmd.user)) || !p.code.equals(cmd.code)) {
				return error(106, "验证码错误");
			}
			if (cmd.pass == null || cmd.pass.length() == 0) {
				return error(2, "缺少密码");
			}
			pendings.remove(cmd.token);
			if (p.register) {
				if (users.containsKey(p.phone)) {
					return error(104, "用户已存在");
				}
				addUser(p.phone, cmd.pass, p.email);
			} else {
				users.get(p.phone).pass = cmd.pass;
			}
			return new CMD51_ServerModifyPassByCodeResult(true);
		}
		}

		// everything below needs a signed-in user
		User u = c.phone == null ? null : users.get(c.phone);
		if (u == null) {
			return error(1, "未登录");
		}
		switch (command.CMDByte) {
		case 0x04:
			return new CMD05_ServerRespondAllDeviceList(getDevices(u.phone));
		case 0x08: {
			CMD08_ControlDevice cmd = (CMD08_ControlDevice) command;
			Dev d = own(u, cmd.device == null ? null : cmd.device.id);
			if (d == null) {
				return error(107, "设备不存在");
			}
			byte[] data = hexToBytes(cmd.device.devdata);
			if (data == null) {
				return error(2, "控制数据错误");
			}
			apply(d.state, data);
			return new CMD09_ServerControlResult(tran(d));
		}
		case 0x0C: {
			CMD0C_AddMasterDevice cmd = (CMD0C_AddMasterDevice) command;
			if (cmd.mac == null || !cmd.mac.matches("[0-9A-Fa-f]{12}")) {
				return error(2, "MAC错误");
			}
			String id = "00" + cmd.mac.toUpperCase();
			Dev d = devices.get(id);
			if (d != null && !d.owner.equals(u.phone)) {
				return error(108, "设备已被绑定");
			}
			if (d == null) {
				addDevice(u.phone, cmd.name, cmd.mac);
			} else if (cmd.name != null && cmd.name.length() > 0) {
				d.name = cmd.name;
			}
			return new CMD0D_ServerAddMasterDeviceResult(true);
		}
		case 0x10: {
			CMD10_DelDevice cmd = (CMD10_DelDevice) command;
			Dev d = own(u, cmd.id);
			if (d == null) {
				return error(107, "设备不存在");
			}
			devices.remove(d.id);
			return new CMD11_ServerDelDeviceResult(true, tran(d));
		}
		case 0x12: {
			CMD12_ModifyDevice cmd = (CMD12_ModifyDevice) command;
			Dev d = own(u, cmd.device == null ? null : cmd.device.id);
			if (d == null) {
				return error(107, "设备不存在");
			}
			if (cmd.device.name != null && cmd.device.name.length() > 0) {
				d.name = cmd.device.name;
			}
			return new CMD13_ServerModifyDeviceResult(true, tran(d));
		}
		case 0x14: {
			CMD14_ModifyUserInfo cmd = (CMD14_ModifyUserInfo) command;
			if (cmd.info == null) {
				return error(2, "缺少用户信息");
			}
			if (cmd.modifypass) {
				if (!u.pass.equals(cmd.oldpass)) {
					return error(102, "密码错误");
				}
				if (cmd.info.pass == null || cmd.info.pass.length() == 0) {
					return error(2, "缺少密码");
				}
				u.pass = cmd.info.pass;
			}
			if (cmd.info.email != null) {
				u.email = cmd.info.email;
			}
			u.offset = cmd.info.offset;
			return new CMD15_ServerModifyUserInfoResult(true);
		}
		case 0x18: {
			CMD18_AddTimerTask cmd = (CMD18_AddTimerTask) command;
			Dev d = own(u, cmd.ctrlinfo == null ? null : cmd.ctrlinfo.id);
			if (d == null) {
				return error(107, "设备不存在");
			}
			if (cmd.schedinfo == null) {
				return error(2, "缺少定时");
			}
			if (cmd.schedinfo.id == null || cmd.schedinfo.id.length() == 0) {
				cmd.schedinfo.id = UUID.randomUUID().toString();
			}
			d.timers.add(new TimerInfo(cmd.schedinfo, control(d, cmd.ctrlinfo)));
			return new CMD19_ServerAddTimerTaskResult(cmd.schedinfo);
		}
		case 0x20: {
			CMD20_ModifyTimer cmd = (CMD20_ModifyTimer) command;
			TimerInfo t = cmd.schedinfo == null ? null : timer(u, cmd.schedinfo.id);
			if (t == null) {
				return error(109, "定时不存在");
			}
			t.schedinfo = cmd.schedinfo;
			if (cmd.ctrlinfo != null && cmd.ctrlinfo.devdata != null) {
				t.ctrlinfo.devdata = cmd.ctrlinfo.devdata;
			}
			return new CMD21_ServerModifyTimerResult(cmd.schedinfo);
		}
		case 0x22: {
			CMD22_DelTimer cmd = (CMD22_DelTimer) command;
			TimerInfo t = timer(u, cmd.id);
			if (t == null) {
				return error(109, "定时不存在");
			}
			devices.get(t.ctrlinfo.id).timers.remove(t);
			return new CMD23_ServerDelTimerResult(t.schedinfo);
		}
		case 0x24: {
			CMD24_QueryTimer cmd = (CMD24_QueryTimer) command;
			Dev d = own(u, cmd.id);
			if (d == null) {
				return error(107, "设备不存在");
			}
			return new CMD25_ServerQueryTimerResult(new ArrayList<TimerInfo>(d.timers));
		}
		default:
			return error(2, "unknown command");
		}
	}

	/** Makes a token and a 6-digit code, prints the code as the text or mail that carries it. */
	private String newCode(String phone, String method, String toPhone, String toEmail,
			boolean register) {
		Pending p = new Pending();
		p.phone = phone;
		p.code = String.format("%06d", random.nextInt(1000000));
		p.email = toEmail;
		p.register = register;
		String token = UUID.randomUUID().toString();
		pendings.put(token, p);
		lastCodes.put(phone, p.code);
		String to = "email".equals(method) ? "mail to " + toEmail : "SMS to " + toPhone;
		System.out.println("[cloud stand-in] " + to + ": verification code " + p.code);
		return token;
	}

	private Dev own(User u, String id) {
		Dev d = id == null ? null : devices.get(id);
		return d != null && d.owner.equals(u.phone) ? d : null;
	}

	private TimerInfo timer(User u, String timerId) {
		if (timerId == null) {
			return null;
		}
		for (Dev d : devices.values()) {
			if (d.owner.equals(u.phone)) {
				for (TimerInfo t : d.timers) {
					if (timerId.equals(t.schedinfo.id)) {
						return t;
					}
				}
			}
		}
		return null;
	}

	/** The device as a timer's ctrlinfo: its id and name, devdata the control the timer sends. */
	private TranDevice control(Dev d, TranDevice sent) {
		TranDevice t = new TranDevice();
		t.id = d.id;
		t.name = d.name;
		t.subtype = SUBTYPE;
		t.online = true;
		t.devdata = sent.devdata;
		return t;
	}

	/** The device as the app sees it: its online flag, devdata the 28-byte state in hex. */
	private TranDevice tran(Dev d) {
		TranDevice t = new TranDevice();
		t.id = d.id;
		t.name = d.name;
		t.subtype = SUBTYPE;
		t.online = d.online;
		t.devdata = bytesToHex(d.state.bytes());
		return t;
	}

	/**
	 * What 08's devdata asks: 17 bytes are a set_air control; 07 a query; 01 clears the energy
	 * counters; 04 xx sets the backlight.
	 */
	private static void apply(AirState state, byte[] data) {
		if (data.length == 17) {
			state.control(data);
		} else if (data.length == 1 && data[0] == 0x01) {
			state.clear();
		} else if (data.length == 2 && data[0] == 0x04) {
			state.setBacklight(data[1]);
		}
	}

	static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	static byte[] hexToBytes(String s) {
		if (s == null || s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
			return null;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
