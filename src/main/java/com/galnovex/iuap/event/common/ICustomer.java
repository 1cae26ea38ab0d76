/*
 * Contract for a message consumer whose listening can be started, stopped and queried.
 */
package com.galnovex.iuap.event.common;

public interface ICustomer {

	public void startListener() throws BusinessException;
	
	public void stopListener();
	
	public boolean isStart();

}
