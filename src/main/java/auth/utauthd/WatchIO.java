package auth.utauthd;

import auth.sdk.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * Generic facility to watch object input.
 *
 * <p>
 * A thread started when this class is loaded waits
 * for input and calls the objects' association listener methods.
 */
public class WatchIO implements Runnable, WatchIOListener {

	/**
	 * One of the event bits in the mask attribute
	 * of a WatchIORequest object.
	 * Set in the mask, this tells the thread to wait
	 * for the target object to present input.
	 */
	public static final short INPUT = 0x0001;

	/**
	 * INCREMENT must stay a power of two for the rounding mask in doAdd.
	 */
	private static final int FIRSTLIMIT = 32;
	private static final int INCREMENT = 1024;

	/**
	 * Requests indexed by file descriptor,
	 * with null elements where none is registered.
	 */
	private WatchIORequest [] mapping = new WatchIORequest [FIRSTLIMIT];

	/**
	 * An object encapsulating a multiplexing mechanism.
	 */
	private Poller mux;

	/**
	 * File descriptors reported by the multiplexer.
	 */
	private int [] fds = new int [FIRSTLIMIT];

	/**
	 * List of revents corresponding to the reported file descriptors.
	 */
	private short [] revents = new short [FIRSTLIMIT];

	/**
	 * Requests with a pending expiry time. first() is taken as the next to expire.
	 */
	private TreeSet timeSortedList = new TreeSet();

	/**
	 * Only one WatchIO object runs in the JVM.
	 */
	private static WatchIO watcher;

	/**
	 * Reference to the thread running the run() method.
	 */
	private static Thread thread;

	/**
	 * Handshake between run() and other threads. inhibitUpdates closes the window while run()
	 * polls, and updatesPending makes run() wait until callers finish.
	 */
	private Object inhibitUpdatesLock = new Object();
	private boolean inhibitUpdates = false;
	private Object updatesPendingLock = new Object();
	private int updatesPending = 0;

	/**
	 * Self-pipe: a byte written to the out end wakes run() from waitMultiple.
	 */
	FileInputStream alertInStream;		// Pipe
	FileOutputStream alertOutStream;	// Pipe
	FileDescriptor pipeIn;
	int pipeInFDN;

	/**
	 * Instantiate the run() method in a separate thread.
	 */
	static {
		// Loaded before the constructor, which calls the native pipe().
		System.loadLibrary( "watchio" );
		if ( watcher == null ) {
			watcher = new WatchIO();
			thread = new Thread( watcher, "WatchIO" );
			thread.start();
		}
	}

	/**
	 * Constructor.  Only called when class
	 * is loaded in JVM.
	 */
	private WatchIO()
	{
		for ( int i = 0; i < mapping.length; i++ ) {
			mapping[ i ] = null;
			fds[ i ] = 0;
			revents[ i ] = 0;
		}

		try {
			mux = new Poller();
		} catch ( Exception e ) {
			Log.unexpectedError(
				"Cannot initializer Poller object"
			);
			System.exit( 1 );
		}

		// Setup a pipe to interrupt thread data acquisition
		int [] alertInOut = pipe();
		// alertInOut[0] is the input pipe fd,
		// alertInOut[1] is the output pipe fd

		Class fdClass = null;
		Field fField = null;

		try {
			fdClass = Class.forName( "java.io.FileDescriptor" );
		} catch ( ClassNotFoundException e ) {
			Log.unexpectedError(
				"program error: " + e
			);
			System.exit( 1 );
		}

		try {
			// The raw descriptors from pipe() are set into FileDescriptor's private "fd" field so
			// ordinary streams can use them.
			fField = fdClass.getDeclaredField( "fd" );
		} catch ( NoSuchFieldException e ) {
			Log.unexpectedError(
				"program error: " + e
			);
			System.exit( 1 );
		}

		fField.setAccessible( true );

		// Put the output pipe file descriptor
		// into a stream for use by the alert() method.
		FileDescriptor fd = new FileDescriptor();

		try {
			fField.set( fd, new Integer( alertInOut[ 1 ] ));
		} catch ( IllegalAccessException e ) {
			Log.unexpectedError(
				"program error: " + e
			);
		}

		alertOutStream = new FileOutputStream( fd );	// Pipe

		// Make a WatchIORequest for the read end
		// of the pipe. This uses the watchIOEvent
		// method of this class to remove the
		// "alert" condition.

		pipeIn = new FileDescriptor();
		pipeInFDN = alertInOut[ 0 ];

		try {
			fField.set( pipeIn, new Integer( pipeInFDN ));
		} catch ( IllegalAccessException e ) {
			Log.unexpectedError(
				"program error: " + e
			);
		}
		alertInStream = new FileInputStream( pipeIn );	// Pipe

		try {
			doAdd( new WatchIORequest(
				alertInStream.getFD(),		// Pipe
				INPUT,
				this,					// WatchIOListener
				false,
				"alert"					// Label
			));
		} catch (Exception e) {
			Log.unexpectedError( e.toString() );
			System.exit( 1 );
		}
	}

	/**
	 * Registers the request with the multiplexer to watch for input on its fd.
	 */
	private synchronized void doAdd(WatchIORequest request)
	{
		int fd;
		try {
			// The returned fd number is the index into mapping.
			fd = mux.add( request.getFdObj(), request.mask );
		} catch ( Exception e ) {
			Log.unexpectedError(
				"WatchIO.doAdd: " +
				"cannot add wl socket to mux: " + e
			);
			fd = -1; System.exit( 1 );
		}

		// If the "mapping" array is full, make a large one.
		if ( mapping.length < (fd+1) )
		{
			// Round fd+1 up to the nearest 1k
			int newSize = (fd+INCREMENT) & ~(INCREMENT-1);

			WatchIORequest newMap[] = new WatchIORequest[newSize];
			for ( int i = 0; i < mapping.length; i++ ) {
				newMap[i] = mapping[i];
				mapping[i] = null;
			}
			mapping = newMap;
		}

		if ( request == null )
		{
			Log.unexpectedError( "add null WatchIORequest!" );
			System.exit( 1 );
		}
		mapping[fd] = request;

		// Push the new request onto the time sorted queue
		if ( request.resetExpiryTime() )
		{
			synchronized ( request )
			{
				request.busy = true;
				timeSortedList.add( request );
			}
		}
	}

	/**
	 * Stops watching for input on the request's fd.
	 */
	private synchronized void doRemove(WatchIORequest request)
	{
		if ( request == null )
		{
			Log.unexpectedError( "WatchIO.doRemove(null)" );
			return;
		}

		if ( request.isActiveAlarm() )
		{
			synchronized ( request )
			{
				request.busy = false;
				timeSortedList.remove( request );
			}
		}

		int fd = request.getFd();
		if ( fd == -1 )
		{
			Log.unexpectedError(
				"WatchIO.doRemove: cannot get fd for " + request
			);
			return;
		}

		WatchIORequest mapped = mapping[fd];
		FileDescriptor fdObj = request.getFdObj();

		// Clears the slot only if it still holds this same request, so a newer request on a reused
		// fd number stays registered.
		if ( (mapped != null) && (mapped.getFdObj() == fdObj) && (mapped == request) )
		{
			try {
				mux.remove( fdObj );
			} catch ( Exception e )
			{
				Log.unexpectedError( "WatchIO.doRemove: " + e );
				System.exit( 1 );
			}
			mapping[fd] = null;
		}
	}

	public void run()
	{
		int n;
		long then;
		WatchIORequest request;

		n = 0;
		then = 0;
		request = null;

		for ( ;; )
		{
			try {
				request = null;

				// Let anyone trying to add a request proceed
				synchronized ( inhibitUpdatesLock )
				{
					// Opens the window in which other threads run doAdd or doRemove.
					inhibitUpdates = false;
					inhibitUpdatesLock.notifyAll();
				}

				// Wait for anyone trying to add a request
				synchronized ( updatesPendingLock )
				{
					// Blocks until every caller counted in updatesPending has finished its update.
					while ( updatesPending > 0 )
					{
						try {
							updatesPendingLock.wait();
						} catch ( InterruptedException e ) {
							Log.unexpectedError(
								"updatesPendingLock intr"
							);
						}
					}
				}

				synchronized ( inhibitUpdatesLock )
				{
					// Closed again before polling, so the watched set does not change while run()
					// is in waitMultiple.
					inhibitUpdates = true;
					inhibitUpdatesLock.notifyAll();
				}

				// There may or may not be a watchdog alarm.
				// Without one the duration stays < 0
				// to wait until an input condition occurs.
				long duration = -1;
				try {
					request = (WatchIORequest) timeSortedList.first();
				} catch ( NoSuchElementException e2 ) {
					request = null;
				}
				if ( request != null ) {
					duration =
						request.getExpiryTime() -
						System.currentTimeMillis();
					if ( duration <= 0 ) {
						// This terminates the wait
						// almost immediately.
						duration = 1;
					}
					request = null;
				}

				try {
					n = mux.waitMultiple(
						fds,
						revents,
						duration
					);
				} catch ( Exception e ) {
					Log.unexpectedError(
						"WatchIO.run: " +
						"program error: " + e
					);
					System.exit(1);
				}

				// Get fresh timestamp for determining alarm expiration
				then = System.currentTimeMillis();

				for ( int i = 0; i < n; i++ )
				{
					if ( fds[i] == -1 )
					{
						// No descriptor for this entry
						continue;
					}

					if ( revents[i] == 0 )
					{
						Log.unexpectedError(
							"WatchIO.run: "+
							"revents=0"
						);
					}
					request = mapping[ fds[i] ];
					if ( request == null )
					{
						continue;
					}

					// Auto-remove requests are unregistered before their listener runs. They are
					// re-added only if it returns true. Other requests stay until their listener
					// returns false.
					if ( request.isAutoRemove() )
					{
						// Set fd out of active list
						doRemove( request );
					}

					if ( request.isExpired( then ) )
					{
						synchronized ( request )
						{
							request.busy = false;
							timeSortedList.remove( request );
						}
						// Bit 0x1000 tells the listener the request also expired. Timeout-only
						// events below carry 0x1000 alone.
						revents[i] |= 0x1000;
					}

					// Invoke custom code
					if ( request.listener.watchIOEvent(
						revents[i], request.arg
					)) {
						if ( request.isAutoRemove() )
						{
							request.resetExpiryTime();
							watcher.doAdd( request );
						}
					}
					else if ( ! request.isAutoRemove() )
					{
						doRemove( request );
					}
				}

				// Handle pending timeouts
				while (true) {
					try {
						request = (WatchIORequest) timeSortedList.first();
					} catch ( NoSuchElementException e2 ) {
						request = null;
					}
					if ( request == null || ! request.isExpired( then )) {
						// Let the multiplexer wait with the other descriptors
						break;
					}
					if ( request.isAutoRemove() )
					{
						// Set fd out of active list
						doRemove( request );
					}
					// Its alarm has gone off, as for an expired request above.
					synchronized ( request )
					{
						request.busy = false;
						timeSortedList.remove( request );
					}
					if ( request.listener.watchIOEvent(
						(short) 0x1000, request.arg
					)) {
						if ( request.isAutoRemove() )
						{
							request.resetExpiryTime();
							watcher.doAdd( request );
						}
					}
					else if ( ! request.isAutoRemove() )
					{
						doRemove( request );
					}
					// Loop back to catch next request
				}
			}
			catch ( Exception e ) {
				Log.unexpectedError(
					"WatchIO.run():" + e
				);
				break;
			}
		}
	}

	/**
	 * Dump the watch queue.
	 */
	private void printQueue(String prefix, int n)
	{
		System.out.println(
			prefix + "WatchIO queue: " +
			((n > 0) ? "(" + n + ")" : "empty")
		);
		for (int i = 0; i < n; i++ )
		{
			System.out.print(prefix+"    "+i+": ");

			int fd = fds[i];
			System.out.print(fd+", ");
			
			if (fd >= 0)
				System.out.println(mapping[fd]);
			else
				System.out.println("invalid");
		}
		System.out.println("");
	}

	public static void add( WatchIORequest request )
	{
		watcher.addRemove( request, true );
	}

	public static void remove( WatchIORequest request )
	{
		watcher.addRemove( request, false );
	}

	/**
	 * Adds or removes a request, coordinating with the run() thread
	 * when called from another thread.
	 */
	private void addRemove( WatchIORequest request, boolean addreq )
	{
		// The run() thread is not blocked in waitMultiple here, so it updates directly; waiting on
		// the handshake would deadlock.
		if ( Thread.currentThread() == thread )
		{
			// Called from the run() thread itself.
			if ( addreq ) {
				watcher.doAdd( request );
			} else {
				watcher.doRemove( request );
			}
		}
		else
		{
			// Updates are from some other thread
			//
			// Set flag indicating that someone is
			// trying to add a request

			synchronized ( updatesPendingLock )
			{
				updatesPending++;
				// Only the first pending caller writes to the pipe; one byte wakes run() for all
				// callers.
				if ( updatesPending == 1 )
				{
					// The run() method will see this request
					try {
						alert();
					} catch ( Exception e2 ) {
						Log.unexpectedError(
							"WatchIO.addRemove: alert"
						);
					}
				}
			}

			synchronized ( inhibitUpdatesLock )
			{
				// Add request when any previous
				// run() loop has set inhibitUpdates to false;
				while ( inhibitUpdates )
				{
					try {
						inhibitUpdatesLock.wait();
					} catch ( InterruptedException e ) {
						Log.unexpectedError(
							"WatchIO.addRemove: " +
							"inhibitUpdatesLock intr"
						);
					}
					if ( inhibitUpdates )
					{
						Log.unexpectedError(
							"WatchIO.addRemove: " +
							"still waiting for inhibitUpdatesLock"
						);
					}
				}

				// Done. It's safe to call doAdd() now.
				if ( addreq ) {
					doAdd( request );
				} else {
					doRemove( request );
				}
			}

			synchronized ( updatesPendingLock )
			{
				// The last caller to finish lets run() go back to polling.
				updatesPending--;
				if ( updatesPending < 0 )
				{
					Log.unexpectedError(
						"WatchIO.addRemove: program error"
					);
				}
				if ( updatesPending == 0 )
				{
					updatesPendingLock.notifyAll();
				}
			}
		}
	}

	/**
	 * An implementation of the WatchIOListener interface.
	 * This method clears the WatchIO's alert pipe.
	 */
	public boolean watchIOEvent( short revents, Object arg )
	{
		// Returning true keeps the alert pipe registered.
		try {
			clearAlert( pipeInFDN );
		} catch ( Exception e ) {
			Log.unexpectedError(
				"clearAlert(): "  + e
			);
			System.exit( 1 );
		}
		return true;
	}

	private void alert()
	{
		try {
			// The byte's value is irrelevant; only input readiness on the pipe matters.
			alertOutStream.write( (byte) 0 );
			alertOutStream.flush();
		} catch (IOException e) {
			Log.unexpectedError( "WatchIO.alert: " + e );
		}
	}

	private static native int [] pipe();

	private static native void clearAlert(int fd)
		throws IOException;
}
