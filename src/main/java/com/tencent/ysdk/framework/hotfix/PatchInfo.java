/*
 * The fields are public and filled once from the JSON. A missing string key becomes an empty
 * string, and a missing updateType becomes 0, which matches none of the listed types.
 */
package com.tencent.ysdk.framework.hotfix;

import org.json.JSONObject;

/**
 * 下发的单个补丁信息，JSON 的键即字段名。
 */
public class PatchInfo {
	public String fileName;
	public String fileSignature;
	public String versionSignature;
	public String downloadUrl;
	/* 1、3 加载，2 删除 */
	public int updateType;

	public PatchInfo(JSONObject object) {
		fileName = object.optString("fileName");
		fileSignature = object.optString("fileSignature");
		versionSignature = object.optString("versionSignature");
		downloadUrl = object.optString("downloadUrl");
		updateType = object.optInt("updateType");
	}
}
