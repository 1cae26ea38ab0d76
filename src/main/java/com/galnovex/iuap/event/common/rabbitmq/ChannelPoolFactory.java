/*
 * Commons-pool factory for the channels ChannelPool hands out. All factories share one static
 * RabbitMQ connection, opened from the configured addresses and credentials and reopened when
 * found closed. Each new channel declares the factory's queue, and a channel found closed on
 * activation is refused so the pool discards it.
 */
package com.galnovex.iuap.event.common.rabbitmq;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.galnovex.iuap.event.common.BusinessException;
import com.galnovex.iuap.event.common.EventConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel池工厂类
 *
 */
class ChannelPoolFactory extends BasePooledObjectFactory<Channel> {

	protected static Logger logger = LoggerFactory.getLogger(ChannelPoolFactory.class);

	/**
	 * Static, so one connection serves every queue; volatile so create sees a connection published
	 * by init on another thread.
	 */
	protected static volatile Connection connection = null;
	protected String queueName = null;

	/**
	 * 创建对象
	 */
	@Override
	public Channel create() throws Exception {
		// The unsynchronized check is only a fast path; init rechecks under the class lock, so
		// racing creates open a single connection.
		if (connection == null || !connection.isOpen()) {
			init();
		}
		Channel channel = connection.createChannel();
		// Declares the queue durable, non-exclusive and not auto-deleted with no arguments;
		// redeclaring an existing queue with the same settings succeeds without change.
		channel.queueDeclare(queueName, true, false, false, null);
		return channel;
	}

	/**
	 * 销毁对象
	 */
	@Override
	public void destroyObject(PooledObject<Channel> pooledObject) throws Exception {
		if (pooledObject != null) {
			pooledObject.getObject().close();
		}
	}

	/**
	 * 激活对象
	 */
	@Override
	public void activateObject(PooledObject<Channel> pooledObject) throws Exception {
		if (!pooledObject.getObject().isOpen()) {
			// Throwing here makes the pool destroy this channel; for an idle channel it moves on
			// to another, for a freshly created one the borrow fails.
			throw new RuntimeException(pooledObject.getObject().getCloseReason());
		}
	}

	@Override
	public PooledObject<Channel> wrap(Channel value) {
		return new DefaultPooledObject<Channel>(value);
	}

	public String getQueueName() {
		return queueName;
	}

	public ChannelPoolFactory(String queueName) {
		this.queueName = queueName;
	}

	private static synchronized void init() throws IOException, TimeoutException, BusinessException {
		if (connection != null && connection.isOpen()) {
			return;
		}
		ConnectionFactory factory = new ConnectionFactory();
		Address[] addrs = getAddress();

		factory.setUsername(EventConfigUtil.getPropertie(EventConfigUtil.MQ_USERNAME));
		factory.setPassword(EventConfigUtil.getPropertie(EventConfigUtil.MQ_PASSWORD));
		connection = factory.newConnection(addrs);
	}

	private static Address[] getAddress() throws BusinessException {
		String addressStr = EventConfigUtil.getPropertie(EventConfigUtil.MQ_ADDRESS);
		// Expects comma-separated host:port entries, e.g. "mq1:5672,mq2:5673" gives two addresses;
		// an entry without a port or with a non-numeric port throws.
		String[] addrs = addressStr.split(",");
		List<Address> addrsList = new ArrayList<>();

		for (String addr : addrs) {
			String[] hostAndPort = addr.split(":");
			Address address = new Address(hostAndPort[0], Integer.valueOf(hostAndPort[1]));
			addrsList.add(address);
		}
		if (addrsList.size() > 0) {
			return addrsList.toArray(new Address[] {});
		} else {
			return null;
		}
	}
}
