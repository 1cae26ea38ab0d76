/*
 * Checked exception declared by the event module's configuration, send and listener methods,
 * optionally wrapping an underlying cause.
 */
package com.galnovex.iuap.event.common;

public class BusinessException extends Exception {

	/**
	 * 业务异常
	 */
	private static final long serialVersionUID = 7594516256316988682L;

	public BusinessException() {
		super();
	}

	public BusinessException(String errorMsg) {
		super(errorMsg);
	}
	
	public BusinessException(String errorMsg, Throwable throwObj){
		super(errorMsg, throwObj);
	}

}
