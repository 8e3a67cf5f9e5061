/*
 * Tests FilterFactory's parser of filter expressions against two notifications, an oper.disk
 * warning in domain application and an audit fail of type agent.servicestatus in domain sys.
 * Expressions combine class, severity, type and domain tests using =, < and >, joined by !, & and
 * | and grouped with parentheses. FilterFactory.init adds named filter definitions from a
 * ConfigNode, each naming a filter class and its operator.
 */
package com.ixnemex.mgmt.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.mgmt.ID2Notification;
import com.ixnemex.util.config.tree.ConfigNode;

import org.junit.jupiter.api.Test;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.ObjectName;

class FilterFactoryTest {

	static final Notification theDiskWarning = new ID2Notification("src", "oper.disk", 3, "app.disk.Full", "m", new ObjectName("application", "type=x"));
	static final Notification theAuditFail = new ID2Notification("src", "audit", 4, "agent.servicestatus", "m", new ObjectName("sys", "type=y"));

	/**
	 * A new filter is parsed for each notification; the result is {disk warning, audit fail}.
	 */
	static boolean[] match(String filter) throws Exception {
		return new boolean[] {FilterFactory.getFilter(filter).isNotificationEnabled(theDiskWarning),
				FilterFactory.getFilter(filter).isNotificationEnabled(theAuditFail)};
	}

	@Test
	void filtersFromStrings() throws Exception {
		// The expected results show class, type and domain matching on part of their value ("oper"
		// for oper.disk, "app" for application), with type also ignoring case.
		assertArrayEquals(new boolean[] {true, false}, match("class=oper"));
		assertArrayEquals(new boolean[] {true, false}, match("class=oper.disk"));
		assertArrayEquals(new boolean[] {true, false}, match("severity=warning"));
		// severities are read in each notification's class: audit 4 is "fail"
		assertArrayEquals(new boolean[] {false, true}, match("severity=fail"));
		// severity<error keeps the warning and drops the audit fail, and severity>warning does the
		// reverse.
		assertArrayEquals(new boolean[] {true, false}, match("severity<error"));
		assertArrayEquals(new boolean[] {false, true}, match("severity>warning"));
		assertArrayEquals(new boolean[] {true, false}, match("type=DISK.full"));
		assertArrayEquals(new boolean[] {true, false}, match("domain=app"));
		assertArrayEquals(new boolean[] {false, true}, match(" ! class = oper "));
		// & binds tighter than |, parentheses regroup
		assertEquals("or( class=a , and( class=b , not( class=c ) ) )", FilterFactory.getFilter("class=a|class=b&!class=c").toString());
		assertEquals("and( or( class=a , class=b ) , class=c )", FilterFactory.getFilter("(class=a|class=b)&class=c").toString());
		// Read as (class=oper&domain=app)|severity=fail, so each notification passes one side.
		assertArrayEquals(new boolean[] {true, true}, match("class=oper&domain=app|severity=fail"));
		// The disk warning is oper but neither sys nor fail, and the audit notification is not
		// oper.
		assertArrayEquals(new boolean[] {false, false}, match("class=oper&(domain=sys|severity=fail)"));
		// no filter, and the default that keeps heartbeats out
		assertNull(FilterFactory.getFilter("NONE"));
		// The audit notification is dropped here because it carries the heartbeat type
		// agent.servicestatus.
		assertArrayEquals(new boolean[] {true, false}, match(null));
		assertArrayEquals(new boolean[] {true, false}, match(" "));
	}

	@Test
	void malformedFiltersAndDefinitions() throws Exception {
		// Cases: unbalanced parentheses on either side, an unknown key, a trailing &, a missing
		// key, a filter directly followed by "(", and empty parentheses.
		for (String bad : new String[] {"(class=a", "class=a)", "colour=red", "class=a&", "=a", "class=a(class=b)", "()"}) {
			assertThrows(IllegalArgumentException.class, () -> FilterFactory.getFilter(bad), bad);
		}
		ConfigNode defs = new ConfigNode();
		defs.set("sub.class", TypeContains.class.getName());
		defs.set("sub.operator", "<");
		// "sub" now names a TypeContains filter used with "<", so "sub<servicestatus" matches the
		// agent.servicestatus type.
		FilterFactory.init(defs);
		assertTrue(FilterFactory.getFilter("sub<servicestatus").isNotificationEnabled(theAuditFail));
		defs.set("sub.operator", "~");
		// init rejects an operator other than =, < or >, and a class such as String that is not a
		// filter.
		assertThrows(IllegalArgumentException.class, () -> FilterFactory.init(defs));
		defs.set("sub.operator", "=");
		defs.set("sub.class", "java.lang.String");
		assertThrows(IllegalArgumentException.class, () -> FilterFactory.init(defs));
	}

	@Test
	void operatorsWithoutTheirOperandsAreRejected() {
		// Each case has an operator without its operand: ! after a complete filter, & or | at the
		// start, and & right after "(".
		for (String bad : new String[] {"class=a!class=b", "&class=a", "|class=a", "class=a|(&class=b)"}) {
			assertThrows(IllegalArgumentException.class, () -> FilterFactory.getFilter(bad), bad);
		}
	}
}
