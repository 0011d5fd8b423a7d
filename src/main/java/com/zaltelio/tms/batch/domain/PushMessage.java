/*
 * Content of one push that every entry of a request shares: title, body, type, id, an optional
 * extra key/value pair, popup content, image and time to live. The send service copies title,
 * body, type, id and the extra pair into the JSON for rainboots and GCM, joins title and body into
 * the APNs alert, and uses pushTtl as the rainboots and GCM time to live.
 */
package com.zaltelio.tms.batch.domain;

public class PushMessage {

	private String msgUid;
	private String msgType;
	private String pushTitle;
	private String pushMsg;
	/**
	 * When non-empty, becomes an extra top-level JSON key in both APNs and GCM payloads, valued
	 * pushValue or "" when that is null.
	 */
	private String pushKey;
	private String pushValue;
	private String popupContent;
	private String pushImg;
	/**
	 * Seconds, as in the example's 3600; 0 when never set.
	 */
	private int pushTtl;

	public String getMsgUid() {
		return msgUid;
	}

	public void setMsgUid(String msgUid) {
		this.msgUid = msgUid;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getPushTitle() {
		return pushTitle;
	}

	public void setPushTitle(String pushTitle) {
		this.pushTitle = pushTitle;
	}

	public String getPushMsg() {
		return pushMsg;
	}

	public void setPushMsg(String pushMsg) {
		this.pushMsg = pushMsg;
	}

	public String getPushKey() {
		return pushKey;
	}

	public void setPushKey(String pushKey) {
		this.pushKey = pushKey;
	}

	public String getPushValue() {
		return pushValue;
	}

	public void setPushValue(String pushValue) {
		this.pushValue = pushValue;
	}

	public String getPopupContent() {
		return popupContent;
	}

	public void setPopupContent(String popupContent) {
		this.popupContent = popupContent;
	}

	public String getPushImg() {
		return pushImg;
	}

	public void setPushImg(String pushImg) {
		this.pushImg = pushImg;
	}

	public int getPushTtl() {
		return pushTtl;
	}

	public void setPushTtl(int pushTtl) {
		this.pushTtl = pushTtl;
	}
}
