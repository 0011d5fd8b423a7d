/*
 * Integration tests that drive the Spring-configured MgsPushSendServiceImpl against RabbitMQ,
 * rainboots and the local APNs/GCM server in stubs. They check the code for each pushId and the
 * MgsPush requests left on the auto and camp queues. One context and service are shared by every
 * test, so setUp turns public push on, re-runs init and empties both queues before each test. The
 * one test that changes the rainboots port restores it in a finally block.
 */
package com.zaltelio.tms.batch.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.PrivateService;
import com.zaltelio.tms.mq.model.MgsPush.PushChnType;
import com.zaltelio.tms.mq.model.MgsPush.PushPayload;
import com.zaltelio.tms.mq.model.MgsPush.Request;
import com.zaltelio.tms.mq.model.MgsPush.Request.AckMode;
import com.zaltelio.tms.mq.model.MgsPush.Request.SendType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs the service as the Spring context joins it, against RabbitMQ and the stand-ins that stubs/start
 * brings up: rainboots reaches devices 1001 and 1002, APNs takes 64 hex digits, GCM plain tokens.
 */
public class MgsPushSendServiceImplTest {

	/**
	 * 64 hex digits, the only token form the stubs' APNs endpoint answers with 200.
	 */
	private static final String IOS_TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	private static ClassPathXmlApplicationContext context;

	private static MgsPushSendServiceImpl service;

	private static Properties config;

	@BeforeClass
	public static void loadContext() {
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		service = context.getBean(MgsPushSendServiceImpl.class);
		config = context.getBean("config", Properties.class);
	}

	@AfterClass
	public static void closeContext() {
		context.close();
	}

	@Before
	public void setUp() {
		// Some tests switch public push off, and without this reset the next test would run with
		// it still off.
		service.useMgsPublicPush = true;
		service.init(app());
		// Draining both queues keeps messages from an earlier test out of this test's assertions.
		received("mq.mgs.auto.queue");
		received("mq.mgs.camp.queue");
	}

	@Test
	public void initSetsUpValidationAndCloseReleasesTheDirectConnection() {
		List<PushQueue> invalid = Arrays.asList(entry(1, 11, "A1", "IOS", IOS_TOKEN), entry(2, 12, "A2", "AND", null));
		// Version 0.9 is on app()'s deny list, so entry 1 gets 9002 despite its valid token; entry
		// 2 has no token and gets 9001.
		invalid.get(0).setAppVer("0.9");
		assertEquals("[1:9002, 2:9001]", codes(service.request(invalid, true, false, false)));

		service.useMgsPublicPush = false;
		List<PushQueue> ios = Arrays.asList(entry(3, 13, "A3", "IOS", IOS_TOKEN));
		// init runs again after the flag change, rebuilding the HTTP client.
		service.init(app());
		assertEquals("[3:1000]", codes(service.request(ios, true, false, false)));
		service.close();
		// After close the same entry gets 9000, because the send runs without an HTTP client.
		assertEquals("[3:9000]", codes(service.request(ios, true, false, false)));
		assertTrue(received("mq.mgs.auto.queue").isEmpty());
	}

	@Test
	public void requestSendsEachEntryToRainbootsAndMgsByReqUid() {
		List<PushQueue> list = Arrays.asList(entry(2, 1001, "A2", "AND", "gcm2"), entry(3, 3003, "A3", "AND", "gcm3"), entry(4, 3004, "C4", "AND", "gcm4"),
				entry(1, 11, "A1", "IOS", IOS_TOKEN));
		// Only device 1001 is reached by rainboots, so entry 2 gets 1000; the other entries are
		// expected to get 3001.
		assertEquals("[1:3001, 2:1000, 3:3001, 4:3001]", codes(service.request(list, true, false, false)));

		List<Request> auto = received("mq.mgs.auto.queue");
		// The A-prefixed reqUids give two auto-queue requests, APNs for entry 1 and GCM for entry
		// 3, while reqUid C4 alone goes to the camp queue.
		assertEquals(2, auto.size());
		assertEquals(PushChnType.APNS, auto.get(0).getPushChnType());
		assertEquals(SendType.ONE2ONE, auto.get(0).getSendType());
		assertEquals("Title\nHello", auto.get(0).getPayload(0).getApnsMessage().getMessage());
		// device 1001 was reached by rainboots, so only 3003 goes to GCM
		PushPayload gcm = auto.get(1).getPayload(0);
		assertEquals(1, auto.get(1).getPayloadCount());
		assertEquals("gcm3", gcm.getToken());
		assertEquals(PushPayload.MessageCase.GCM_MESSAGE, gcm.getMessageCase());
		// The GCM push data holds the pair url=/home, with json-simple escaping the slash.
		assertEquals("{\"url\":\"\\/home\"}", gcm.getGcmMessage().getPushData());

		List<Request> camp = received("mq.mgs.camp.queue");
		assertEquals(1, camp.size());
		assertEquals("4&&3004&&C4&&cust4", camp.get(0).getPayload(0).getId());
	}

	@Test
	public void broadcastWithoutResendGivesUnreachedAndroid8000() {
		List<PushQueue> list = Arrays.asList(entry(1, 11, "C1", "IOS", IOS_TOKEN), entry(2, 1002, "C2", "AND", "gcm2"), entry(3, 3003, "C3", "AND", "gcm3"));
		// The five-argument overload shares message() with resend off, so Android 3003, which
		// rainboots misses, gets 8000.
		assertEquals("[1:3001, 2:1000, 3:8000]", codes(service.request(list, message(), false, false, false)));

		List<Request> camp = received("mq.mgs.camp.queue");
		assertEquals(1, camp.size());
		assertEquals(PushChnType.APNS, camp.get(0).getPushChnType());
		// The iOS entry reaches the camp queue as one MULTICAST request.
		assertEquals(SendType.MULTICAST, camp.get(0).getSendType());
		assertEquals("Title\nHello", camp.get(0).getApnsMessage().getMessage());
		assertEquals(IOS_TOKEN, camp.get(0).getPayload(0).getToken());
		assertTrue(received("mq.mgs.auto.queue").isEmpty());
	}

	@Test
	public void wakeupGoesToMgsForDevicesRainbootsMissed() {
		List<PushQueue> list = Arrays.asList(entry(2, 1001, "C2", "AND", "gcm2"), entry(3, 3003, "C3", "AND", "gcm3"));
		// With wakeup on and resend off, the missed device still gets 8000, and a NOACK GCM
		// request goes to the camp queue.
		assertEquals("[2:1000, 3:8000]", codes(service.request(list, message(), false, false, true)));

		List<Request> camp = received("mq.mgs.camp.queue");
		assertEquals(1, camp.size());
		assertEquals(AckMode.NOACK, camp.get(0).getAckMode());
		assertEquals("01", camp.get(0).getSeverId());
		assertEquals(PushChnType.GCM, camp.get(0).getPushChnType());
		// The wakeup payload id is only the pushId, "3", not the full four-part id.
		assertEquals("3", camp.get(0).getPayload(0).getId());
		assertEquals("gcm3", camp.get(0).getPayload(0).getToken());
	}

	@Test
	public void publicPushOffSendsDirectlyAndKeepsTheRefusedTokens() {
		service.useMgsPublicPush = false;
		service.init(app());
		List<PushQueue> list = Arrays.asList(entry(1, 11, "A1", "IOS", IOS_TOKEN), entry(2, 12, "A2", "IOS", "short"), entry(3, 1001, "A3", "AND", "gcm3"),
				entry(4, 3004, "A4", "AND", "gcm4"), entry(5, 3005, "C5", "AND", "bad token"));
		// Token "short" fails the APNs 64-hex check and "bad token" has a space that GCM rejects,
		// so both get 9000; entry 3 is delivered by rainboots and entry 4 by GCM.
		assertEquals("[1:1000, 2:9000, 3:1000, 4:1000, 5:9000]", codes(service.request(list, true, false, false)));
		service.close();

		assertTrue(received("mq.mgs.auto.queue").isEmpty());
		assertTrue(received("mq.mgs.camp.queue").isEmpty());
	}

	@Test
	public void rainbootsUnreachableLeavesEveryAndroidEntryToGcm() throws Exception {
		Field port = PrivateService.class.getDeclaredField("port");
		port.setAccessible(true);
		// Port 1 makes the socket connection to rainboots fail.
		port.setInt(context.getBean(PrivateService.class), 1);
		try {
			List<PushQueue> list = Arrays.asList(entry(2, 1001, "A2", "AND", "gcm2"));
			assertEquals("[2:3001]", codes(service.request(list, true, false, false)));
		} finally {
			// Restored in finally because later tests share the PrivateService bean.
			port.setInt(context.getBean(PrivateService.class), Integer.parseInt(config.getProperty("rainboots.port")));
		}
		assertEquals("gcm2", received("mq.mgs.auto.queue").get(0).getPayload(0).getToken());
	}

	/**
	 * No APNs certificate path, so init builds a client without a client certificate.
	 */
	private static App app() {
		App app = new App();
		app.setAppGrpId("G1");
		app.setAndroidAppId("AND");
		app.setAndroidAppKey("android-key");
		app.setIosAppId("IOS");
		app.setIosAppKey("ios-key");
		app.setPrivateFlag("Y");
		app.setDenyAppVersion("0.9");
		app.setGcmApiKey("gcm-key");
		return app;
	}

	private static PushMessage message() {
		PushMessage pushMessage = new PushMessage();
		pushMessage.setMsgUid("100000");
		pushMessage.setMsgType("N");
		pushMessage.setPushTitle("Title");
		pushMessage.setPushMsg("Hello");
		pushMessage.setPushKey("url");
		pushMessage.setPushValue("/home");
		pushMessage.setPushTtl(60);
		return pushMessage;
	}

	private static PushQueue entry(long pushId, long deviceId, String reqUid, String appId, String pushToken) {
		PushQueue pushQueue = new PushQueue();
		pushQueue.setRowId("row" + pushId);
		pushQueue.setPushId(pushId);
		pushQueue.setDeviceId(deviceId);
		pushQueue.setReqUid(reqUid);
		pushQueue.setCustId("cust" + pushId);
		pushQueue.setAppId(appId);
		pushQueue.setAppVer("1.0");
		pushQueue.setPushToken(pushToken);
		pushQueue.setPushMessage(message());
		return pushQueue;
	}

	/** pushId:code of each result, sorted. */
	private static String codes(List<PushResult> results) {
		List<String> codes = new ArrayList<String>();
		for (PushResult result : results) {
			// The first id part is the pushId. Sorting is needed because results do not come back
			// in entry order.
			codes.add(result.getId().split("&&")[0] + ":" + result.getCode());
		}
		Collections.sort(codes);
		return codes.toString();
	}

	/** Takes every request off the queue that config names by queueKey. */
	private static List<Request> received(String queueKey) {
		List<Request> requests = new ArrayList<Request>();
		RabbitTemplate rabbitTemplate = context.getBean(RabbitTemplate.class);
		Message message;
		try {
			// Each receive waits up to 500 ms and returns null once the queue stays empty, which
			// ends the loop.
			while ((message = rabbitTemplate.receive(config.getProperty(queueKey), 500)) != null) {
				requests.add(Request.parseFrom(message.getBody()));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return requests;
	}
}
