/*
 * Tests EventConfigUtil's routes, property lookups, failure handling and producer and customer
 * creation. Most tests use the copy the test JVM already loaded, configured through the
 * event-mqConfig-filePath system property. Tests that need another file load a separate copy
 * through a child-first class loader, so that its once-per-load reading happens again. call sets
 * the property only around the reflective call and unwraps the reflection wrapper, so assertions
 * see what the method itself threw.
 */
package com.galnovex.iuap.event;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnovex.iuap.event.common.BusinessEvent;
import com.galnovex.iuap.event.common.BusinessException;
import com.galnovex.iuap.event.common.EventConfigUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventConfigUtilTest {

	@BeforeAll
	static void hosts() throws Exception {
		// Starts the manager stub and waits for its first routes before any EventConfigUtil call
		// here; it returns at once if EventDispatcherTest already ran it.
		TestHosts.start();
	}

	/**
	 * EventConfigUtil reads its file once per class load: this calls a static method of a copy of
	 * it loaded anew, with event-mqConfig-filePath set to configPath, or cleared when that is null.
	 */
	private static Object callFresh(String configPath, String method, Object... args) throws Throwable {
		return call(freshClass(), configPath, method, args);
	}

	/**
	 * Classes under com.galnovex.iuap.event. are defined by this loader from the location
	 * EventConfigUtil came from, not delegated, so EventConfigUtil and the library classes it uses
	 * get new static state. JDK, JUnit and RabbitMQ client classes still come from the parent.
	 */
	private static Class<?> freshClass() throws ClassNotFoundException {
		URL classes = EventConfigUtil.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, EventConfigUtil.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("com.galnovex.iuap.event.")) {
					return super.loadClass(name, resolve);
				}
				// The lock and the findLoadedClass check stop a second request for the same name
				// from defining the class twice, which the JVM rejects with a LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		};
		return loader.loadClass(EventConfigUtil.class.getName());
	}

	private static Object call(Class<?> fresh, String configPath, String method, Object... args) throws Throwable {
		// Takes the first public method with that name, so argument types are not checked against
		// overloads.
		Method called = Arrays.stream(fresh.getMethods()).filter(m -> m.getName().equals(method)).findFirst().get();
		// The property holds configPath only while the fresh copy runs its first load; finally
		// restores the run's own value for later tests.
		String saved = System.getProperty(TestHosts.CONFIG_FILE_PATH);
		if (configPath == null) {
			System.clearProperty(TestHosts.CONFIG_FILE_PATH);
		} else {
			System.setProperty(TestHosts.CONFIG_FILE_PATH, configPath);
		}
		try {
			return called.invoke(null, args);
		} catch (InvocationTargetException e) {
			// Rethrowing the cause hands assertThrows the method's own exception, such as
			// BusinessException, instead of the reflection wrapper.
			throw e.getCause();
		} finally {
			System.setProperty(TestHosts.CONFIG_FILE_PATH, saved);
		}
	}

	/**
	 * A fresh copy's BusinessException is a different Class object from the one compiled into this
	 * test, so the type check goes by name and accepts either copy.
	 */
	private static void assertBusinessException(Throwable thrown) {
		assertEquals(BusinessException.class.getName(), thrown.getClass().getName());
	}

	@Test
	void routesAreWhatTheEventManagerListsForThisNode() {
		// The expected arrays mirror the lines of test-subscriptions.txt: the stub lists the nodes
		// subscribed to test+fired, and this node's plugins for test+listened, in file order.
		assertArrayEquals(TestHosts.FIRE_NODES, EventConfigUtil.getCustomers(new BusinessEvent("test", "fired")));
		assertArrayEquals(new String[] { EventDispatcherTest.FirstRecorder.class.getName(),
				EventDispatcherTest.SecondRecorder.class.getName() },
				EventConfigUtil.getPlugins(new BusinessEvent("test", "listened")));
		// An event with no subscription line gives null from both lookups, not an empty array.
		assertNull(EventConfigUtil.getCustomers(new BusinessEvent("test", "unlisted")));
		assertNull(EventConfigUtil.getPlugins(new BusinessEvent("test", "unlisted")));
	}

	@Test
	void namedFileIsReadAndBlankKeysFallBackToDefaults() throws Exception {
		// Values come from the file the test JVM names in event-mqConfig-filePath. MQ_CUSTOMER_NUM
		// is expected to fall back to 1, while MQ_HOST, with no fallback, makes getPropertie
		// throw.
		assertEquals(TestHosts.NODE, EventConfigUtil.getPropertie(EventConfigUtil.MSG_CLUSTER_CODE));
		assertEquals("1", EventConfigUtil.getPropertie(EventConfigUtil.MQ_CUSTOMER_NUM));
		assertThrows(BusinessException.class, () -> EventConfigUtil.getPropertie(EventConfigUtil.MQ_HOST));
	}

	@Test
	void classpathFileIsReadWithoutTheFilePathAndAMissingFileFails() throws Throwable {
		Properties classpathFile = new Properties();
		// Reads the classpath copy directly, so the expectation follows whatever that file holds.
		try (InputStream in = EventConfigUtil.class.getResourceAsStream("/eventConfig.properties")) {
			classpathFile.load(in);
		}
		// With the property cleared, the fresh copy reads /eventConfig.properties from the
		// classpath, and its cluster code is expected to fall back to ANONYMOUS_CLUSTER.
		assertEquals(classpathFile.getProperty(EventConfigUtil.MQ_ADDRESS),
				callFresh(null, "getPropertie", EventConfigUtil.MQ_ADDRESS));
		assertEquals("ANONYMOUS_CLUSTER", callFresh(null, "getPropertie", EventConfigUtil.MSG_CLUSTER_CODE));
		// A failed load is not kept: the next call fails the same way, not with the defaults alone.
		Class<?> missingFile = freshClass();
		// Both calls use the same fresh class, so the second runs against a copy whose first load
		// already failed.
		for (int call = 0; call < 2; call++) {
			assertBusinessException(assertThrows(Throwable.class, () -> call(missingFile,
					"no/such/eventConfig.properties", "getPropertie", EventConfigUtil.MSG_CLUSTER_CODE)));
		}
	}

	/** A copy of EventConfigUtil polls a manager that answers "{}", with no success flag. */
	@Test
	void aReplyThatIsNotRoutesLeavesTheEventManagerPolled() throws Throwable {
		CountDownLatch asked = new CountDownLatch(1);
		// The manager URL in bad-manager-eventConfig.properties is expected to point at this port.
		// The declared length 2 matches the "{}" body.
		HttpServer manager = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18082), 0);
		manager.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("{}".getBytes(StandardCharsets.UTF_8));
			}
			asked.countDown();
		});
		manager.start();
		try {
			// The snapshot lets the poller started by the fresh copy be picked out as the new
			// thread with java.util.Timer's default "Timer-" name.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			callFresh("src/test/resources/bad-manager-eventConfig.properties", "getPropertie",
					EventConfigUtil.MSG_CLUSTER_CODE);
			Thread poller = Thread.getAllStackTraces().keySet().stream()
					.filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-")).findFirst().get();
			// Had the poller stopped on the bad reply, join would return early and isAlive would
			// be false. The latch shows the manager was asked at least once.
			poller.join(3000);
			assertEquals(0, asked.getCount());
			assertTrue(poller.isAlive());
		} finally {
			manager.stop(0);
		}
	}

	@Test
	void producerIsKeptCustomerIsNewAndAnUnknownClassFails() throws Exception {
		// The producer is kept across calls, while each getCustomer call builds a new customer.
		assertSame(EventConfigUtil.getProducer(), EventConfigUtil.getProducer());
		assertNotSame(EventConfigUtil.getCustomer(), EventConfigUtil.getCustomer());
		// bad-class-eventConfig.properties is expected to name a class that cannot be loaded.
		assertBusinessException(assertThrows(Throwable.class,
				() -> callFresh("src/test/resources/bad-class-eventConfig.properties", "getProducer")));
	}
}
