/*
 * Accepts a notification whose type contains the configured text as a substring, ignoring case;
 * FilterFactory builds it for 'type=' terms.
 */
package com.ixnemex.mgmt.filter;

import java.io.Serializable;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;

public class TypeContains implements NotificationFilter, Serializable {
	private static final long serialVersionUID = 1026677167461087139L;

	private String value;
	public TypeContains(String v) {
		value = v;
	}
	public boolean isNotificationEnabled(Notification n) {
		// Unlike the other leaf filters, this one checks any Notification and does no
		// ID2Notification test.
		if( n.getType().toLowerCase().contains( value.toLowerCase() ) ) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "type=" + value ;
	}
}
