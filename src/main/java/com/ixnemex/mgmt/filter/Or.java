/*
 * Passes a notification when either of two filters accepts it; FilterFactory builds it for '|',
 * the operator that binds most loosely.
 */
package com.ixnemex.mgmt.filter;

import java.io.Serializable;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;

public class Or implements NotificationFilter, Serializable {
	private static final long serialVersionUID = 7321414064561473890L;
	private NotificationFilter f1, f2;
	public Or(NotificationFilter nf1, NotificationFilter nf2) {
		f1 = nf1;
		f2 = nf2;
	}
	@Override
	public boolean isNotificationEnabled(Notification not) {
		// The || short-circuits, so the second filter runs only when the first one rejects.
		if( f1.isNotificationEnabled(not) || f2.isNotificationEnabled(not) ) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public String toString() {
		return "or( " + f1 + " , " + f2 + " )" ;
	}
}
