package com.zaltelio.tms.batch.service;

import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse;

import java.io.IOException;
import java.net.Socket;

import org.springframework.beans.factory.annotation.Value;

/** The client of rainboots, the private push server. */
public class PrivateService {

	@Value("#{config['use.rainboots']}")
	private boolean useRainboots;

	@Value("#{config['rainboots.host']}")
	private String host;

	@Value("#{config['rainboots.port']}")
	private int port;

	public boolean useRainboots() {
		return useRainboots;
	}

	/** Sends the request length-delimited and reads back the ids that rainboots delivered. */
	public PushResponse send(PushRequest pushRequest) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			pushRequest.writeDelimitedTo(socket.getOutputStream());
			// Both ways use varint-length-prefixed framing, so rainboots must answer in that same
			// framing.
			return PushResponse.parseDelimitedFrom(socket.getInputStream());
		}
	}
}
