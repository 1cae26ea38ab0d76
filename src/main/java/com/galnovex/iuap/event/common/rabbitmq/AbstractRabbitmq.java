/*
 * Shared base for the RabbitMQ producer and consumer task: gives each subclass a logger named
 * after its runtime class and borrows channels from ChannelPool by queue name.
 */
package com.galnovex.iuap.event.common.rabbitmq;

import com.rabbitmq.client.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ相关共有父类
 * 
 *
 */
public class AbstractRabbitmq {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	protected Channel getChannel(String queueName) throws Exception {
		return ChannelPool.get(queueName);
	}
}
