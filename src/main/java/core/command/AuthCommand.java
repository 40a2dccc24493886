/*
 * Authentication command: code 1001 with the device id and key, rendered as XML by the base class.
 */
package core.command;

// 设备认证命令
public final class AuthCommand extends BaseCommand {
	public AuthCommand(String deviceId, String deviceKey) {
		super();
		params.put("commandname", "1001");
		params.put("deviceid", deviceId);
		params.put("devicekey", deviceKey);
	}
}
