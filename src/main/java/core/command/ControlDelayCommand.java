/*
 * Uses the same 1002 code as the control command, but has no module id and adds a delay field set
 * to 1.
 */
package core.command;

// 延时控制命令, 服务器延时执行
public final class ControlDelayCommand extends BaseCommand {
	public ControlDelayCommand(String command, String controllerId) {
		super();
		params.put("commandname", "1002");
		params.put("command", command);
		params.put("controllerid", controllerId);
		params.put("delay", "1");
	}
}
