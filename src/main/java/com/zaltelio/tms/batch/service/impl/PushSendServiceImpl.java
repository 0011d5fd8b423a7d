/*
 * Sends one app group's pushes directly and turns each queue entry into a PushResult. init stores
 * the App, fills the deny map and builds the HTTP/2 client that all APNs and GCM calls share, so
 * it must run before request; close drops that client. For each entry, checkValidation rejects
 * missing tokens and denied versions, and iOS entries each get their own APNs call. Android
 * entries go into a map that sendRainboots empties of what rainboots delivered; what is left goes
 * to GCM in one post when resend is on, and is otherwise reported as 8000.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.Payload;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.PushType;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.QosLevel;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.PrivateService;
import com.zaltelio.tms.common.util.StringUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Sends pushes itself: iOS to APNs over HTTP/2, Android to rainboots where it is used and to GCM.
 * Results: "1000" sent, "9000" refused, "8000" Android not sent without GCM resend, "9001" no push
 * token, "9002" denied app version.
 */
public class PushSendServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(PushSendServiceImpl.class);

	/**
	 * Sent as the rainboots alias; null unless the one-argument constructor was used.
	 */
	protected String serverName;

	protected App appInfo;

	/**
	 * Holds the denied versions from init; any other version looks up null, which checkValidation
	 * treats as allowed.
	 */
	protected Map<String, Boolean> denyAppVersionMap = new HashMap<String, Boolean>();

	@Autowired
	protected PrivateService privateService;

	/**
	 * Must name a QosLevel constant exactly, because request passes it to QosLevel.valueOf, which
	 * throws for any other name.
	 */
	@Value("#{config['private.qos.level']}")
	protected String privateQosLevel;

	@Value("#{config['apns.url']}")
	private String apnsUrl;

	@Value("#{config['gcm.url']}")
	private String gcmUrl;

	/**
	 * Shared by sendApns and sendGcm. It is null before init and after close, so sends then fail
	 * inside their try blocks and end as 9000 or null results.
	 */
	private HttpClient httpClient;

	public PushSendServiceImpl() {
	}

	public PushSendServiceImpl(String serverName) {
		this.serverName = serverName;
	}

	public synchronized void init(App appInfo) {
		this.appInfo = appInfo;

		// A null deny list throws NullPointerException here, before the client is built.
		for (String denyAppVer : appInfo.getDenyAppVersion().split(",")) {
			denyAppVersionMap.put(denyAppVer, true);
		}

		HttpClient.Builder httpClientBuilder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2);

		// APNs knows the app by the certificate it presents.
		if (!StringUtils.isNull(appInfo.getApnsCertPath())) {
			// Any failure to open or read the keystore ends init with IllegalStateException. By
			// then appInfo and the deny map are already updated, and httpClient keeps its earlier
			// value.
			try (InputStream in = new FileInputStream(appInfo.getApnsCertPath())) {
				// A null password becomes "" and both opens the store and unlocks its key.
				char[] password = StringUtils.validString(appInfo.getApnsCertPassword()).toCharArray();
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(in, password);
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(keyStore, password);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null trust managers keep the JDK's default trust for the server certificate.
				sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
				httpClientBuilder.sslContext(sslContext);
			} catch (Exception e) {
				throw new IllegalStateException("cannot load the APNs certificate " + appInfo.getApnsCertPath(), e);
			}
		}

		httpClient = httpClientBuilder.build();
	}

	public void close() {
		httpClient = null;
	}

	/**
	 * Handles entries one at a time, each with its own PushMessage, so every Android entry gets a
	 * separate rainboots request and GCM post. Results are appended in entry order.
	 */
	public List<PushResult> request(List<? extends PushQueue> list, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {
		List<PushResult> pushResultList = new ArrayList<PushResult>();

		for (PushQueue pushQueue : list) {
			pushResultList.addAll(request(Collections.singletonList(pushQueue), pushQueue.getPushMessage(), isGcmReSend, unActivePublish, useWakeupGcm));
		}

		return pushResultList;
	}

	/**
	 * Result order is not entry order. Invalid and iOS entries come first in list order, then
	 * rainboots deliveries in the order rainboots lists them, then the remaining Android entries
	 * in HashMap order.
	 */
	public List<PushResult> request(List<? extends PushQueue> list, PushMessage pushMessage, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {
		List<PushResult> pushResultList = new ArrayList<PushResult>();
		Map<String, PushQueue> reqAndroidUserMap = new HashMap<String, PushQueue>();
		// Rainboots is used only when PrivateService enables it, the group has an Android key and
		// its private flag is "Y".
		boolean useRainboots = privateService.useRainboots() && appInfo.getAppKey("A") != null && "Y".equals(appInfo.getPrivateFlag());
		PushRequest.Builder privateReqBuilder = PushRequest.newBuilder();

		if (useRainboots) {
			// One broadcast to the Android app key, carrying the shared message JSON; device
			// payloads are added per entry below.
			privateReqBuilder.setAppkey(appInfo.getAppKey("A")).setAlias(serverName).setType(PushType.BROADCAST).setQosLevel(QosLevel.valueOf(privateQosLevel))
					.setUnActivePublish(unActivePublish).setTimeToLive(pushMessage.getPushTtl()).setMessage(makeRainbootsMessage(pushMessage));
		}

		for (PushQueue pushQueue : list) {
			String os = appInfo.getOs(pushQueue.getAppId());
			// An appId matching neither app gives os null, and such an entry still takes the
			// Android branch below unless validation stops it.
			PushResult pushResult = checkValidation(pushQueue, os);

			if (pushResult != null) {
				pushResultList.add(pushResult);
			} else if ("I".equals(os)) {
				pushResultList.add(sendApns(pushQueue, pushMessage));
			} else {
				// The key is pushId_deviceId, e.g. "4_3004". A second entry with the same pair
				// replaces the first, which then gets no result.
				reqAndroidUserMap.put(pushQueue.getPushId() + "_" + pushQueue.getDeviceId(), pushQueue);
				// rainboots addresses devices by deviceId
				if (useRainboots) {
					privateReqBuilder.addPayload(Payload.newBuilder().setId(makeId(pushQueue)).setToken(String.valueOf(pushQueue.getDeviceId())));
				}
			}
		}

		// Non-zero only when rainboots is in use and at least one Android entry passed validation.
		if (privateReqBuilder.getPayloadCount() > 0) {
			pushResultList.addAll(sendRainboots(reqAndroidUserMap, privateReqBuilder.build(), isGcmReSend, useWakeupGcm));
		}

		// what rainboots did not deliver goes to GCM with resend, else gets "8000"
		List<PushQueue> androidList = new ArrayList<PushQueue>(reqAndroidUserMap.values());
		JSONArray gcmResults = null;

		// Skipped when rainboots delivered everything, so a fully delivered batch makes no GCM
		// call.
		if (isGcmReSend && !androidList.isEmpty()) {
			gcmResults = sendGcm(androidList, makePushData(pushMessage), pushMessage.getPushTtl());
		}

		for (int i = 0; i < androidList.size(); i++) {
			String code = "8000";
			if (isGcmReSend) {
				// sendGcm builds registration_ids from this same list, so GCM result i belongs to
				// entry i. Example: results [{message_id}, {error}, {message_id}] give 1000, 9000,
				// 1000. A null gcmResults, from a refused or failed post, gives 9000 to all.
				code = gcmResults != null && ((JSONObject) gcmResults.get(i)).containsKey("message_id") ? "1000" : "9000";
			}
			pushResultList.add(new PushResult(appInfo.getAppGrpId(), code, makeId(androidList.get(i)), "A", androidList.get(i).getRowId()));
		}

		return pushResultList;
	}

	/** The result of an entry that can't be sent, else null. */
	protected PushResult checkValidation(PushQueue pushQueue, String os) {
		String code = null;

		// A missing token is checked first: an entry with a null token and version 0.9 gets 9001.
		// The version check is an exact string match.
		if (StringUtils.isNull(pushQueue.getPushToken())) {
			code = "9001";
		} else if (Boolean.TRUE.equals(denyAppVersionMap.get(pushQueue.getAppVer()))) {
			code = "9002";
		}

		return code == null ? null : new PushResult(appInfo.getAppGrpId(), code, makeId(pushQueue), os, pushQueue.getRowId());
	}

	protected String makeRainbootsMessage(PushMessage pushMessage) {
		return makePushData(pushMessage).toJSONString();
	}

	/**
	 * Sends through rainboots. Each delivered entry gets "1000" and leaves androidMap; with useWakeupGcm and
	 * no GCM resend, the rest are woken up.
	 */
	protected List<PushResult> sendRainboots(Map<String, PushQueue> androidMap, PushRequest pushRequest, boolean isGcmReSend, boolean useWakeupGcm) {
		List<PushResult> pushResultList = new ArrayList<PushResult>();

		try {
			// A connection or parse failure goes to the catch below and leaves every entry in
			// androidMap, so the caller sends them to GCM or marks them 8000.
			for (String id : privateService.send(pushRequest).getIdList()) {
				// ids are pushId&&deviceId&&reqUid&&custId, the map's keys pushId_deviceId
				String[] ids = id.split("&&");
				// Example: "2&&1001&&A2&&cust2" gives key "2_1001". An id whose key is absent or
				// already removed adds no result.
				PushQueue pushQueue = androidMap.remove(ids[0] + "_" + ids[1]);
				if (pushQueue != null) {
					pushResultList.add(new PushResult(appInfo.getAppGrpId(), "1000", id, "A", pushQueue.getRowId()));
				}
			}
		} catch (Exception e) {
			log.error("rainboots send failed [appkey:{}, payloadSize:{}]", pushRequest.getAppkey(), pushRequest.getPayloadCount(), e);
		}

		// Woken entries stay in androidMap, so the caller still reports them as 8000.
		if (useWakeupGcm && !isGcmReSend && !androidMap.isEmpty()) {
			sendWakeupGcm(pushRequest, androidMap);
		}

		return pushResultList;
	}

	protected void sendWakeupGcm(PushRequest pushRequest, Map<String, PushQueue> androidMap) {
		JSONObject data = new JSONObject();
		// Carries only the wakeup flag, none of the message content.
		data.put("wakeup", "Y");

		// Uses the rainboots request's TTL, which request took from pushMessage's pushTtl.
		JSONArray gcmResults = sendGcm(androidMap.values(), data, pushRequest.getTimeToLive());
		log.info("gcm wakeup push [size:{}, sent:{}]", androidMap.size(), gcmResults != null);
	}

	private PushResult sendApns(PushQueue pushQueue, PushMessage pushMessage) {
		JSONObject aps = new JSONObject();
		// Title and body joined by a newline, e.g. "Sale\nEverything half price today".
		aps.put("alert", pushMessage.getPushTitle() + "\n" + pushMessage.getPushMsg());
		aps.put("sound", StringUtils.validString(appInfo.getPushSound()));

		JSONObject json = new JSONObject();
		json.put("aps", aps);
		if (!StringUtils.isNull(pushMessage.getPushKey())) {
			json.put(pushMessage.getPushKey(), StringUtils.validString(pushMessage.getPushValue()));
		}

		String code = "9000";
		try {
			// The token is appended unencoded after apnsUrl + "/3/device/".
			HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(apnsUrl + "/3/device/" + pushQueue.getPushToken()))
					.POST(BodyPublishers.ofString(json.toJSONString())).build(), BodyHandlers.ofString());
			// Only status 200 counts as sent; any other status or an exception leaves 9000.
			if (response.statusCode() == 200) {
				code = "1000";
			} else {
				log.warn("apns refused [token:{}, status:{}, body:{}]", pushQueue.getPushToken(), response.statusCode(), response.body());
			}
		} catch (Exception e) {
			log.error("apns send failed [token:{}]", pushQueue.getPushToken(), e);
		}

		return new PushResult(appInfo.getAppGrpId(), code, makeId(pushQueue), "I", pushQueue.getRowId());
	}

	/** One GCM POST to the entries' tokens: the results in their order, or null when the send failed. */
	private JSONArray sendGcm(Collection<PushQueue> pushQueues, JSONObject data, int timeToLive) {
		// Tokens follow the collection's iteration order, and that order fixes the order of GCM's
		// results.
		List<String> tokens = new ArrayList<String>();
		for (PushQueue pushQueue : pushQueues) {
			tokens.add(pushQueue.getPushToken());
		}

		JSONObject json = new JSONObject();
		json.put("registration_ids", tokens);
		json.put("data", data);
		json.put("time_to_live", timeToLive);

		try {
			HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(gcmUrl)).header("Authorization", "key=" + appInfo.getGcmApiKey())
					.header("Content-Type", "application/json").POST(BodyPublishers.ofString(json.toJSONString())).build(), BodyHandlers.ofString());
			if (response.statusCode() == 200) {
				// A 200 body without a results array yields null, the same as a failure.
				return (JSONArray) ((JSONObject) JSONValue.parse(response.body())).get("results");
			}
			log.error("gcm refused [status:{}, body:{}]", response.statusCode(), response.body());
		} catch (Exception e) {
			log.error("gcm send failed [size:{}]", tokens.size(), e);
		}

		return null;
	}

	private JSONObject makePushData(PushMessage pushMessage) {
		JSONObject json = new JSONObject();
		json.put("title", pushMessage.getPushTitle());
		json.put("message", pushMessage.getPushMsg());
		json.put("msgType", pushMessage.getMsgType());
		json.put("msgId", pushMessage.getMsgUid());
		// The extra key goes in last, so a pushKey such as "title" would overwrite the field set
		// above.
		if (!StringUtils.isNull(pushMessage.getPushKey())) {
			json.put(pushMessage.getPushKey(), StringUtils.validString(pushMessage.getPushValue()));
		}
		return json;
	}

	private static String makeId(PushQueue pushQueue) {
		// Example: pushId 4, deviceId 3004, reqUid C4 and custId cust4 give "4&&3004&&C4&&cust4".
		// sendRainboots relies on pushId and deviceId being the first two parts.
		return pushQueue.getPushId() + "&&" + pushQueue.getDeviceId() + "&&" + pushQueue.getReqUid() + "&&" + pushQueue.getCustId();
	}
}
