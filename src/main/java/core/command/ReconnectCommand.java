/*
 * Builds the reconnect request (command 1030) as XML. Unlike login, it takes the oem value from
 * the caller and puts the encoded password under "key".
 */
package core.command;

import com.shenzhouying.dom4jXml.XmlTool;

import szy.dataserver.PasswordEncoder;

public final class ReconnectCommand extends BaseCommand {
    public ReconnectCommand(String user, String password, String devKey, String oem, String version) {
	super();
	params.put("commandname", "1030");
	params.put("devkey", devKey);
	params.put("devtype", "4"); // 安卓手机类型
	params.put("oem", oem);
	params.put("key", PasswordEncoder.encode(password));
	params.put("user", user);
	params.put("version", version); // 内部版本号
    }

    @Override
    public final String toXml() {
	return XmlTool.xmlEncoder(params);
    }
}
