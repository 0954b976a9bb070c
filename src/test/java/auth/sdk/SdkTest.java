/*
 * Tests the sdk helpers: Queue ordering and blocking by priority, synchronous JobQueue submission,
 * getopt-style ParseOptions, Syslog name mapping and Utils.addr_normalize.
 */
package auth.sdk;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

public class SdkTest {

    @Test
    public void highPriorityTasksGoFirstAndLowWaitsForLow() throws Exception {
	Queue q = new Queue();
	Task low1 = new Task(null, "low1", false);
	Task high = new Task(null, "high", true);
	Task low2 = new Task(null, "low2", false);
	q.put(low1);
	q.put(high);
	q.put(low2);
	// getHighPriorityJobs takes a high task first and falls back to the oldest low one, so low1
	// follows high and get returns what remains.
	assertSame(high, q.getHighPriorityJobs());
	assertSame(low1, q.getHighPriorityJobs());
	assertSame(low2, q.get());

	final Queue q2 = new Queue();
	final Task[] got = new Task[1];
	// getLowPriorityJobs blocks on the empty queue, and adding a high task must not wake it with
	// that task.
	Thread t = new Thread() {
	    public void run() {
		got[0] = q2.getLowPriorityJobs();
	    }
	};
	t.start();
	Task high2 = new Task(null, "high2", true);
	q2.put(high2);
	Thread.sleep(200);
	assertNull(got[0]);
	Task low3 = new Task(null, "low3", false);
	q2.put(low3);
	// The timed join keeps a lost handoff from hanging the test; the assertion then fails instead.
	t.join(2000);
	assertSame(low3, got[0]);
	// high2 was left queued for other takers.
	assertSame(high2, q2.get());
    }

    @Test
    public void syncJobRethrowsItsException() throws Exception {
	JobQueue jq = new JobQueue("test");
	final Vector ran = new Vector();
	// The listener acts as the worker: it invokes the entry's method reflectively and stores the
	// result or the exception in the entry.
	TaskListener l = new TaskListener() {
	    public void taskEvent(Object o) {
		JobQueueEntry e = (JobQueueEntry) o;
		try {
		    e.result = e.method.invoke(e.param, e.args);
		} catch (Exception x) {
		    e.exception = x;
		}
		ran.addElement(e);
	    }
	};
	Method parse = Integer.class.getMethod("parseInt", new Class[] {String.class});
	// With the last argument true, submit returns after the listener has run, so the result is
	// already set.
	JobQueueEntry ok = jq.submit(l, null, parse, new Object[] {"42"}, true);
	assertEquals(new Integer(42), ok.result);
	try {
	    // parseInt("x") throws NumberFormatException, which Method.invoke wraps and submit
	    // rethrows.
	    jq.submit(l, null, parse, new Object[] {"x"}, true);
	    fail("exception not rethrown");
	} catch (java.lang.reflect.InvocationTargetException expected) {
	}
	// Both jobs ran, even though the second one failed.
	assertEquals(2, ran.size());
    }

    @Test
    public void optionsInOrderWithArgumentsAndErrors() {
	// In "c:p:w" a letter followed by ':' takes an argument, either as the next word (-c a.props)
	// or attached (-p7); keys come back in command-line order.
	ParseOptions po = new ParseOptions(new String[] {"-w", "-c", "a.props", "-p7", "rest"}, "c:p:w");
	Vector keys = list(po.keys());
	assertEquals("[w, c, p]", keys.toString());
	// An option without an argument maps to null.
	assertNull(po.getValue(new Character('w')));
	assertEquals("a.props", po.getValue(new Character('c')));
	assertEquals("7", po.getValue(new Character('p')));
	assertNull(po.errorOpt);

	// An unknown option or a missing argument becomes the key '?', and errorOpt holds the
	// offending word.
	ParseOptions unknown = new ParseOptions(new String[] {"-x"}, "c:p:w");
	assertEquals("[?]", list(unknown.keys()).toString());
	assertEquals("-x", unknown.errorOpt);
	ParseOptions missing = new ParseOptions(new String[] {"-w", "-c"}, "c:p:w");
	assertEquals("[w, ?]", list(missing.keys()).toString());
	assertEquals("-c", missing.errorOpt);
    }

    @Test
    public void syslogNamesAndUnknownNames() {
	// Facility codes are the syslog numbers shifted left by 3: daemon 3 gives 24 and local0 16
	// gives 128.
	assertEquals(24, Syslog.mapFacility("daemon"));
	assertEquals(128, Syslog.mapFacility("local0"));
	assertEquals(0, Syslog.mapPriority("emerg"));
	assertEquals(7, Syslog.mapPriority("debug"));
	assertEquals(Syslog.OFF, Syslog.mapPriority("OFF"));
	try {
	    Syslog.mapPriority("loud");
	    fail();
	} catch (IllegalArgumentException expected) {
	}
	try {
	    Syslog.mapFacility("nowhere");
	    fail();
	} catch (IllegalArgumentException expected) {
	}
    }

    @Test
    public void addressesAreCanonical() {
	// An IPv4-mapped address becomes dotted IPv4, and IPv6 is lowercased with its longest zero run
	// written as "::" (the run of three in fe80, not the run of two).
	assertEquals("10.1.2.3", Utils.addr_normalize("::ffff:10.1.2.3"));
	assertEquals("::1", Utils.addr_normalize("0:0:0:0:0:0:0:1"));
	assertEquals("fe80::1:0:0:2", Utils.addr_normalize("FE80:0:0:0:1:0:0:2"));
	assertEquals("2001:db8:0:1::", Utils.addr_normalize("2001:db8:0:1:0:0:0:0"));
	assertEquals("127.0.0.1", Utils.addr_normalize("127.0.0.1"));
    }

    /**
     * Collects the enumeration so toString can be compared in order.
     */
    private static Vector list(Enumeration e) {
	Vector v = new Vector();
	while (e.hasMoreElements())
	    v.addElement(e.nextElement());
	return v;
    }
}
