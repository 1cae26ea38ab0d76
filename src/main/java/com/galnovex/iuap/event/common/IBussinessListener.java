/*
 * Contract for a plugin that handles a business event, reporting failure as BusinessException.
 */
package com.galnovex.iuap.event.common;

/**
 * 插件接口，该类的实现类即业务处理类
 */
public interface IBussinessListener {
	
	void doAction(BusinessEvent event) throws BusinessException;
}
