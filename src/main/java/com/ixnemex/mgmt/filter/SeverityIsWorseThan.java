/*
 * Accepts ID2Notification instances whose numeric severity is strictly above the level named by
 * the configured text; FilterFactory builds it for 'severity>' terms.
 */
package com.ixnemex.mgmt.filter;

import com.ixnemex.mgmt.ID2Notification;
import com.ixnemex.mgmt.NoSuchSeverityLevelException;

import java.io.Serializable;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;

public class SeverityIsWorseThan implements NotificationFilter, Serializable {
	private static final long serialVersionUID = 9133647842964363743L;

	private String threshold;
	public SeverityIsWorseThan(String severity) {
		threshold = severity;
	}
	
	public boolean isNotificationEnabled(Notification n) {
		if( n instanceof ID2Notification ){
			ID2Notification in = (ID2Notification)n;

			try {
				// The threshold name is resolved against each notification's own class on every
				// call, so the same text may map to different numbers per class; an equal severity
				// is rejected.
				if( in.getSeverity() <= ID2Notification.getSeverity(in.getNotificationClass(), threshold) ) {
					return false;
				} else {
					return true;
				}
			} catch (NoSuchSeverityLevelException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "severity>" + threshold ;
	}
}
