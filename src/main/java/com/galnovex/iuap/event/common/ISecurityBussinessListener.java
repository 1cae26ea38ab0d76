/*
 * Listener adding doBackAction, which takes the event but declares no checked exception.
 */
package com.galnovex.iuap.event.common;

public interface ISecurityBussinessListener extends IBussinessListener {

	void doBackAction(BusinessEvent event);
}
