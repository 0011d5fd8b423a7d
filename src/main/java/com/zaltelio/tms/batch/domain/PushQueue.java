/*
 * One queued push to one device, with the message to send. The send service keys Android entries
 * by pushId and deviceId, builds result ids from pushId, deviceId, reqUid and custId, and copies
 * rowId into each PushResult so callers can match results to rows.
 */
package com.zaltelio.tms.batch.domain;

public class PushQueue {

	private String rowId;
	private long pushId;
	private long deviceId;
	private String reqUid;
	private String custId;
	/**
	 * Matched against App's Android and iOS ids to choose the send path.
	 */
	private String appId;
	private String appVer;
	/**
	 * Null or "" gives result 9001 before any send; otherwise it goes into the APNs URL path or
	 * GCM's registration_ids.
	 */
	private String pushToken;
	private PushMessage pushMessage;

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public long getPushId() {
		return pushId;
	}

	public void setPushId(long pushId) {
		this.pushId = pushId;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public String getReqUid() {
		return reqUid;
	}

	public void setReqUid(String reqUid) {
		this.reqUid = reqUid;
	}

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppVer() {
		return appVer;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public String getPushToken() {
		return pushToken;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	public PushMessage getPushMessage() {
		return pushMessage;
	}

	public void setPushMessage(PushMessage pushMessage) {
		this.pushMessage = pushMessage;
	}
}
