/*
 * Extracts the fields the client keeps from the login reply map: result code, user id, club name,
 * module lists, keep-alive time and maximum online count.
 */
package core.command;

import java.util.Map;

public final class LoginResponse {
    private int resultCode = 0;
    private String maxOnlineNum = "0";
    private String userId;
    private String clubName;
    private String moduleIdList;
    private String moduleNameList;
    private String keepLiveTime;

    public static LoginResponse fromMap(Map map) {
		LoginResponse loginResponse = new LoginResponse();
	
		// A missing or non-numeric result makes parseInt throw here, and the exception propagates
		// to the caller instead of falling back to a default.
		loginResponse.resultCode = Integer.parseInt((String) map.get("result"));
		map.get("usertype");
		loginResponse.userId = (String) map.get("userid");
		loginResponse.clubName = (String) map.get("clubname");
		map.get("updateip");
		map.get("versionid");
		map.get("versionname");
		loginResponse.moduleIdList = (String) map.get("moduleidlist");
		loginResponse.moduleNameList = (String) map.get("modulenamelist");
		map.get("rolevalue");
		map.get("imagename");
		map.get("companyname");
		map.get("downloadmsg");
		loginResponse.keepLiveTime = (String) map.get("keeplivetime");
		map.get("nowversion");
		map.get("msg");
		// maxOnlineNum starts as "0" but is overwritten with null when the reply lacks
		// maxonlinenum; the other string fields likewise end up null when their key is absent.
		loginResponse.maxOnlineNum = (String) map.get("maxonlinenum");
		map.get("oemurlname");
		map.get("oemupdateip");
		map.get("smsmsg");
		return loginResponse;
    }

    public final String getMaxOnlineNum() {
	return maxOnlineNum;
    }

    public final int getResultCode() {
	return resultCode;
    }

    public final String getUserId() {
	return userId;
    }

    public final String getClubName() {
	return clubName;
    }

    public final String getModuleIdList() {
	return moduleIdList;
    }

    public final String getModuleNameList() {
	return moduleNameList;
    }

    public final String getKeepLiveTime() {
	return keepLiveTime;
    }
}
