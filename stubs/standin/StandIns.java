/*
 * Starts the plain stand-ins of the cloud server and of the Wi-Fi module (not the real services).
 */
package standin;

/**
 * Starts the stand-ins: the cloud stand-in (CloudStandIn, 127.0.0.1:220 and :223) and the Wi-Fi
 * module stand-in (ModuleStandIn, 127.0.0.2:220, MAC ModuleStandIn.DEFAULT_MAC). A cloud device
 * with the module's MAC shares its state with the module. Runs until killed.
 *
 * Arguments (any order):
 *   phone:pass[:email[:name@MAC+name@MAC...]]   a starting user, with its e-mail and devices
 *                                               (MAC as 12 hex digits; the device id is "00"+MAC;
 *                                               '+' between devices, since -Dexec.arguments splits at commas),
 *                                               e.g. 13800000000:PASSWORD_PLACEHOLDER:a@example.com:客厅@02A0C0112233+卧室@02A0C0112234
 *   -version=N      the version that /app/air/version.json gives (default 10013)
 *   -minversion=M   its minversion (default 10000)
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		int version = 10013, minversion = 10000;
		for (String a : args) {
			if (a.startsWith("-version=")) {
				version = Integer.parseInt(a.substring("-version=".length()));
			} else if (a.startsWith("-minversion=")) {
				minversion = Integer.parseInt(a.substring("-minversion=".length()));
			}
		}
		CloudStandIn cloud = new CloudStandIn(version, minversion);
		for (String a : args) {
			if (a.startsWith("-")) {
				continue;
			}
			String[] f = a.split(":", 4);
			if (f.length < 2) {
				throw new IllegalArgumentException("user must be phone:pass[:email[:name@MAC+...]]: " + a);
			}
			cloud.addUser(f[0], f[1], f.length > 2 && f[2].length() > 0 ? f[2] : null);
			if (f.length > 3 && f[3].length() > 0) {
				for (String dev : f[3].split("\\+")) {
					int at = dev.lastIndexOf('@');
					if (at < 0) {
						throw new IllegalArgumentException("device must be name@MAC: " + dev);
					}
					cloud.addDevice(f[0], dev.substring(0, at), dev.substring(at + 1));
				}
			}
		}
		ModuleStandIn module = new ModuleStandIn();
		cloud.useState(module.getMac(), module.getState());
		cloud.start();
		module.start();
	}
}
