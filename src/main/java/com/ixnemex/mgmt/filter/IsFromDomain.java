/*
 * Accepts ID2Notification instances whose object name domain begins with the configured value;
 * FilterFactory builds it for 'domain=' terms.
 */
package com.ixnemex.mgmt.filter;

import com.ixnemex.mgmt.ID2Notification;

import java.io.Serializable;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;

public class IsFromDomain implements NotificationFilter, Serializable {
	private static final long serialVersionUID = 21869826202744905L;

	private String value;
	public IsFromDomain(String v) {
		value = v;
	}
	
	public boolean isNotificationEnabled(Notification n) {
		// startsWith is case-sensitive, so the value app matches domains app and apps.x but not
		// App; any other notification type fails the instanceof test.
		if( n instanceof ID2Notification && ((ID2Notification)n).getObjectName().getDomain().startsWith(value) ){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "domain=" + value ;
	}
}
