/*
 * Sends push notifications through message-queue producers when the use.mgs.public.push setting is
 * on, and otherwise hands every call to the inherited PushSendServiceImpl behaviour. In that mode
 * init stores the app info and the deny-version map, and it must run before either request
 * overload, since both read appInfo. Each request splits queued entries by OS: iOS entries become
 * APNS payloads, while Android entries are collected in a map, optionally sent through the
 * rainboots private server via sendRainboots, and then either queued as GCM payloads or reported
 * as unsent. Payloads go to an auto or camp request depending on whether reqUid starts with "A",
 * and each non-empty request goes out through the matching producer. The returned list gathers
 * validation results, per-entry status codes and whatever sendRainboots reports.
 */
package com.zaltelio.tms.batch.service.impl;

import com.zaltelio.rainboots.proto.messages.PushProtos;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.Payload;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.PushType;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.QosLevel;
import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.MqProducer;
import com.zaltelio.tms.common.util.StringUtils;
import com.zaltelio.tms.mq.model.MgsPush;
import com.zaltelio.tms.mq.model.MgsPush.PushChnType;
import com.zaltelio.tms.mq.model.MgsPush.PushPayload;
import com.zaltelio.tms.mq.model.MgsPush.Request;
import com.zaltelio.tms.mq.model.MgsPush.Request.AckMode;
import com.zaltelio.tms.mq.model.MgsPush.Request.SendType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Every override here first checks useMgsPublicPush; when it is false, the superclass method runs
 * and none of the queue-based sending below happens.
 */
public class MgsPushSendServiceImpl extends PushSendServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(MgsPushSendServiceImpl.class);

	/**
	 * Receives every auto request, meaning those built for entries whose reqUid starts with "A".
	 */
	@Autowired
	private MqProducer mgsAutoProducer;

	/**
	 * Receives every camp request, meaning those built for entries whose reqUid does not start
	 * with "A".
	 */
	@Autowired
	private MqProducer mgsCampProducer;

	/**
	 * Read from the config properties bean; false selects the inherited sending path in every
	 * override, and true selects the queue path in this class.
	 */
	@Value("#{config['use.mgs.public.push']}")
	protected boolean useMgsPublicPush;

	public MgsPushSendServiceImpl() {
		super();
		log.debug("MQPushSendServiceImpl :{} instance generate hashCode:{}", this.serverName, this.hashCode());
	}

	public MgsPushSendServiceImpl(String serverName) {
		super(serverName);
	}

	/**
	 * Synchronized so that concurrent init calls do not interleave writes to appInfo and
	 * denyAppVersionMap. In queue mode the superclass init is skipped entirely, so only these two
	 * fields are set up.
	 */
	@Override
	public synchronized void init(App appInfo) {
		if (!useMgsPublicPush) {
			super.init(appInfo);
		} else {

			this.appInfo = appInfo;

			// The deny list is comma-separated, so "1.0,1.2" gives keys "1.0" and "1.2", each
			// mapped to true. split throws if getDenyAppVersion returns null.
			String[] denyAppVersions = appInfo.getDenyAppVersion().split(",");

			for (String denyAppVer : denyAppVersions) {
				denyAppVersionMap.put(denyAppVer, true);
			}
		}

	}

	/**
	 * In queue mode close does nothing, which matches init skipping the superclass setup in that
	 * mode.
	 */
	@Override
	public void close() {
		if (!this.useMgsPublicPush)
			super.close();
	}

	/**
	 * Per-device variant: each payload carries its own message built from that entry's
	 * PushMessage. In queue mode useWakeupGcm is not forwarded, because sendRainboots is called
	 * with false.
	 */
	@Override
	public List<PushResult> request(List<? extends PushQueue> list, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {

		if (!this.useMgsPublicPush) {
			return super.request(list, isGcmReSend, unActivePublish, useWakeupGcm);
		} else {

			// The key is pushId_deviceId, so pushId 10 and deviceId 20 give "10_20". A later entry
			// with the same pair replaces the earlier one, so only the last is sent and reported.
			Map<String, PushQueue> reqAndroidUserMap = new HashMap<String, PushQueue>();
			List<PushResult> pushResultList = new ArrayList<PushResult>();
			// The rainboots request gets its app key and routing fields only when rainboots is
			// enabled, an Android key exists and the private flag is "Y". Payloads are added later
			// under only the rainboots and private-flag checks.
			PushRequest.Builder builder = PushRequest.newBuilder();

			String androidAppKey = appInfo.getAppKey("A");
			// 프라이빗 서버를 호출하기 위한 설정셋 세팅
			if (privateService.useRainboots() && !StringUtils.isNull(androidAppKey) && "Y".equals(appInfo.getPrivateFlag())) {
				builder.setAppkey(androidAppKey); // 안드로이드에만 보낸다.
				builder.setAlias(this.serverName);
				builder.setType(PushType.ONE2ONE);
				builder.setQosLevel(QosLevel.valueOf(privateQosLevel));
				builder.setUnActivePublish(unActivePublish);
			}

			int denyAppVerCount = 0;

			// There are four request builders, auto and camp for each platform. A builder stays
			// null when the app has no key for that OS; payloads routed to a null builder are not
			// added, but the entry still gets a "3001" result.
			MgsPush.Request.Builder autoGcmRequestBuilder = null;
			MgsPush.Request.Builder autoApnsRequestBuilder = null;
			MgsPush.Request.Builder campGcmRequestBuilder = null;
			MgsPush.Request.Builder campApnsRequestBuilder = null;

			if (appInfo.getAppKey("A") != null) {
				autoGcmRequestBuilder = Request.newBuilder()
						.setAppKey(appInfo.getAppKey("A"))
						.setAckMode(AckMode.ACK)
						.setPushChnType(PushChnType.GCM)
						.setSendType(SendType.ONE2ONE);

				campGcmRequestBuilder = Request.newBuilder()
						.setAppKey(appInfo.getAppKey("A"))
						.setAckMode(AckMode.ACK)
						.setPushChnType(PushChnType.GCM)
						.setSendType(SendType.ONE2ONE);

			}

			if (appInfo.getAppKey("I") != null) {

				autoApnsRequestBuilder = Request.newBuilder()
						.setAppKey(appInfo.getAppKey("I"))
						.setAckMode(AckMode.ACK)
						.setPushChnType(PushChnType.APNS)
						.setSendType(SendType.ONE2ONE);

				campApnsRequestBuilder = Request.newBuilder()
						.setAppKey(appInfo.getAppKey("I"))
						.setAckMode(AckMode.ACK)
						.setPushChnType(PushChnType.APNS)
						.setSendType(SendType.ONE2ONE);
			}

			// One payload builder is reused for every entry and cleared before each use, so fields
			// from the previous entry do not carry into the next payload.
			PushPayload.Builder pushPayloadBuilder = PushPayload.newBuilder();

			StringBuilder sb = new StringBuilder();
			String id = null;

			for (PushQueue pushQueue : list) {
				sb.setLength(0);
				// The correlation id joins four fields with "&&", e.g. pushId 10, deviceId 20,
				// reqUid A7 and custId c1 give "10&&20&&A7&&c1". The same id tags the payload and
				// its PushResult.
				id = sb.append(pushQueue.getPushId()).append("&&").append(pushQueue.getDeviceId()).append("&&").append(pushQueue.getReqUid()).append("&&").append(pushQueue.getCustId()).toString();

				pushPayloadBuilder.clear();
				// checkValidation returns a ready PushResult when the entry must not be sent; that
				// result is recorded and the entry is skipped.
				PushResult pushResult = checkValidation(pushQueue, appInfo.getOs(pushQueue.getAppId()));

				if (pushResult != null) {
					pushResultList.add(pushResult);
					continue;
				}

				// Entries whose app OS is "I" go to APNS; every other OS value takes the Android
				// path.
				if ("I".equals(appInfo.getOs(pushQueue.getAppId()))) {
					pushPayloadBuilder.setToken(pushQueue.getPushToken()).setId(id).setApnsMessage(makeApnsMqMessage(pushQueue.getPushMessage()));

					// A reqUid prefix of "A" routes to the auto request and anything else to camp;
					// a null reqUid throws here.
					if (pushQueue.getReqUid().startsWith("A")) {
						if (autoApnsRequestBuilder != null) {
							autoApnsRequestBuilder.addPayload(pushPayloadBuilder.build());
						}
					} else {
						if (campApnsRequestBuilder != null) {
							campApnsRequestBuilder.addPayload(pushPayloadBuilder.build());
						}
					}
					// iOS entries are reported with code "3001" as soon as they are added to a
					// builder, before any producer send.
					pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3001", id, "I", pushQueue.getRowId()));

				} else {
					Payload.Builder payloadBuilder = Payload.newBuilder();

					// 안드로이드는 rainboots 사용 시 디바이스 ID로 개별 전송한다.
					if (privateService.useRainboots() && "Y".equals(appInfo.getPrivateFlag())) {
						payloadBuilder.setId(id);
						// The rainboots token is the device id as text, not the push token used in
						// APNS and GCM payloads.
						payloadBuilder.setToken(String.valueOf(pushQueue.getDeviceId()));
						payloadBuilder.setTimeToLive(pushQueue.getPushMessage().getPushTtl());

						payloadBuilder.setMsgId(0); // one to one일 경우 msgId는 필요 없으니 임의의 값을 넣는다.

						String realTimeRainbootsMsg = makeRainbootsMessage(pushQueue.getPushMessage());
						log.debug("realtime rainboots send message : {}", realTimeRainbootsMsg);
						payloadBuilder.setMessage(realTimeRainbootsMsg);
						builder.addPayload(payloadBuilder.build());
					}

					// Every Android entry enters the map whether or not a rainboots payload was
					// added, so the GCM or "8000" step below covers it.
					reqAndroidUserMap.put(pushQueue.getPushId() + "_" + pushQueue.getDeviceId(), pushQueue);
				}
			}

			if (denyAppVerCount > 0) {
				log.info("deny app version filter count : {}", denyAppVerCount);
			}

			if (reqAndroidUserMap.size() > 0) {
				// Sends to rainboots only when at least one rainboots payload was added; its
				// results are appended before any GCM results.
				if (privateService.useRainboots() && "Y".equals(appInfo.getPrivateFlag()) && builder.getPayloadCount() > 0) {
					long startTime = System.currentTimeMillis();

					if (log.isDebugEnabled()) {
						log.debug("rainboots reqeust : {}", builder.build());
					}

					// sendRainboots receives the map itself, so the loops below walk whatever
					// entries the map holds after this call returns.
					pushResultList.addAll(sendRainboots(reqAndroidUserMap, builder.build(), isGcmReSend, false));
					if (log.isDebugEnabled()) {
						log.debug("SEND PUSH RAINBOOTS REQUEST DURATION TIME :{}", System.currentTimeMillis() - startTime);
					}
				}

				// With isGcmReSend, every mapped Android entry is queued for GCM and reported
				// "3001"; without it, every one is reported "8000" and nothing goes to GCM.
				if (!reqAndroidUserMap.isEmpty() && isGcmReSend) {

					for (PushQueue gcmPushQueue : reqAndroidUserMap.values()) {

						sb.setLength(0); // reset
						id = sb.append(gcmPushQueue.getPushId()).append("&&").append(gcmPushQueue.getDeviceId()).append("&&").append(gcmPushQueue.getReqUid()).append("&&")
								.append(gcmPushQueue.getCustId()).toString();

						// clear() returns the builder, so id, token and the per-entry GCM message
						// are set on an empty payload.
						pushPayloadBuilder.clear().setId(id).setToken(gcmPushQueue.getPushToken()).setGcmMessage(makeGcmMqMessage(gcmPushQueue.getPushMessage()));

						if (gcmPushQueue.getReqUid().startsWith("A")) {
							if (autoGcmRequestBuilder != null) {
								autoGcmRequestBuilder.addPayload(pushPayloadBuilder.build());
							}
						} else {
							if (campGcmRequestBuilder != null) {
								campGcmRequestBuilder.addPayload(pushPayloadBuilder.build());
							}
						}
						pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3001", id, "A", gcmPushQueue.getRowId()));
					}

				} else if (reqAndroidUserMap.size() > 0) { // gcm 재전송 안하는 경우

					log.error("reqAndroidUserMap size :{} gcmReSendFlag:{}", reqAndroidUserMap.size(), isGcmReSend);
					for (PushQueue pushQueue : reqAndroidUserMap.values()) {
						sb.setLength(0); // reset
						id = sb.append(pushQueue.getPushId()).append("&&").append(pushQueue.getDeviceId()).append("&&").append(pushQueue.getReqUid()).append("&&").append(pushQueue.getCustId())
								.toString();
						pushResultList.add(new PushResult(appInfo.getAppGrpId(), "8000", id, "A", pushQueue.getRowId()));
					}
				}
			}

			// Each non-empty request gets server id "01" just before it is sent; build() is called
			// separately for the log line and for the send.
			if (autoApnsRequestBuilder != null && !autoApnsRequestBuilder.getPayloadList().isEmpty()) {
				autoApnsRequestBuilder.setSeverId("01");
				log.info("mgs apns auto push send [payloadSize:{}, payload:{}]", autoApnsRequestBuilder.getPayloadList().size(), autoApnsRequestBuilder.build().toString());
				mgsAutoProducer.send(autoApnsRequestBuilder.build());
			}

			if (autoGcmRequestBuilder != null && !autoGcmRequestBuilder.getPayloadList().isEmpty()) {
				autoGcmRequestBuilder.setSeverId("01");
				log.info("mgs gcm auto push send [payloadSize:{}, payload:{}]", autoGcmRequestBuilder.getPayloadList().size(), autoGcmRequestBuilder.build().toString());
				mgsAutoProducer.send(autoGcmRequestBuilder.build());
			}

			if (campApnsRequestBuilder != null && !campApnsRequestBuilder.getPayloadList().isEmpty()) {
				campApnsRequestBuilder.setSeverId("01");
				log.info("mgs apns camp push send [payloadSize:{}, payload:{}]", campApnsRequestBuilder.getPayloadList().size(), campApnsRequestBuilder.build().toString());
				mgsCampProducer.send(campApnsRequestBuilder.build());
			}

			if (campGcmRequestBuilder != null && !campGcmRequestBuilder.getPayloadList().isEmpty()) {
				campGcmRequestBuilder.setSeverId("01");
				log.info("mgs gcm camp push send [payloadSize:{}]", campGcmRequestBuilder.getPayloadList().size());
				mgsCampProducer.send(campGcmRequestBuilder.build());
			}

			return pushResultList;

		}
	}

	/**
	 * The APNS body is the title, a newline, then the message text with each two-backslash-plus-n
	 * sequence replaced by a real newline. getPushMsg must be non-null, because replace runs on it
	 * directly.
	 */
	private MgsPush.ApnsMessage makeApnsMqMessage(PushMessage pushMessage) {

		MgsPush.ApnsMessage.Builder apnsMsgBuilder = MgsPush.ApnsMessage.newBuilder();

		apnsMsgBuilder.setMessage(pushMessage.getPushTitle() + "\n" + pushMessage.getPushMsg().replace("\\\\n", "\n")).setSound(StringUtils.validString(appInfo.getPushSound()))
				.setMsgType(pushMessage.getMsgType()).setMsgId(String.valueOf(pushMessage.getMsgUid()));

		// The key/value pair is attached only when pushKey is present; the value goes through
		// validString.
		if (!StringUtils.isNull(pushMessage.getPushKey())) {
			apnsMsgBuilder.setPushKey(pushMessage.getPushKey()).setPushValue(StringUtils.validString(pushMessage.getPushValue()));
		}

		return apnsMsgBuilder.build();

	}

	/**
	 * The GCM message carries title, text, rich content and image through validString, and
	 * delayWhileIdle is always false.
	 */
	private MgsPush.GcmMessage makeGcmMqMessage(PushMessage pushMessage) {

		MgsPush.GcmMessage.Builder gcmMsgBuilder = MgsPush.GcmMessage.newBuilder();

		gcmMsgBuilder.setTimeToLive(pushMessage.getPushTtl()).setDelayWhileIdle(false).setPushNotiMsg(StringUtils.validString(pushMessage.getPushMsg().replace("\\\\n", "\n")))
				.setPushRichContent(StringUtils.validString(pushMessage.getPopupContent())).setPushNotiTitle(StringUtils.validString(pushMessage.getPushTitle()))
				.setPushNotiImg(StringUtils.validString(pushMessage.getPushImg())).setMsgType(pushMessage.getMsgType()).setMsgId(pushMessage.getMsgUid());

		// pushData is a JSON object holding at most the single pushKey entry, e.g. key "url" with
		// value "x" gives {"url":"x"}; with no key it is {}.
		JSONObject json = new JSONObject();

		if (!StringUtils.isNull(pushMessage.getPushKey())) {
			json.put(pushMessage.getPushKey(), StringUtils.validString(pushMessage.getPushValue()));
		}

		gcmMsgBuilder.setPushData(json.toString());

		return gcmMsgBuilder.build();

	}

	/**
	 * Broadcast variant: one shared PushMessage serves the whole list. The message is set once on
	 * each request, and each payload carries only an id and a token.
	 */
	@Override
	public List<PushResult> request(List<? extends PushQueue> list, PushMessage pushMessage, boolean isGcmReSend, boolean unActivePublish, boolean useWakeupGcm) {

		if (!this.useMgsPublicPush) {
			return super.request(list, pushMessage, isGcmReSend, unActivePublish, useWakeupGcm);
		} else {
			Map<String, PushQueue> reqAndroidUserMap = new HashMap<String, PushQueue>();
			List<PushResult> pushResultList = new ArrayList<PushResult>();
			PushRequest.Builder privateReqBuilder = PushRequest.newBuilder();

			// The rainboots request becomes a BROADCAST only when rainboots is enabled, an Android
			// key exists and the private flag is "Y"; otherwise it stays empty.
			if (privateService.useRainboots() && appInfo.getAppKey("A") != null && "Y".equals(appInfo.getPrivateFlag())) {

				privateReqBuilder.setAppkey(appInfo.getAppKey("A"));
				privateReqBuilder.setAlias(this.serverName);
				privateReqBuilder.setType(PushType.BROADCAST);
				// The rainboots message id is the numeric msgUid folded into 0..32766 by modulo
				// Short.MAX_VALUE (32767) before the int cast, e.g. 100000 % 32767 = 1699.
				// Long.parseLong throws NumberFormatException if msgUid is not a decimal number,
				// and a negative msgUid gives a negative id.
				privateReqBuilder.setMsgId((int) (Long.parseLong(pushMessage.getMsgUid()) % Short.MAX_VALUE));
				privateReqBuilder.setQosLevel(QosLevel.valueOf(privateQosLevel));
				privateReqBuilder.setUnActivePublish(unActivePublish);

				// TTL is set only when positive; zero or negative leaves the field unset.
				if (pushMessage.getPushTtl() > 0) {
					privateReqBuilder.setTimeToLive(pushMessage.getPushTtl());
				}

				// Because the message sits on the request, the rainboots payloads added below
				// carry just the id and the device-id token.
				privateReqBuilder.setMessage(makeRainbootsMessage(pushMessage));

			}

			MgsPush.Request.Builder autoMgsGcmRequestBuilder = null;
			MgsPush.Request.Builder autoApnsRequestBuilder = null;
			MgsPush.Request.Builder campMgsGcmRequestBuilder = null;
			MgsPush.Request.Builder campApnsRequestBuilder = null;

			if (appInfo.getAppKey("A") != null) {

				// A GCM message is built from the shared PushMessage for each of the two builders;
				// queued entries only add their id and push token.
				autoMgsGcmRequestBuilder = MgsPush.Request.newBuilder()
						.setAppKey(appInfo.getAppKey("A"))
						.setAckMode(AckMode.ACK)
						.setSendType(SendType.MULTICAST)
						.setGcmMessage(makeGcmMqMessage(pushMessage))
						.setPushChnType(PushChnType.GCM);

				campMgsGcmRequestBuilder = MgsPush.Request.newBuilder()
						.setAppKey(appInfo.getAppKey("A"))
						.setAckMode(AckMode.ACK)
						.setSendType(SendType.MULTICAST)
						.setGcmMessage(makeGcmMqMessage(pushMessage))
						.setPushChnType(PushChnType.GCM);

			}

			if (appInfo.getAppKey("I") != null) {
				autoApnsRequestBuilder = MgsPush.Request.newBuilder()
						.setAppKey(appInfo.getAppKey("I"))
						.setAckMode(AckMode.ACK)
						.setSendType(SendType.MULTICAST)
						.setApnsMessage(makeApnsMqMessage(pushMessage))
						.setPushChnType(PushChnType.APNS);

				campApnsRequestBuilder = MgsPush.Request.newBuilder()
						.setAppKey(appInfo.getAppKey("I"))
						.setAckMode(AckMode.ACK)
						.setSendType(SendType.MULTICAST)
						.setApnsMessage(makeApnsMqMessage(pushMessage))
						.setPushChnType(PushChnType.APNS);
			}

			PushPayload.Builder mgsPublicPayloadBuilder = MgsPush.PushPayload.newBuilder();

			StringBuilder sb = new StringBuilder();

			String id = null;

			for (PushQueue pushQueue : list) {

				mgsPublicPayloadBuilder.clear();
				sb.setLength(0);

				id = sb.append(pushQueue.getPushId())
						.append("&&")
						.append(pushQueue.getDeviceId())
						.append("&&")
						.append(pushQueue.getReqUid())
						.append("&&")
						.append(pushQueue.getCustId())
						.toString();

				PushResult pushResult = checkValidation(pushQueue, appInfo.getOs(pushQueue.getAppId()));

				if (pushResult != null) {
					pushResultList.add(pushResult);
					continue;
				}

				mgsPublicPayloadBuilder.clear();

				if ("I".equals(appInfo.getOs(pushQueue.getAppId()))) {

					// Routing matches the per-device variant, with the payload holding only the id
					// and the push token.
					if (pushQueue.getReqUid().startsWith("A")) {
						if (autoApnsRequestBuilder != null) {
							autoApnsRequestBuilder.addPayload(mgsPublicPayloadBuilder.setId(id).setToken(pushQueue.getPushToken()).build());
						}
					} else {
						if (campApnsRequestBuilder != null) {
							campApnsRequestBuilder.addPayload(mgsPublicPayloadBuilder.setId(id).setToken(pushQueue.getPushToken()).build());
						}
					}

					pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3001", id, "I", pushQueue.getRowId()));

				} else {

					// Android entries are mapped before the rainboots check, so each of them
					// reaches the GCM or "8000" step.
					reqAndroidUserMap.put(pushQueue.getPushId() + "_" + pushQueue.getDeviceId(), pushQueue);

					if (privateService.useRainboots() && "Y".equals(appInfo.getPrivateFlag())) {

						PushProtos.PushRequest.Payload.Builder payloadBuilder = Payload.newBuilder();
						payloadBuilder.setId(id).setToken(String.valueOf(pushQueue.getDeviceId()));
						privateReqBuilder.addPayload(payloadBuilder.build());

					}
				}
			}

			if (!reqAndroidUserMap.isEmpty()) {
				// private 서버(rainboots)로 발송
				if (privateService.useRainboots() && "Y".equals(appInfo.getPrivateFlag()) && privateReqBuilder.getPayloadCount() > 0) {
					long startTime = System.currentTimeMillis();

					// Unlike the per-device overload, this call forwards useWakeupGcm to
					// sendRainboots.
					pushResultList.addAll(sendRainboots(reqAndroidUserMap, privateReqBuilder.build(), isGcmReSend, useWakeupGcm));

					log.info("send rainboots [size:{}, elapseTime:{}]", reqAndroidUserMap.size(), (System.currentTimeMillis() - startTime));

				}

				// isGcmReSend chooses between queueing every mapped entry for GCM with "3001" and
				// reporting every one as "8000".
				if (isGcmReSend) {
					for (PushQueue pushQueue : reqAndroidUserMap.values()) {
						sb.setLength(0); // reset
						id = sb.append(pushQueue.getPushId())
								.append("&&")
								.append(pushQueue.getDeviceId())
								.append("&&")
								.append(pushQueue.getReqUid())
								.append("&&")
								.append(pushQueue.getCustId())
								.toString();

						mgsPublicPayloadBuilder.clear();
						mgsPublicPayloadBuilder.setId(id).setToken(pushQueue.getPushToken());

						if (pushQueue.getReqUid().startsWith("A")) {
							if (autoMgsGcmRequestBuilder != null) {
								autoMgsGcmRequestBuilder.addPayload(mgsPublicPayloadBuilder.build());
							}
						} else {
							if (campMgsGcmRequestBuilder != null) {
								campMgsGcmRequestBuilder.addPayload(mgsPublicPayloadBuilder.build());
							}
						}

						pushResultList.add(new PushResult(appInfo.getAppGrpId(), "3001", id, "A", pushQueue.getRowId()));
					}

				} else if (!reqAndroidUserMap.isEmpty()) { // gcm 재전송 안하는 경우
					log.error("reqAndroidUserMap size :{} reqAndroidUserMap.values():{}, gcmReSendFlag:{}", reqAndroidUserMap.size(), reqAndroidUserMap.values().size(), isGcmReSend);
					for (PushQueue pushQueue : reqAndroidUserMap.values()) {
						sb.setLength(0); // reset
						id = sb.append(pushQueue.getPushId())
								.append("&&")
								.append(pushQueue.getDeviceId())
								.append("&&")
								.append(pushQueue.getReqUid())
								.append("&&")
								.append(pushQueue.getCustId())
								.toString();
						pushResultList.add(new PushResult(appInfo.getAppGrpId(), "8000", id, "A", pushQueue.getRowId()));
					}
				}
			}

			// Auto requests go through mgsAutoProducer and camp requests through mgsCampProducer,
			// each only when it holds payloads.
			if (autoApnsRequestBuilder != null && !autoApnsRequestBuilder.getPayloadList().isEmpty()) {
				autoApnsRequestBuilder.setSeverId("01");
				log.info("mgs apns public push send [payloadSize:{}]", autoApnsRequestBuilder.getPayloadList().size());
				mgsAutoProducer.send(autoApnsRequestBuilder.build());
			}

			if (autoMgsGcmRequestBuilder != null && !autoMgsGcmRequestBuilder.getPayloadList().isEmpty()) {
				autoMgsGcmRequestBuilder.setSeverId("01");
				log.info("mgs gcm public push send [payloadSize:{}]", autoMgsGcmRequestBuilder.getPayloadList().size());
				mgsAutoProducer.send(autoMgsGcmRequestBuilder.build());
			}

			if (campApnsRequestBuilder != null && !campApnsRequestBuilder.getPayloadList().isEmpty()) {
				campApnsRequestBuilder.setSeverId("01");
				log.info("mgs apns public push send [payloadSize:{}]", campApnsRequestBuilder.getPayloadList().size());
				mgsCampProducer.send(campApnsRequestBuilder.build());
			}

			if (campMgsGcmRequestBuilder != null && !campMgsGcmRequestBuilder.getPayloadList().isEmpty()) {
				campMgsGcmRequestBuilder.setSeverId("01");
				log.info("mgs gcm public push send [payloadSize:{}]", campMgsGcmRequestBuilder.getPayloadList().size());
				mgsCampProducer.send(campMgsGcmRequestBuilder.build());
			}

			return pushResultList;
		}
	}

	/**
	 * In queue mode, sends a NOACK multicast GCM request covering every entry in androidMap, split
	 * by reqUid prefix. These requests set no GCM message, only ids and tokens.
	 */
	@Override
	protected void sendWakeupGcm(PushRequest pushRequest, Map<String, PushQueue> androidMap) {

		if (!this.useMgsPublicPush) {
			super.sendWakeupGcm(pushRequest, androidMap);
		} else {
			long startTime = System.currentTimeMillis();

			// Both builders take the Android app key without a null check and already carry server
			// id "01", so no separate step sets it before sending.
			MgsPush.Request.Builder autoWakeupRequestBuilder = MgsPush.Request.newBuilder()
					.setAppKey(appInfo.getAppKey("A"))
					.setAckMode(AckMode.NOACK)
					.setSendType(SendType.MULTICAST)
					.setPushChnType(PushChnType.GCM)
					.setSeverId("01");

			MgsPush.Request.Builder campWakeupRequestBuilder = MgsPush.Request.newBuilder()
					.setAppKey(appInfo.getAppKey("A"))
					.setAckMode(AckMode.NOACK)
					.setSendType(SendType.MULTICAST)
					.setPushChnType(PushChnType.GCM)
					.setSeverId("01");

			PushPayload.Builder payloadBuilder = MgsPush.PushPayload.newBuilder();

			for (PushQueue wakeUpQueue : androidMap.values()) {

				payloadBuilder.clear();

				if (wakeUpQueue.getReqUid().startsWith("A")) {
					// The wakeup payload id is just the pushId, not the "&&" correlation id used
					// in the request methods.
					autoWakeupRequestBuilder.addPayload(payloadBuilder.setId(String.valueOf(wakeUpQueue.getPushId())).setToken(wakeUpQueue.getPushToken()).build());
				} else {
					campWakeupRequestBuilder.addPayload(payloadBuilder.setId(String.valueOf(wakeUpQueue.getPushId())).setToken(wakeUpQueue.getPushToken()).build());
				}
			}

			if (!autoWakeupRequestBuilder.getPayloadList().isEmpty()) {
				log.info("mgs gcm wakeup public push send [payloadSize:{}]", autoWakeupRequestBuilder.getPayloadList().size());
				mgsAutoProducer.send(autoWakeupRequestBuilder.build());
			}

			if (!campWakeupRequestBuilder.getPayloadList().isEmpty()) {
				log.info("mgs gcm wakeup public push send [payloadSize:{}]", campWakeupRequestBuilder.getPayloadList().size());
				mgsCampProducer.send(campWakeupRequestBuilder.build());
			}

			// The logged count comes from pushRequest's payload count, not from the wakeup
			// builders' payload lists.
			log.info("gcm wakeup push count : {} elapsedTime : {}", pushRequest.getPayloadCount(), System.currentTimeMillis() - startTime);

		}
	}

}
