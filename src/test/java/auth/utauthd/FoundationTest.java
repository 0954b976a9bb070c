/*
 * Tests three building blocks in the test's own JVM: Mutex deadlock detection, the timeout of a
 * WatchIORequest on an idle server socket, and AuthClassLoader loading a jar of freshly compiled
 * classes. The start and waitUntilWaiting helpers let a test act only after another thread has
 * actually blocked on a lock.
 */
package auth.utauthd;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * What terminals, sessions and modules rest on: the terminal lock, the input watcher and the
 * module class loader.
 */
public class FoundationTest {

    /**
     * Runs r in a thread of its own, started.
     */
    static Thread start(Runnable r) {
	// A daemon thread left blocked by a failed test cannot keep the JVM from exiting.
	Thread t = new Thread(r);
	t.setDaemon(true);
	t.start();
	return t;
    }

    static void waitUntilWaiting(Thread t) throws Exception {
	// Polls up to 100 times at 50 ms, about 5 seconds, and fails if the thread is then running,
	// timed-waiting or finished.
	for (int i = 0; i < 100 && t.getState() != Thread.State.WAITING; i++)
	    Thread.sleep(50);
	assertEquals(Thread.State.WAITING, t.getState());
    }

    @Test
    public void deadlockIsRefusedAndLeavesNoFalseAlert() throws Exception {
	final Mutex m1 = new Mutex();
	final Mutex m2 = new Mutex();
	final Mutex m3 = new Mutex();
	// Taking m2 and m3 first makes thread a block on m2 and, later, thread c block on m3.
	m2.lock();
	m3.lock();
	// a holds m1 and waits for m2, which this thread holds.
	Thread a = start(new Runnable() {
		public void run() {
		    try {
			m1.lock();
			m2.lock();
			m2.unlock();
			m1.unlock();
		    } catch (DeadlockException e) {
		    }
		}
	    });
	// Only once a is waiting on m2 does locking m1 here close a cycle: this thread holds m2 and
	// would wait for m1, which a holds.
	waitUntilWaiting(a);
	try {
	    m1.lock();
	    fail("no deadlock alert");
	} catch (DeadlockException expected) {
	}
	// Releasing m2 lets a finish and release m1, so c can take m1 next.
	m2.unlock();
	a.join(5000);

	// This thread still holds m3 and waits for nothing: another thread just waits for it.
	final Exception[] failure = {null};
	Thread c = start(new Runnable() {
		public void run() {
		    try {
			m1.lock();
			m3.lock();
			m3.unlock();
			m1.unlock();
		    } catch (Exception e) {
			failure[0] = e;
		    }
		}
	    });
	// c holds m1 and waits on m3, while this thread holds m3 but waits for nothing, so there is no
	// cycle and no alert may be raised.
	waitUntilWaiting(c);
	m3.unlock();
	c.join(5000);
	assertNull(failure[0]);
    }

    @Test
    public void expiredRequestThatStaysIsCalledOnce() throws Exception {
	final int[] calls = {0};
	// Port 0 picks a free port; nothing ever connects, so only the timeout can call the listener.
	ServerSocket ss = new ServerSocket(0);
	WatchIORequest r = new WatchIORequest(ss, WatchIO.INPUT, new WatchIOListener() {
		public boolean watchIOEvent(short revents, Object arg) {
		    synchronized (calls) {
			calls[0]++;
			// Stays watched, but a watcher that keeps calling is stopped here.
			return calls[0] < 100;
		    }
		}
	    }, false, "test");
	// A 200 ms timeout and a 1500 ms sleep span seven timeout periods, yet the listener must run
	// only once.
	r.setTimeout(200);
	WatchIO.add(r);
	Thread.sleep(1500);
	synchronized (calls) {
	    assertEquals(1, calls[0]);
	}
	WatchIO.remove(r);
	ss.close();
    }

    @Test
    public void jarClassExtendingALaterOneLoads() throws Exception {
	File dir = Files.createTempDirectory("module").toFile();
	File src = new File(dir, "auth/module/Sub");
	src.mkdirs();
	// A extends B and comes before it in the array, so A's entry precedes B's in the jar.
	String[][] classes = {{"A", "public class A extends B {}"},
			      {"B", "public class B {}"},
			      {"Sub", "public class Sub { public static Object make() { return new A(); } }"}};
	String[] args = new String[classes.length + 2];
	args[0] = "-d";
	args[1] = dir.getPath();
	for (int i = 0; i < classes.length; i++) {
	    File f = new File(src, classes[i][0] + ".java");
	    Daemon.write(f, "package auth.module.Sub;\n" + classes[i][1] + "\n");
	    args[i + 2] = f.getPath();
	}
	// With null streams the compiler reports to the standard streams; 0 means every source
	// compiled.
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
	File mods = new File(dir, "mods");
	mods.mkdirs();
	JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(mods, "Sub.jar")));
	for (int i = 0; i < classes.length; i++) {
	    String name = "auth/module/Sub/" + classes[i][0] + ".class";
	    jar.putNextEntry(new ZipEntry(name));
	    jar.write(Files.readAllBytes(new File(dir, name).toPath()));
	    jar.closeEntry();
	}
	jar.close();

	// Calling make creates an A, so the loader must find A and then its superclass B in the jar.
	Class c = new AuthClassLoader(mods.getPath()).loadClass("auth.module.Sub.Sub");
	assertEquals("auth.module.Sub.A", c.getMethod("make").invoke(null).getClass().getName());
    }
}
