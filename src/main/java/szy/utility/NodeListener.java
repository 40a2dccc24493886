/*
 * Receives a parsed node or camera list, together with its command id and a pending flag.
 */
package szy.utility;

import java.util.List;

public interface NodeListener {
	// kind: 0 节点, 1 摄像头
	void onNodeListReceived(int kind, String commandId, List<NodeInfo> list, boolean pending);
}
