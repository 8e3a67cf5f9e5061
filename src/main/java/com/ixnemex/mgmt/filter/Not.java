/*
 * Inverts another filter's verdict; FilterFactory wraps the operand after '!' in it, so the
 * default filter !type=agent.servicestatus accepts any notification whose type lacks that text.
 */
package com.ixnemex.mgmt.filter;

import java.io.Serializable;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;

public class Not implements NotificationFilter, Serializable {
	private static final long serialVersionUID = 8060092170291670047L;
	private NotificationFilter f ;
	public Not(NotificationFilter nf) {
		f = nf ;
	}
	@Override
	public boolean isNotificationEnabled(Notification not) {
		if( !f.isNotificationEnabled(not) ) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public String toString() {
		return "not( " + f + " )" ;
	}
}
