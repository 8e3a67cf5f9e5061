/*
 * Feeds CRL segments, signed by the TestPki CA, to CilSegments and checks how it joins them into a
 * list of issued serial numbers. Each segment built by segment carries a critical
 * CilDistributionSegment extension and a CRL number equal to its version, and it lists one serial.
 * The test walks putSegment through its status codes for a waiting, complete, old and restarting
 * segment. It also checks the list of missing segments, isIssued for the serials, the switch to a
 * newer version and the errors for an outdated version or a CRL without the extension.
 */
package com.ixnemex.security.cil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.CrlEntry;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.TestPki;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.X509CrlImpl;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class CilSegmentsTest {

	/** A CIL segment: a CRL of the test CA with a critical CilDistributionSegment and a CRL number. */
	static X509CrlImpl segment(int version, int number, boolean complete, long serial) throws Exception {
		// The arguments are version, segment number, the complete flag and a last flag that the
		// test later reads back as isOnlyActivatedCerts, false here.
		Extension cds = new Extension(Oid.theCilDistributionSegment,
				new CilDistributionSegment(version, number, complete, false).toByteArray());
		cds.setCritical();
		// Each segment revokes the one serial given, dated now; its CRL number repeats the
		// version.
		return TestPki.crl(new CrlEntry[] { new CrlEntry(serial, new Date()) }, cds,
				new Extension(X509.theCrlNumber, new AsnInteger(version).toByteArray()));
	}

	@Test
	void collectsSegmentsIntoAConsistentCil() throws Exception {
		CilSegments cil = new CilSegments(TestPki.jdk("ca.pem"));
		// Before any segment arrives, segment 1 is reported missing.
		assertEquals(List.of(1), cil.missingSegments());
		X509CrlImpl first = segment(1, 1, true, 11);
		assertEquals(CilSegments.theSegmentWaiting, cil.putSegment(first));
		assertFalse(cil.isConsistent());
		assertEquals(List.of(2), cil.missingSegments());
		// Segment 2 completes version 1, so the list becomes consistent, nothing is missing, and
		// serials 11 and 22 count as issued.
		assertEquals(CilSegments.theSegmentOk, cil.putSegment(segment(1, 2, false, 22)));
		assertTrue(cil.isConsistent() && cil.isValid());
		assertNull(cil.missingSegments());
		assertTrue(cil.isIssued(BigInteger.valueOf(11)) && cil.isIssued(BigInteger.valueOf(22)));
		assertFalse(cil.isIssued(BigInteger.valueOf(33)));
		// Sending segment 1 of version 1 again is reported as old and changes nothing.
		assertEquals(CilSegments.theSegmentOld, cil.putSegment(first));
		// a newer version starts over, then completes
		assertEquals(CilSegments.theSegmentWaitingRestart, cil.putSegment(segment(2, 1, true, 33)));
		assertEquals(1, cil.getCilSegmentVersion());
		assertEquals(CilSegments.theSegmentOk, cil.putSegment(segment(2, 2, false, 44)));
		assertEquals(2, cil.getCilSegmentVersion());
		assertTrue(cil.isIssued(BigInteger.valueOf(33)) && !cil.isIssued(BigInteger.valueOf(22)));
		assertEquals("CIL version is old",
				assertThrows(CilException.class, () -> cil.putSegment(segment(1, 1, true, 1))).getMessage());

		// A plain CRL without the segment extension is rejected with its own message.
		X509CrlImpl plain = TestPki.crl(new CrlEntry[0]);
		assertEquals("CilDistributionSegment is missing",
				assertThrows(CilException.class, () -> new CilSegments().putSegment(plain)).getMessage());
		// Decodes the extension value of the first segment back into a CilDistributionSegment to
		// check the fields round trip.
		CilDistributionSegment cds = new CilDistributionSegment(first.getExtensions()
				.getExtension(Oid.theCilDistributionSegment).getData().getValue());
		assertTrue(cds.isCompleteSegment() && cds.getSegmentNumber() == 1 && !cds.isOnlyActivatedCerts());
	}
}
