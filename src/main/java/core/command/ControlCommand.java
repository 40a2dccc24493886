/*
 * Control command, code 1002, with command, controller id and module id in that element order.
 */
package core.command;

// 控制命令, 以节点列表应答
public final class ControlCommand extends BaseCommand {
	public ControlCommand(String modId, String command, String controllerId) {
		super();
		params.put("commandname", "1002");
		params.put("command", command);
		params.put("controllerid", controllerId);
		params.put("modid", modId);
	}
}
