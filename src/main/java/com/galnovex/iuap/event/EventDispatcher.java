/*
 * Sends business events through the configured producer and starts the configured consumer's
 * listener, creating a new consumer only when none exists or the current one is not started.
 */
package com.galnovex.iuap.event;

import com.galnovex.iuap.event.common.BusinessEvent;
import com.galnovex.iuap.event.common.BusinessException;
import com.galnovex.iuap.event.common.EventConfigUtil;
import com.galnovex.iuap.event.common.ICustomer;
import com.galnovex.iuap.event.common.IProducer;

public class EventDispatcher {

	public static void fireEvent(BusinessEvent businessEvent)
			throws BusinessException {
		IProducer producer = EventConfigUtil.getProducer();
		producer.send(businessEvent);
	}

	public static void startListener() throws BusinessException {
		// The first unlocked check skips the lock once a started consumer exists. The recheck
		// under the lock stops two threads from each creating and starting one.
		if (customer == null || customer.isStart() == false) {
			synchronized (customerLockObj) {
				if (customer == null || customer.isStart() == false) {
					// getCustomer builds a new instance on each call, so a stopped consumer is
					// replaced rather than restarted.
					customer = EventConfigUtil.getCustomer();
					customer.startListener();
				}
			}

		}

	}

	private static Object customerLockObj = new Object();
	private static volatile ICustomer customer;
}
