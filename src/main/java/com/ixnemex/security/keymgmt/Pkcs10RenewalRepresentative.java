/*
 * Publishes the renewal keeper's management notifications for one certificate subject. The
 * constructor registers itself under an object name built from the local host address and the
 * quoted subject. It then fills the notification table with one entry per event id, each carrying
 * a category, a level and a message template. The keeper fires entries by id and passes argument
 * arrays whose entries line up with the {0} and {1} placeholders.
 */
package com.ixnemex.security.keymgmt;

import com.ixnemex.mgmt.Broadcaster;
import com.ixnemex.mgmt.ID2Notification;

import java.net.InetAddress;
import java.util.Hashtable;

import se.jalrelin.javax.management.ObjectName;

public class Pkcs10RenewalRepresentative extends Broadcaster {

	public static final String theThreadStarted = "id2.keymgmt.pkcs10.threadStarted";

	public static final String theSuccess = "id2.keymgmt.pkcs10.success";

	public static final String theNoCertFoundFailure = "id2.keymgmt.pkcs10.noCertFoundFailure";

	public static final String theRequestFailure = "id2.keymgmt.pkcs10.requestFailure";

	public static final String theCommunicationFailure = "id2.keymgmt.pkcs10.communicationFailure";

	public static final String theResponseFailure = "id2.keymgmt.pkcs10.responseFailure";

	public static final String theCertReplacementFailure = "id2.keymgmt.pkcs10.certReplacementFailure";

	public static final String theNextRenewalDate = "id2.keymgmt.pkcs10.nextRenewalDate";

	public static final String theBeginRenewalProcess = "id2.keymgmt.pkcs10.beginRenewalProcess";

	public Pkcs10RenewalRepresentative(String subjectDn) {
		// The subject is quoted once here, so the object name and every message show it in quotes.
		subjectDn = "\"" + subjectDn + "\"";
		try {
			String myInetAddress = InetAddress.getLocalHost().getHostAddress();
			Hashtable<String, String> t = new Hashtable<String, String>();
			t.put("type", "Pkcs10Renewal");
			t.put("host", myInetAddress);
			t.put("subject", subjectDn);
			t.put("type", "PKCS#10 renewal for " + subjectDn);
			t.put("displayName", "PKCS#10 renewal for " + subjectDn);
			// A failure in the host lookup or in building the name is swallowed, so the
			// notification entries below are still registered.
			super.init(new ObjectName(null, t));
		} catch (Exception ignore) {
		}
		int notice = 2;
		String trace = "trace";
		String oper = "oper";
		// Only the thread-start event uses the oper category; every other event is trace. Failures
		// use level 3, the next-renewal estimate uses level 1, and the remaining events use level
		// 2.
		myNotificationTable.put(theThreadStarted, new ID2Notification(this, oper, notice, theThreadStarted,
				"Certificate " + subjectDn + " marked for periodic renewal using PKCS#10", myObjectName));
		myNotificationTable.put(theBeginRenewalProcess, new ID2Notification(this, trace, notice,
				theBeginRenewalProcess, "Starting PKCS#10 renewal process for " + subjectDn, myObjectName));
		myNotificationTable.put(theNoCertFoundFailure, new ID2Notification(this, trace,
				3, theNoCertFoundFailure, "Could not find certificate for " + subjectDn
						+ ". Message from underlying system: {0}", myObjectName));
		// This template has no subject, and its {0} receives the due date as text.
		myNotificationTable.put(theNextRenewalDate, new ID2Notification(this, trace, 1,
				theNextRenewalDate, "Next estimated certificate renewal: {0}", myObjectName));
		myNotificationTable.put(theCertReplacementFailure, new ID2Notification(this, trace,
				3, theCertReplacementFailure,
				"Could not replace old certificate " + subjectDn + " with renewed copy : {0}", myObjectName));
		myNotificationTable.put(theCommunicationFailure, new ID2Notification(this, trace,
				3, theCommunicationFailure, "Unable to renew certificate for " + subjectDn
						+ " when talking to {0} : {1}", myObjectName));
		myNotificationTable.put(theRequestFailure, new ID2Notification(this, trace, 3,
				theRequestFailure, "Unable to create PKCS#10 request for " + subjectDn + " : {0}", myObjectName));
		myNotificationTable.put(theResponseFailure, new ID2Notification(this, trace, 3,
				theResponseFailure, "No matching certificate for " + subjectDn + " in response from {0}", myObjectName));
		myNotificationTable.put(theSuccess, new ID2Notification(this, trace, notice, theSuccess, "Successfully renewed "
				+ subjectDn + " using PKCS#10", myObjectName));
	}
}
