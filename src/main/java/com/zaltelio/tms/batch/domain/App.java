/*
 * Settings for one app group: its Android and iOS app ids and keys, the private flag, the denied
 * versions, the sound, the GCM API key and an optional APNs PKCS12 certificate. getOs turns an
 * entry's appId into "A" or "I". getAppKey turns that code back into the matching key, so the two
 * ids decide which path each entry takes.
 */
package com.zaltelio.tms.batch.domain;

public class App {

	private String appGrpId;
	private String androidAppId;
	private String androidAppKey;
	private String iosAppId;
	private String iosAppKey;
	/**
	 * Compared with "Y" exactly; only "Y", together with an Android key and rainboots switched on,
	 * routes Android entries through rainboots.
	 */
	private String privateFlag;
	/**
	 * Comma-separated with no trimming, so "0.9,1.1" denies "0.9" and "1.1". It must not be null
	 * when init splits it.
	 */
	private String denyAppVersion;
	private String pushSound;
	private String gcmApiKey;
	private String apnsCertPath;
	private String apnsCertPassword;

	public String getAppGrpId() {
		return appGrpId;
	}

	public void setAppGrpId(String appGrpId) {
		this.appGrpId = appGrpId;
	}

	public void setAndroidAppId(String androidAppId) {
		this.androidAppId = androidAppId;
	}

	public void setAndroidAppKey(String androidAppKey) {
		this.androidAppKey = androidAppKey;
	}

	public void setIosAppId(String iosAppId) {
		this.iosAppId = iosAppId;
	}

	public void setIosAppKey(String iosAppKey) {
		this.iosAppKey = iosAppKey;
	}

	public String getPrivateFlag() {
		return privateFlag;
	}

	public void setPrivateFlag(String privateFlag) {
		this.privateFlag = privateFlag;
	}

	public String getDenyAppVersion() {
		return denyAppVersion;
	}

	public void setDenyAppVersion(String denyAppVersion) {
		this.denyAppVersion = denyAppVersion;
	}

	public String getPushSound() {
		return pushSound;
	}

	public void setPushSound(String pushSound) {
		this.pushSound = pushSound;
	}

	public String getGcmApiKey() {
		return gcmApiKey;
	}

	public void setGcmApiKey(String gcmApiKey) {
		this.gcmApiKey = gcmApiKey;
	}

	public String getApnsCertPath() {
		return apnsCertPath;
	}

	public void setApnsCertPath(String apnsCertPath) {
		this.apnsCertPath = apnsCertPath;
	}

	public String getApnsCertPassword() {
		return apnsCertPassword;
	}

	public void setApnsCertPassword(String apnsCertPassword) {
		this.apnsCertPassword = apnsCertPassword;
	}

	/** The app key of the group's Android ("A") or iOS ("I") app. */
	public String getAppKey(String os) {
		return "A".equals(os) ? androidAppKey : "I".equals(os) ? iosAppKey : null;
	}

	/** "A" or "I" for the group's Android or iOS app id, else null. */
	public String getOs(String appId) {
		// The Android id is checked first. Example: with ids "AND" and "IOS", appId "IOS" gives
		// "I" and "WEB" gives null.
		return appId == null ? null : appId.equals(androidAppId) ? "A" : appId.equals(iosAppId) ? "I" : null;
	}
}
