// Sends a few pushes for one app group through the service as the Spring context joins it, prints each
// result, then what MGS would read from its queues.
// Run: stubs/start && java -cp target/classes:$(cat target/classpath.txt) example/PushExample.java

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.domain.PushQueue;
import com.zaltelio.tms.batch.domain.PushResult;
import com.zaltelio.tms.batch.service.impl.MgsPushSendServiceImpl;
import com.zaltelio.tms.mq.model.MgsPush;

import java.util.Arrays;
import java.util.Properties;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PushExample {

	public static void main(String[] args) throws Exception {
		// Spring wires the service, RabbitTemplate and config from applicationContext.xml, and
		// try-with-resources closes the context at the end.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			MgsPushSendServiceImpl service = context.getBean(MgsPushSendServiceImpl.class);

			App app = new App();
			app.setAppGrpId("G1");
			app.setAndroidAppId("AND");
			app.setAndroidAppKey("android-key");
			app.setIosAppId("IOS");
			app.setIosAppKey("ios-key");
			app.setPrivateFlag("Y");
			app.setDenyAppVersion("0.9");
			app.setGcmApiKey("gcm-key");
			// init must come before request: it stores the App with its 0.9 deny list and builds
			// the HTTP client the sends use.
			service.init(app);

			PushMessage message = new PushMessage();
			message.setMsgUid("100000");
			message.setMsgType("N");
			message.setPushTitle("Sale");
			message.setPushMsg("Everything half price today");
			// 3600 seconds, used as the time to live for rainboots and GCM pushes.
			message.setPushTtl(3600);

			// Flags: GCM resend on, unActivePublish off, wakeup off. The iOS token is 64 hex
			// digits, the form the stubs' APNs endpoint accepts; the tests expect 9001 for the
			// entry without a token.
			for (PushResult result : service.request(Arrays.asList(
					entry(1, 11, "IOS", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", message), // iOS
					entry(2, 1001, "AND", "android-token-2", message), // Android, a device rainboots reaches
					entry(3, 3003, "AND", "android-token-3", message), // Android, one it does not
					entry(4, 3004, "AND", null, message)), true, false, false)) { // no token
				System.out.println("result " + result.getCode() + " " + result.getOs() + " " + result.getId());
			}
			// Released once the sends are done; the queues are read afterwards.
			service.close();

			Properties config = context.getBean("config", Properties.class);
			RabbitTemplate rabbitTemplate = context.getBean(RabbitTemplate.class);
			for (String queue : new String[] { config.getProperty("mq.mgs.auto.queue"), config.getProperty("mq.mgs.camp.queue") }) {
				Message mq;
				// Each receive waits up to one second and returns null once the queue stays empty,
				// which ends that queue's loop.
				while ((mq = rabbitTemplate.receive(queue, 1000)) != null) {
					// Bodies are the MgsPush.Request protobuf bytes that MqProducer publishes.
					System.out.println("on " + queue + ":\n" + MgsPush.Request.parseFrom(mq.getBody()));
				}
			}
		}
	}

	private static PushQueue entry(long pushId, long deviceId, String appId, String pushToken, PushMessage message) {
		PushQueue pushQueue = new PushQueue();
		// rowId and the id parts come back in each PushResult, so results can be matched to these
		// entries.
		pushQueue.setRowId("row" + pushId);
		pushQueue.setPushId(pushId);
		pushQueue.setDeviceId(deviceId);
		// reqUid starts with A, which the tests tie to the auto queue.
		pushQueue.setReqUid("A" + pushId);
		pushQueue.setCustId("cust" + pushId);
		pushQueue.setAppId(appId);
		pushQueue.setAppVer("1.0");
		pushQueue.setPushToken(pushToken);
		pushQueue.setPushMessage(message);
		return pushQueue;
	}
}
