/*
 * Describes one registration for watching a native file descriptor. The constructor pulls the
 * integer descriptor out of a Socket, ServerSocket or FileDescriptor by reflection on private JDK
 * fields, and stores the event mask, listener, argument and auto-remove flag. An optional timeout
 * turns the request into an alarm: resetExpiryTime converts it to an absolute expiry time, and
 * isExpired tests that against the clock. compareTo orders requests by expiry and then by creation
 * serial, so they can sit in a sorted collection.
 */
package auth.utauthd;

import java.io.FileDescriptor;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

public class WatchIORequest implements Comparable {
    private FileDescriptor fdObj = null;
    private int fd = -1;
    protected boolean busy = false;

    private long expiryTime=0, timeout=0;
    public short mask;
    public WatchIOListener listener;
    private boolean autoRemove;
    public Object arg;
    /**
     * Serial from the shared counter, taken under lock so concurrent constructors never get the
     * same value; it breaks ties in compareTo.
     */
    private long unique;
    private static long counter = 0;
    private static Object lock = new Object();


    private WatchIORequest() { }
    public WatchIORequest(Object obj, short mask, WatchIOListener listener,
                          boolean autoRemove, Object arg)
        throws IllegalArgumentException
    {
        synchronized (lock) {
            unique = ++counter;
        }
        // Every reflection failure below is rethrown as IllegalArgumentException, so callers see
        // one exception type for an unusable object.
        try {
            fdObj = getFileDescriptor(obj);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.toString());
        }
        catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e.toString());
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.toString());
        }
        try {
            if (fdObj != null) {
                fd = getFd(fdObj);
            }
        }
        catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e.toString());
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.toString());
        }
        // Reached with -1 both when fdObj was null and when the descriptor is no longer valid;
        // fdObj is cleared so the request keeps no handle.
        if (fd == -1) {
            fdObj = null;
            throw new IllegalArgumentException("Illegal file object");
        }
        // strip the one-shot/edge-triggered/hangup control bits
        mask &= ~0x38;
        this.mask = mask;
        this.listener = listener;
        this.autoRemove = autoRemove;
        this.arg = arg;
        // -1 means no alarm until setTimeout supplies a positive value.
        timeout = -1;
    }

    public void setTimeout(int timeout) throws WatchIOException {
        // Never call this when waiting on IO
        if (busy) {
            throw new WatchIOException("busy");
        }
        this.timeout = timeout;
    }
    public long getTimeout() {
        return this.timeout;
    }

    protected boolean resetExpiryTime() {
        return resetExpiryTime(System.currentTimeMillis());
    }
    /**
     * A timeout of zero or less disarms the alarm by zeroing expiryTime; otherwise, e.g. now=1000
     * and timeout=5000 give expiryTime=6000 and true.
     */
    protected boolean resetExpiryTime(long now) {
        if (timeout <= 0) {
            expiryTime = 0;
            return false;
        }
        expiryTime = now + timeout;
        return true;
    }

    protected boolean isActiveAlarm() {
        return ((expiryTime>0) ? true:false);
    }
    protected long getExpiryTime() {
        return expiryTime;
    }

    public FileDescriptor getFdObj() {
        return fdObj;
    }

    public int getFd() {
        return fd;
    }

    public boolean isAutoRemove() { return autoRemove; }

    public String toString() {
        StringWriter out = new StringWriter();
        out.write("WatchIORequest[fd=("+fd+")");
        if (fdObj == null) {
            out.write("null");
        }
        else {
            out.write("fd:"+fdObj);
        }
        out.write(", expiry="+expiryTime+":"+unique);
        out.write(", mask=0x" + Integer.toHexString(mask&0xffff));
        out.write(", listener=" + listener);
        out.write(", autoRemove=" + autoRemove);
        out.write(", arg=" + arg+ "]");
        return out.getBuffer().toString();
    }

    // get the java FileDescriptor from a socket, server socket or descriptor
    private FileDescriptor getFileDescriptor(Object obj)
        throws IllegalArgumentException, NoSuchFieldException,
        IllegalAccessException
    {
        FileDescriptor fdObj;
        if (obj instanceof Socket || obj instanceof ServerSocket) {
            // Reads the socket's implementation object from its private impl field, then that
            // object's private fd field; lookup is on the exact runtime class, so a subclass
            // lacking its own impl field raises NoSuchFieldException.
            Field f = obj.getClass().getDeclaredField("impl");
            f.setAccessible(true);
            Object sockImpl = f.get(obj);
            f = f.getType().getDeclaredField("fd");
            f.setAccessible(true);
            fdObj = (FileDescriptor) f.get(sockImpl);
        }
        else if (obj instanceof FileDescriptor) {
            fdObj = (FileDescriptor) obj;
        }
        else {
            throw new IllegalArgumentException("Illegal Object type.");
        }
        return fdObj;
    }
    // get the integer fd held by the FileDescriptor, -1 if invalid
    private int getFd(FileDescriptor fdObj) throws NoSuchFieldException,
        IllegalAccessException
    {
        if (!fdObj.valid()) {
            return -1;
        }
        Field f = fdObj.getClass().getDeclaredField("fd");
        f.setAccessible(true);
        return ((Integer) f.get(fdObj)).intValue();
    }

    public boolean isExpired(long now) {
        // An expiryTime of 0 means no alarm, so such a request never expires; with
        // expiryTime=6000, now=6000 already counts as expired.
        if (expiryTime != 0 && now >= expiryTime) {
            return true;
        }
        return false;
    }
    public boolean isExpired() {
        return isExpired(System.currentTimeMillis());
    }
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // only identical requests are equal
        return false;
    }
    public int compareTo(Object obj) {
        WatchIORequest qID = (WatchIORequest) obj;
        if (this == qID) {
            return 0;
        }
        else if (expiryTime > qID.expiryTime) {
            return 1;
        }
        else if (expiryTime < qID.expiryTime) {
            return -1;
        }
        // Equal expiry times fall back to the serial, so the earlier-created request sorts first
        // and two distinct requests never compare as 0. Unarmed requests have expiryTime 0 and
        // sort ahead of armed ones.
        return (unique > qID.unique) ? 1 : -1;
    }

}
