/*
 * Launches the event manager stub as a child java process running its source file, on the port of
 * the configured manager URL, logging to target/event-manager-stub.log and killed at JVM shutdown.
 * start then waits for the port to accept connections and for EventConfigUtil to report routes.
 * Last, it opens its own connection with the configured credentials and empties the test queues.
 * The class lock and the channel field let later start calls return at once.
 */
package com.galnovex.iuap.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnovex.iuap.event.common.BusinessEvent;
import com.galnovex.iuap.event.common.EventConfigUtil;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Starts the event manager stand-in with the tests' subscriptions before EventConfigUtil loads, waits
 * for the first routes, and gives the tests their own RabbitMQ channel to look into the queues.
 */
final class TestHosts {

	static final String CONFIG_FILE_PATH = "event-mqConfig-filePath";
	static final String NODE = "EVENT_TEST_NODE";
	static final String[] FIRE_NODES = { "EVENT_TEST_A", "EVENT_TEST_B" };

	private static Channel channel;

	static synchronized void start() throws Exception {
		// channel is set only at the end, so a non-null value marks a finished start.
		if (channel != null) {
			return;
		}
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(System.getProperty(CONFIG_FILE_PATH))) {
			config.load(in);
		}
		URL manager = new URL(config.getProperty(EventConfigUtil.EVENT_MANAGER_URL));
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EventManagerStub.java",
				String.valueOf(manager.getPort()), "src/test/resources/test-subscriptions.txt").redirectErrorStream(true)
				.redirectOutput(new File("target/event-manager-stub.log")).start();
		// Without this hook the stub process would outlive the test JVM and keep its port.
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		// A socket connection succeeds only once the stub is listening.
		await(() -> {
			try (Socket socket = new Socket(manager.getHost(), manager.getPort())) {
				return true;
			} catch (IOException notYet) {
				return false;
			}
		});
		// The first EventConfigUtil use here loads the class with the test property already set.
		// The loop waits until its poll has returned routes.
		await(() -> EventConfigUtil.getCustomers(new BusinessEvent("test", "fired")) != null);

		ConnectionFactory factory = new ConnectionFactory();
		factory.setUsername(EventConfigUtil.getPropertie(EventConfigUtil.MQ_USERNAME));
		factory.setPassword(EventConfigUtil.getPropertie(EventConfigUtil.MQ_PASSWORD));
		channel = factory.newConnection(Address.parseAddresses(EventConfigUtil.getPropertie(EventConfigUtil.MQ_ADDRESS)))
				.createChannel();
		// Earlier runs may have left messages in these durable queues.
		for (String queue : new String[] { NODE, FIRE_NODES[0], FIRE_NODES[1] }) {
			// Declaring first makes sure each queue exists, because purging a missing queue fails
			// the channel.
			channel.queueDeclare(queue, true, false, false, null);
			channel.queuePurge(queue);
		}
	}

	static Channel channel() {
		return channel;
	}

	static int messageCount(String queue) throws IOException {
		// A passive declare reads the counts without creating the queue and fails if it does not
		// exist.
		return channel.queueDeclarePassive(queue).getMessageCount();
	}

	static int consumerCount(String queue) throws IOException {
		return channel.queueDeclarePassive(queue).getConsumerCount();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 15000);
	}

	static void await(Callable<Boolean> condition, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			// The condition is checked at least once and then every 50 ms, and the test fails
			// through the assertion once the deadline passes.
			assertTrue(System.currentTimeMillis() < deadline, "timed out waiting");
			Thread.sleep(50);
		}
	}
}
