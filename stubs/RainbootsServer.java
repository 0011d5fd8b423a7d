// Stand-in for rainboots, the private push server, on this machine: it reads one length-delimited
// PushRequest a connection, delivers to the device ids given on its command line, prints each delivery
// and answers with a PushResponse of the delivered payload ids.
// Run: java -cp target/classes:$(cat target/classpath.txt) stubs/RainbootsServer.java PORT DEVICE_ID...

import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RainbootsServer {

	public static void main(String[] args) throws Exception {
		Set<String> devices = new HashSet<String>(Arrays.asList(args).subList(1, args.length));
		ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("rainboots stand-in on port " + args[0] + ", devices " + devices);

		while (true) {
			try (Socket socket = serverSocket.accept()) {
				PushRequest request = PushRequest.parseDelimitedFrom(socket.getInputStream());
				if (request == null) {
					continue; // a connection that only checks the port
				}
				PushResponse.Builder response = PushResponse.newBuilder();
				for (PushRequest.Payload payload : request.getPayloadList()) {
					if (devices.contains(payload.getToken())) {
						// a broadcast carries its message on the request, a one-to-one request on each payload
						String message = request.getType() == PushRequest.PushType.BROADCAST ? request.getMessage() : payload.getMessage();
						System.out.println(request.getAppkey() + " -> device " + payload.getToken() + " [" + payload.getId() + "]: " + message);
						response.addId(payload.getId());
					}
				}
				response.build().writeDelimitedTo(socket.getOutputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
