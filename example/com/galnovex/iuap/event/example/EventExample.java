package com.galnovex.iuap.event.example;

import com.galnovex.iuap.event.EventDispatcher;
import com.galnovex.iuap.event.common.BusinessEvent;
import com.galnovex.iuap.event.common.EventConfigUtil;
import com.galnovex.iuap.event.common.IBussinessListener;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library from a caller's side: this node listens on its queue, fires three events, and its
 * plugin prints each one it receives. Needs RabbitMQ and the event manager stand-in started with
 * example/subscriptions.txt, as the README says.
 */
public class EventExample {

	/**
	 * Two, not three: only order+created and order+paid are listed for the plugin, so the archived
	 * event reaches no plugin and counting to three would always time out.
	 */
	private static final CountDownLatch received = new CountDownLatch(2);

	/** Listed in example/subscriptions.txt for order+created and order+paid. */
	public static class PrintingPlugin implements IBussinessListener {
		@Override
		public void doAction(BusinessEvent event) {
			System.out.println("plugin received " + event);
			received.countDown();
		}
	}

	public static void main(String[] args) throws Exception {
		EventDispatcher.startListener();
		BusinessEvent[] events = { new BusinessEvent("order", "created", "tenant1", "order 1001"),
				new BusinessEvent("order", "paid", "tenant1", "order 1001"),
				new BusinessEvent("order", "archived", "tenant1", "order 1001") };
		long deadline = System.currentTimeMillis() + 10000;
		// Routes come from the event manager only after the listener starts. Until then
		// getCustomers gives null and a fired event reaches no queue. Waits at most 10 s, then
		// fires anyway.
		while (EventConfigUtil.getCustomers(events[0]) == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		for (BusinessEvent event : events) {
			EventDispatcher.fireEvent(event);
			System.out.println("fired " + event + " to " + Arrays.toString(EventConfigUtil.getCustomers(event)));
		}
		// Gives false after 10 s if a routed event never arrives, which makes the exit code 1.
		boolean done = received.await(10, TimeUnit.SECONDS);
		System.out.println(done ? "both routed events received" : "timed out waiting for the routed events");
		// The last event is acked just after its plugin returns: give that a moment to reach RabbitMQ,
		// else it is delivered again to the next run. The listener's timer and its RabbitMQ connection
		// keep the JVM running, so the example then ends it itself.
		Thread.sleep(500);
		System.exit(done ? 0 : 1);
	}
}
