// Stand-in for the public push services, APNs and GCM, on this machine, over plain HTTP. It prints each
// push and answers each token from its form:
//   POST /3/device/TOKEN (APNs): 200, or 400 {"reason":"BadDeviceToken"} unless TOKEN is 64 hex digits.
//   POST /gcm/send (GCM, legacy JSON): a result per registration id, {"message_id":...}, or
//   {"error":"InvalidRegistration"} for an id with characters a token can't hold.
// Run: java -cp target/classes:$(cat target/classpath.txt) stubs/PushGatewayServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PushGatewayServer {

	private static long messageId;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 50);

		server.createContext("/3/device/", exchange -> {
			String token = exchange.getRequestURI().getPath().substring("/3/device/".length());
			String body = read(exchange);
			boolean ok = token.matches("[0-9a-fA-F]{64}");
			System.out.println("apns " + token + (ok ? " <- " + body : ": BadDeviceToken"));
			answer(exchange, ok ? 200 : 400, ok ? "" : "{\"reason\":\"BadDeviceToken\"}");
		});

		// Unlike GCM, this stub ignores the Authorization header and accepts any server key.
		server.createContext("/gcm/send", exchange -> {
			JSONObject request = (JSONObject) JSONValue.parse(read(exchange));
			JSONArray results = new JSONArray();
			int success = 0;
			for (Object token : (JSONArray) request.get("registration_ids")) {
				JSONObject result = new JSONObject();
				if (token != null && token.toString().matches("[A-Za-z0-9_:\\-]+")) {
					result.put("message_id", "0:" + (++messageId));
					success++;
				} else {
					result.put("error", "InvalidRegistration");
				}
				results.add(result);
				System.out.println("gcm " + token + (result.containsKey("error") ? ": InvalidRegistration" : " <- " + request.get("data")));
			}
			JSONObject response = new JSONObject();
			response.put("success", success);
			response.put("failure", results.size() - success);
			response.put("results", results);
			answer(exchange, 200, response.toJSONString());
		});

		server.start();
		System.out.println("APNs/GCM stand-in on port " + args[0]);
	}

	private static String read(HttpExchange exchange) throws java.io.IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
