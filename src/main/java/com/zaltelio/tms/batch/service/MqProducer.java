/*
 * Serialises each MgsPush request to protobuf bytes and passes them to RabbitTemplate for the one
 * queue fixed at construction.
 */
package com.zaltelio.tms.batch.service;

import com.zaltelio.tms.mq.model.MgsPush;

import org.springframework.amqp.rabbit.core.RabbitTemplate;

/** Publishes MGS push requests to one RabbitMQ queue. */
public class MqProducer {

	private final RabbitTemplate rabbitTemplate;

	private final String queueName;

	public MqProducer(RabbitTemplate rabbitTemplate, String queueName) {
		this.rabbitTemplate = rabbitTemplate;
		this.queueName = queueName;
	}

	public void send(MgsPush.Request request) {
		rabbitTemplate.convertAndSend(queueName, request.toByteArray());
	}
}
