/*
 * Serializable value object for one business event. It holds a source ID and an event type,
 * optionally a tenant code and a serializable payload, and a random UUID fixed when the object is
 * built. The source ID and event type joined together form the key EventConfigUtil uses to look up
 * target nodes and listeners for the event.
 */
package com.galnovex.iuap.event.common;

import java.io.Serializable;
import java.util.UUID;

public class BusinessEvent implements Serializable {
	private static final long serialVersionUID = 20160309001L;
	private String sourceID;
	private String eventType;
	private String tenantCode;
	/**
	 * Limited to Serializable so the whole event, payload included, can be serialized.
	 */
	private Serializable userObject;
	/**
	 * Set once per instance at creation and given no setter, so the ID stays fixed and travels
	 * with the event when it is serialized.
	 */
	private String uuid = UUID.randomUUID().toString();

	public BusinessEvent() {
		super();
	}

	public BusinessEvent(String sourceID, String eventType) {
		super();
		this.sourceID = sourceID;
		this.eventType = eventType;
	}

	public BusinessEvent(String sourceID, String eventType, String tenantCode) {
		super();
		this.sourceID = sourceID;
		this.eventType = eventType;
		this.tenantCode = tenantCode;
	}

	public BusinessEvent(String sourceID, String eventType, String tenantCode,
			Serializable userObject) {
		super();
		this.sourceID = sourceID;
		this.eventType = eventType;
		this.tenantCode = tenantCode;
		this.userObject = userObject;
	}

	public BusinessEvent(String sourceID, String eventType,
			Serializable userObject) {
		super();
		this.sourceID = sourceID;
		this.eventType = eventType;
		this.userObject = userObject;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public Serializable getUserObject() {
		return userObject;
	}

	public void setUserObject(Serializable userObject) {
		this.userObject = userObject;
	}

	public String getUuid() {
		return uuid;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	@Override
	public String toString() {
		return "BusinessEvent [sourceID=" + sourceID + ", eventType="
				+ eventType + ", tenantCode=" + tenantCode + ", userObject="
				+ userObject + ", uuid=" + uuid + "]";
	}
}
