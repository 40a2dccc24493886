/*
 * Builds node records from a decoded reply map. Three comma-separated lists share a prefix, and
 * the i-th item of each list forms one record.
 */
package szy.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NodeInfo {
	private String id;
	private String name;
	private String state;

	// 节点 (1002)
	public static List<NodeInfo> getJieDianList(Map<String, String> map) {
		return getList(map, "node");
	}

	// 摄像头 (1003)
	public static List<NodeInfo> getSxtList(Map<String, String> map) {
		return getList(map, "camera");
	}

	// comma-separated fields <prefix>idlist, <prefix>namelist, <prefix>statelist
	private static List<NodeInfo> getList(Map<String, String> map, String prefix) {
		List<NodeInfo> list = new ArrayList<NodeInfo>();
		String ids = map.get(prefix + "idlist");
		// A missing or empty id list gives an empty result.
		if (ids == null || ids.isEmpty())
			return list;
		String[] id = ids.split(",");
		// A limit of -1 keeps trailing empty fields, so blank names stay aligned with their ids:
		// "a,,".split(",", -1) gives three items.
		String[] name = map.get(prefix + "namelist").split(",", -1);
		String[] state = map.get(prefix + "statelist").split(",", -1);
		// The number of ids decides the number of records.
		for (int i = 0; i < id.length; i++) {
			NodeInfo n = new NodeInfo();
			n.id = id[i];
			n.name = name[i];
			n.state = state[i];
			list.add(n);
		}
		return list;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}
}
