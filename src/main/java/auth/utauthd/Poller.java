package auth.utauthd;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Multiplexer over poll(2) for WatchIO. The watched descriptors and their masks are kept here;
 * the native method only polls.
 */
public class Poller {

	static {
		// The native poll is in this library; if the library cannot be loaded, the class fails to
		// initialize.
		System.loadLibrary( "watchio" );
	}

	/**
	 * Descriptor number (Integer) to its event mask (Short).
	 */
	private Hashtable watched = new Hashtable();

	/**
	 * Watches fdObj for the events of mask and returns its descriptor number.
	 */
	public synchronized int add( FileDescriptor fdObj, short mask ) throws Exception {
		int fd = fdOf( fdObj );
		// Adding a descriptor that is already watched replaces its mask, so it is never polled
		// twice.
		watched.put( new Integer( fd ), new Short( mask ));
		return fd;
	}

	public synchronized void remove( FileDescriptor fdObj ) throws Exception {
		// A poll already in progress still uses its own copy of the set, so a removal takes effect
		// from the next waitMultiple.
		watched.remove( new Integer( fdOf( fdObj )));
	}

	/**
	 * Waits up to millis (negative: no limit) for events and fills at most fds.length ready
	 * entries into fds and revents. Returns their count, 0 on timeout.
	 */
	public int waitMultiple( int [] fds, short [] revents, long millis ) throws Exception {
		int [] pfds;
		short [] events;
		// The set is copied so that add and remove need not wait for the poll.
		synchronized ( this ) {
			pfds = new int[ watched.size() ];
			events = new short[ watched.size() ];
			int i = 0;
			for ( Enumeration e = watched.keys(); e.hasMoreElements(); i++ ) {
				Integer fd = (Integer) e.nextElement();
				pfds[ i ] = fd.intValue();
				events[ i ] = ((Short) watched.get( fd )).shortValue();
			}
		}
		// poll(2) takes an int. A longer wait is capped at Integer.MAX_VALUE ms, about 24.8 days,
		// and any negative value becomes -1, no limit.
		int timeout = ( millis < 0 ) ? -1 :
			(int) Math.min( millis, Integer.MAX_VALUE );
		short [] ready = new short[ pfds.length ];
		int n = poll( pfds, events, ready, timeout );
		if ( n < 0 )
			throw new Exception( "poll failed" );
		int count = 0;
		// Ready descriptors beyond fds.length are not reported by this call.
		for ( int i = 0; i < pfds.length && count < fds.length; i++ ) {
			if ( ready[ i ] != 0 ) {
				fds[ count ] = pfds[ i ];
				revents[ count ] = ready[ i ];
				count++;
			}
		}
		return count;
	}

	/**
	 * Reads the private field fd of FileDescriptor by reflection, because no public method gives
	 * the number.
	 */
	private static int fdOf( FileDescriptor fdObj ) throws Exception {
		Field f = FileDescriptor.class.getDeclaredField( "fd" );
		f.setAccessible( true );
		return ((Integer) f.get( fdObj )).intValue();
	}

	/**
	 * poll(2) over fds with events; fills revents and returns the number of ready descriptors,
	 * 0 on timeout or interruption, -1 on error.
	 */
	private static native int poll( int [] fds, short [] events, short [] revents, int timeout );
}
