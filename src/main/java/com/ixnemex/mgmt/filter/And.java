/*
 * Combines two filters so a notification passes only when both accept it; FilterFactory builds one
 * for each '&', with the left operand as the first filter.
 */
package com.ixnemex.mgmt.filter;

import java.io.Serializable;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;

public class And implements NotificationFilter, Serializable {
	private static final long serialVersionUID = 1793061073260637543L;
	private NotificationFilter f1, f2;
	public And(NotificationFilter nf1, NotificationFilter nf2) {
		f1 = nf1;
		f2 = nf2;
	}
	@Override
	public boolean isNotificationEnabled(Notification not) {
		// The && short-circuits, so the second filter is never consulted for a notification the
		// first one rejects.
		if( f1.isNotificationEnabled(not) && f2.isNotificationEnabled(not) ) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public String toString() {
		return "and( " + f1 + " , " + f2 + " )" ;
	}
}
