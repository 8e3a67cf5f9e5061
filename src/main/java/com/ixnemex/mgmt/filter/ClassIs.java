/*
 * Accepts only ID2Notification instances whose notification class, or class and subclass joined by
 * a dot, equals the configured value exactly; FilterFactory creates it for 'class=' terms, and any
 * other notification type is rejected.
 */
package com.ixnemex.mgmt.filter;

import com.ixnemex.mgmt.ID2Notification;

import java.io.Serializable;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;

public class ClassIs implements NotificationFilter, Serializable {
	private static final long serialVersionUID = 7369823035876209675L;
	private String value;
	public ClassIs(String v) {
		value = v;
	}
	
	public boolean isNotificationEnabled(Notification n) {
		if( n instanceof ID2Notification ){
			if( ((ID2Notification)n).getNotificationClass().equals(value) ) {
				return true;
			} else {
				ID2Notification not = (ID2Notification)n;
				// For class agent and subclass status the joined text is agent.status, so a value
				// of agent.status matches here after the plain class comparison failed; both
				// comparisons are case-sensitive.
				String classSubClass = not.getNotificationClass() + "." +not.getNotificationSubClass();
				if( classSubClass.equals(value) ) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "class=" + value ;
	}
}
