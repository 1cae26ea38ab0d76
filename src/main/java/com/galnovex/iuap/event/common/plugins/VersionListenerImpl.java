/*
 * Business listener whose doAction has an empty body, so an event routed here returns at once with
 * no effect and no error.
 */
package com.galnovex.iuap.event.common.plugins;

import com.galnovex.iuap.event.common.BusinessEvent;
import com.galnovex.iuap.event.common.BusinessException;
import com.galnovex.iuap.event.common.IBussinessListener;

public class VersionListenerImpl implements IBussinessListener {

	@Override
	public void doAction(BusinessEvent businessEvent) throws BusinessException {
		
	}

}
