/*
 * Tests EventDispatcher end to end against RabbitMQ and the manager stub: sending to the listed
 * nodes' queues, running this node's plugins in order, recovering after a lost connection, and
 * undoing earlier plugins when a later one fails. The plugin classes here are named in
 * test-subscriptions.txt. Each one records its calls in one shared list, tagged with the event's
 * uuid, so every test filters out its own event even though all tests share the listener and the
 * list.
 */
package com.galnovex.iuap.event;

import static com.galnovex.iuap.event.TestHosts.NODE;
import static com.galnovex.iuap.event.TestHosts.await;
import static com.galnovex.iuap.event.TestHosts.consumerCount;
import static com.galnovex.iuap.event.TestHosts.messageCount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galnovex.iuap.event.common.BusinessEvent;
import com.galnovex.iuap.event.common.BusinessException;
import com.galnovex.iuap.event.common.IBussinessListener;
import com.galnovex.iuap.event.common.ISecurityBussinessListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang.SerializationUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventDispatcherTest {

	/** What the plugins below ran, as "plugin.method uuid", in order. */
	private static final List<String> calls = new CopyOnWriteArrayList<>();

	/**
	 * getSimpleName records the runtime class, so each subclass below inherits the recording under
	 * its own name.
	 */
	public static class FirstRecorder implements IBussinessListener {
		@Override
		public void doAction(BusinessEvent event) throws BusinessException {
			calls.add(getClass().getSimpleName() + ".doAction " + event.getUuid());
		}
	}

	public static class SecondRecorder extends FirstRecorder {
	}

	/**
	 * Its doBackAction is the rollback call the failing-plugin test expects.
	 */
	public static class SecurePlugin extends FirstRecorder implements ISecurityBussinessListener {
		@Override
		public void doBackAction(BusinessEvent event) {
			calls.add("SecurePlugin.doBackAction " + event.getUuid());
		}
	}

	public static class FailingOncePlugin extends FirstRecorder {
		/**
		 * The flag is static, so only the first doAction in the whole JVM throws, whatever event
		 * it carries. A failed call records nothing because it throws before super.doAction.
		 */
		private static final AtomicBoolean failed = new AtomicBoolean();

		@Override
		public void doAction(BusinessEvent event) throws BusinessException {
			// compareAndSet flips the flag atomically, so exactly one call fails even when
			// deliveries overlap.
			if (failed.compareAndSet(false, true)) {
				throw new BusinessException("first delivery fails");
			}
			super.doAction(event);
		}
	}

	@BeforeAll
	static void listen() throws Exception {
		TestHosts.start();
		// The second call checks that a repeated start adds no second consumer;
		// listenerRunsEveryListedPluginAndAcksEachEvent asserts a count of 1.
		EventDispatcher.startListener();
		EventDispatcher.startListener();
		// No test fires before the broker shows this node's consumer.
		await(() -> consumerCount(NODE) > 0);
	}

	private static List<String> callsFor(BusinessEvent event) {
		// The uuid ends every entry, so endsWith keeps only this event's calls.
		return calls.stream().filter(call -> call.endsWith(event.getUuid())).collect(Collectors.toList());
	}

	@Test
	void fireSendsOnePersistentCopyToEachListedNodeAndNoneForAnUnlistedEvent() throws Exception {
		BusinessEvent event = new BusinessEvent("test", "fired", "tenant", new ArrayList<>(Arrays.asList("a", "b")));
		// The unlisted event goes first: had it been sent anywhere, it would be first in a queue
		// and fail the body check or the empty follow-up get.
		EventDispatcher.fireEvent(new BusinessEvent("test", "unlisted"));
		EventDispatcher.fireEvent(event);
		for (String queue : TestHosts.FIRE_NODES) {
			await(() -> messageCount(queue) > 0);
			// autoAck true removes the message, so the next basicGet looks for a second copy.
			GetResponse response = TestHosts.channel().basicGet(queue, true);
			// AMQP delivery mode 2 means persistent.
			assertEquals(2, response.getProps().getDeliveryMode().intValue());
			assertEquals(event.toString(), SerializationUtils.deserialize(response.getBody()).toString());
			// A null second get shows exactly one copy per queue.
			assertNull(TestHosts.channel().basicGet(queue, true));
		}
	}

	@Test
	void listenerRunsEveryListedPluginAndAcksEachEvent() throws Exception {
		BusinessEvent first = new BusinessEvent("test", "listened");
		BusinessEvent second = new BusinessEvent("test", "listened");
		EventDispatcher.fireEvent(first);
		EventDispatcher.fireEvent(second);
		// One consumer takes one message at a time, so the second runs only once the first is acked.
		await(() -> callsFor(second).size() == 2);
		for (BusinessEvent event : new BusinessEvent[] { first, second }) {
			assertEquals(Arrays.asList("FirstRecorder.doAction " + event.getUuid(),
					"SecondRecorder.doAction " + event.getUuid()), callsFor(event));
		}
		// An empty queue means both deliveries were acked, not left unacked.
		await(() -> messageCount(NODE) == 0);
		assertEquals(1, consumerCount(NODE));
	}

	@Test
	void listenerComesBackAfterItsConnectionIsLostAndGivesUpTheClosedChannel() throws Exception {
		// Reflection reaches the private static connection. abort closes it at once, the way a
		// lost connection would.
		Field connection = Class.forName("com.galnovex.iuap.event.common.rabbitmq.ChannelPoolFactory")
				.getDeclaredField("connection");
		connection.setAccessible(true);
		((Connection) connection.get(null)).abort();
		// The broker drops the consumer when its connection goes.
		await(() -> consumerCount(NODE) == 0);
		// The listener looks for closed consumers once a minute.
		await(() -> consumerCount(NODE) == 1, 65000);
		// The test pool holds two channels: the new consumer's and this send's.
		BusinessEvent event = new BusinessEvent("test", "listened");
		EventDispatcher.fireEvent(event);
		// Both plugins running shows that the new consumer receives and processes events.
		await(() -> callsFor(event).size() == 2);
	}

	@Test
	void failingPluginRollsBackTheSecurityPluginsBeforeItAndRequeues() throws Exception {
		BusinessEvent event = new BusinessEvent("test", "undone");
		EventDispatcher.fireEvent(event);
		// Four calls: on the first delivery SecurePlugin acts, FailingOncePlugin throws and
		// SecurePlugin is rolled back. On the requeued delivery both plugins act.
		await(() -> callsFor(event).size() == 4);
		String uuid = event.getUuid();
		assertEquals(Arrays.asList("SecurePlugin.doAction " + uuid, "SecurePlugin.doBackAction " + uuid,
				"SecurePlugin.doAction " + uuid, "FailingOncePlugin.doAction " + uuid), callsFor(event));
	}
}
