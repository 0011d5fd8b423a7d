/*
 * Immutable outcome of one entry: group, code such as "1000" or "9001", an id of the form
 * pushId&&deviceId&&reqUid&&custId, os "A", "I" or null, and the source row id.
 */
package com.zaltelio.tms.batch.domain;

public class PushResult {

	private String appGrpId;
	private String code;
	private String id;
	private String os;
	private String rowId;

	public PushResult(String appGrpId, String code, String id, String os, String rowId) {
		this.appGrpId = appGrpId;
		this.code = code;
		this.id = id;
		this.os = os;
		this.rowId = rowId;
	}

	public String getAppGrpId() {
		return appGrpId;
	}

	public String getCode() {
		return code;
	}

	public String getId() {
		return id;
	}

	public String getOs() {
		return os;
	}

	public String getRowId() {
		return rowId;
	}
}
