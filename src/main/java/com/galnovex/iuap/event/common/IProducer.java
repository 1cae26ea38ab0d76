/*
 * Contract for sending one business event, reporting failure as BusinessException.
 */
package com.galnovex.iuap.event.common;

public interface IProducer {

	public void send(BusinessEvent event) throws BusinessException;
	
}
