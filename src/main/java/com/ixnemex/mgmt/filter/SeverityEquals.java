/*
 * Accepts ID2Notification instances whose severity in string form equals the configured text;
 * FilterFactory builds it for 'severity=' terms.
 */
package com.ixnemex.mgmt.filter;

import com.ixnemex.mgmt.ID2Notification;

import java.io.Serializable;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;

public class SeverityEquals implements NotificationFilter, Serializable {
	private static final long serialVersionUID = 6890190956042825116L;

	private String threshold;
	public SeverityEquals(String t) {
		threshold = t;
	}
	
	public boolean isNotificationEnabled(Notification n) {
		// Case is ignored, so a configured value differing only in letter case still matches; any
		// other notification type never does.
		if( n instanceof ID2Notification && ((ID2Notification)n).getSeverityAsString().equalsIgnoreCase(threshold) ){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "severity=" + threshold ;
	}
}
