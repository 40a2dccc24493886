/*
 * Builds the login request (command 1001) from the user, the encoded password, the device key and
 * the version, tags it as an Android phone, and serialises the params map to XML.
 */
package core.command;

import com.shenzhouying.dom4jXml.XmlTool;

import szy.dataserver.PasswordEncoder;
import szy.dataserver.StreamConfig;

// 登录命令
public final class LoginCommand extends BaseCommand {
    public LoginCommand(String user, String password, String devKey,
        String version) {
	super();
	params.put("commandname", "1001");
	params.put("devkey", devKey);
	params.put("devtype", "4"); // 安卓手机类型
	params.put("oem", StreamConfig.version);
	params.put("password", PasswordEncoder.encode(password));
	params.put("user", user);
	params.put("version", version); // 内部版本号
    }

    @Override
    public final String toXml() {
	return XmlTool.xmlEncoder(params);
    }
}
