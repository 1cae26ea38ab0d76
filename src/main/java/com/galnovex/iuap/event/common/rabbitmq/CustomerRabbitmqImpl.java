/*
 * Consumer entry point: startListener launches one CustomerRabbitmqTask, whose timer then keeps
 * consumers alive, and records that the start succeeded; stopListener leaves that timer running.
 */
package com.galnovex.iuap.event.common.rabbitmq;

import com.galnovex.iuap.event.common.BusinessException;
import com.galnovex.iuap.event.common.ICustomer;

/**
 * RabbitMQ消费者
 * 
 *
 */
public class CustomerRabbitmqImpl implements ICustomer {

	private boolean isStart;

	@Override
	public void startListener() throws BusinessException {
		new CustomerRabbitmqTask().startListener();
		isStart = true;
	}

	@Override
	public void stopListener() {
		// do nothing
	}

	@Override
	public boolean isStart() {
		return isStart;
	}
}
