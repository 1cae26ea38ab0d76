/*
 * Consumes events from the queue named by the cluster code. startListener sizes a fixed array of
 * consumer slots and schedules a timer that refills any slot that is empty or whose channel has
 * closed. Each delivery is deserialized and passed through the configured listener plugins in
 * order. If one fails, the security listeners that already succeeded get doBackAction, and the
 * message is nacked and requeued; otherwise it is acked.
 */
package com.galnovex.iuap.event.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.galnovex.iuap.event.common.BusinessEvent;
import com.galnovex.iuap.event.common.BusinessException;
import com.galnovex.iuap.event.common.EventConfigUtil;
import com.galnovex.iuap.event.common.IBussinessListener;
import com.galnovex.iuap.event.common.ISecurityBussinessListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

/**
 * RabbitMQ消费线程
 * 
 *
 */
public class CustomerRabbitmqTask extends AbstractRabbitmq {

	public void startListener() throws BusinessException {
		final String queueName = EventConfigUtil.getPropertie(EventConfigUtil.MSG_CLUSTER_CODE);
		final DefaultConsumer[] consumers = new DefaultConsumer[getConsumerCount()];

		logger.debug(" [" + queueName + "] Waiting for messages. ");

		// 定时扫描队列消费者
		Timer timer = new Timer();
		// First run after one second, then every 60 seconds, so a dropped consumer can stay down
		// for up to a minute.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < consumers.length; i++) {
						if (consumers[i] == null || !consumers[i].getChannel().isOpen()) {
							logger.debug("init MQ Customer");
							if (consumers[i] != null) {
								// The pool drops the closed channel when it is next borrowed.
								ChannelPool.release(queueName, consumers[i].getChannel());
								consumers[i] = null;
							}
							Channel channel = getChannel(queueName);
							try {
								// Prefetch of one: the broker sends this channel no new message
								// until the current one is acked or nacked.
								channel.basicQos(1);
								consumers[i] = new EventConsumer(channel, queueName);
								// Manual acknowledgement, so messages are settled by the ack or
								// nack in handleDelivery's finally block.
								channel.basicConsume(queueName, false, consumers[i]);
							} catch (Exception e) {
								consumers[i] = null;
								ChannelPool.release(queueName, channel);
								// The rethrow skips the remaining slots in this pass; they are
								// retried on the next run.
								throw e;
							}
						}
					}
				} catch (Exception e) {
					logger.error("MQ消费者守护线程出现异常,稍后将重新调度", e);
				}
			}
		}, 1000, 60 * 1000);
	}

	private class EventConsumer extends DefaultConsumer {

		private String queueName;

		public EventConsumer(Channel channel, String queueName) {
			super(channel);
			this.queueName = queueName;
		}

		@Override
		public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
				throws IOException {
			boolean success = false;

			// Runs before the try, so an exception while deserializing leaves the delivery neither
			// acked nor nacked.
			BusinessEvent businessEvent = (BusinessEvent) SerializationUtils.deserialize(body);
			logger.debug(" [" + queueName + "] Received message, data=" + businessEvent);
			try {
				final String[] listenerNames = EventConfigUtil.getPlugins(businessEvent);
				IBussinessListener[] listeners = convert(listenerNames);
				if (listeners.length > 0) {
					List<ISecurityBussinessListener> lastPlugins = new ArrayList<>(listeners.length);

					for (IBussinessListener bussinessListener : listeners) {
						try {
							// Each listener gets its own serialized deep copy, so its changes are
							// not seen by the next listener; rollbacks receive the original event.
							bussinessListener.doAction((BusinessEvent) SerializationUtils.clone(businessEvent));
							// Only security listeners whose doAction returned normally are
							// recorded, so rollback covers just those that completed.
							if (bussinessListener instanceof ISecurityBussinessListener) {
								lastPlugins.add((ISecurityBussinessListener) bussinessListener);
							}
						} catch (Exception e) {
							logger.error("event handleDelivery error ,businessEvent.uuid=" + businessEvent.getUuid());

							// 因为后续的插件执行失败了回退数据
							for (ISecurityBussinessListener itemListener : lastPlugins) {
								try {
									logger.debug(" [" + queueName + "] do back action, businessEvent.uuid="
											+ businessEvent.getUuid() + ", plugin="
											+ itemListener.getClass().getName());
									itemListener.doBackAction(businessEvent);
								} catch (Exception e2) {
									logger.error(e2.getMessage(), e2);
								}
							}
							// Rethrowing stops the remaining listeners; the outer catch logs it
							// and the finally nacks with requeue.
							throw e;
						}
					}
					success = true;
				} else {
					logger.error("not find any event handle plugins, businessEvent =" + businessEvent);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				logger.debug(" [" + queueName + ", businessEvent = " + businessEvent + "] Done");
				if (success) {
					getChannel().basicAck(envelope.getDeliveryTag(), false);
				} else {
					// Requeue is true, so a failed message, including one with no plugins, goes
					// back to the queue to be delivered again.
					getChannel().basicNack(envelope.getDeliveryTag(), false, true);
				}
			}
		}

		/**
		 * Instantiates each class name through its no-arg constructor; null or empty input gives
		 * an empty array, and one failing class aborts the whole conversion.
		 */
		private IBussinessListener[] convert(String[] listenerNames) throws Exception {

			List<IBussinessListener> listenerList = new ArrayList<IBussinessListener>();
			if (listenerNames != null && listenerNames.length > 0) {
				for (String item : listenerNames) {
					try {
						IBussinessListener listener = (IBussinessListener) Class.forName(item).newInstance();
						listenerList.add(listener);
					} catch (Exception e) {
						logger.error("init event plugin,plugin name:" + item);
						throw e;
					}
				}
			}
			return listenerList.toArray(new IBussinessListener[] {});
		}
	}

	/**
	 * Example: "4" gives 4; null, "", "-1" or "abc" give 1; "0" gives zero slots, so the timer
	 * starts no consumers.
	 */
	private int getConsumerCount() throws BusinessException {
		String consumerNum = EventConfigUtil.getPropertie(EventConfigUtil.MQ_CUSTOMER_NUM);
		// isNumeric treats an empty string as numeric
		if (consumerNum != null && !consumerNum.isEmpty() && StringUtils.isNumeric(consumerNum)) {
			return Integer.valueOf(consumerNum);
		} else {
			return 1;
		}
	}
}
