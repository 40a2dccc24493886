/*
 * Heartbeat command: only the code 1029, rendered as XML.
 */
package core.command;

// 心跳命令
public final class HeartbeatCommand extends BaseCommand {
	public HeartbeatCommand() {
		super();
		params.put("commandname", "1029");
	}
}
