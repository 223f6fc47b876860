package wt.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Identifier made of the creating host's address, the class initialization time, the process id, the class hash
 * and a per-JVM sequence number.
 * <p>
 * Its string form lists these fields separated by {@link #SEPARATOR_CHAR}; {@link #UniqueIdentifier(String)}
 * parses that form back.
 * </p>
 */
public abstract class UniqueIdentifier implements Externalizable {
    static final long serialVersionUID = 3L;

    /**
     * Separator character between fields within a string unique identifier
     */
    public static final char SEPARATOR_CHAR = ';';

    private static final Pattern SEPARATOR_PATTERN = Pattern.compile(Character.valueOf(SEPARATOR_CHAR).toString());

    /**
     * Radix of the host, time and class hash fields in the string form
     */
    private static final int RADIX = Character.MAX_RADIX;

    private static long THIS_HOST_LONG;

    private static final long THIS_CLASS_INIT_MILLIS;

    private static final int THIS_PROCESS_ID;

    private static final int THIS_CLASS_HASH;

    private static final String THIS_BASE_STRING;

    static {
        InetAddress thisMachine = null;
        if (System.getSecurityManager() != null) {
            try {
                Class netAccessClass = Class.forName("wt.security.NetAccess");
                Object netAccessObject = netAccessClass.getMethod("getNetAccess").invoke(null);
                thisMachine = (InetAddress) netAccessClass.getMethod("getLocalHost").invoke(netAccessObject);
            } catch (Throwable t) {
                // wt.security.NetAccess not usable; fall back to InetAddress below
                ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
            }
        }

        if (thisMachine == null) {
            try {
                thisMachine = InetAddress.getLocalHost();
            }
            catch (VirtualMachineError t) {
                throw t;
            }
            catch (Throwable t) {
                // No local host address; a time-based value is used instead
            }
        }
        // A loopback or missing address could be shared by many hosts, so a nanoTime value stands
        // in for the host field.
        final boolean mungeHostAddress = (thisMachine == null || thisMachine.isLoopbackAddress());
        if (mungeHostAddress) {
            THIS_HOST_LONG = System.nanoTime();
        } else {
            // Pack up to the first 8 address bytes into a long, first byte most significant
            long longValue = 0;
            byte[] address = thisMachine.getAddress();
            for (int i = 0, len = Math.min(address.length, 8), shift = 8 * (len - 1);
                 i < len;
                 i++, shift -= 8
                    ) {
                long addressByte = 0xFF & address[i];
                longValue |= (addressByte << shift);
            }
            THIS_HOST_LONG = longValue;
        }

        THIS_CLASS_INIT_MILLIS = System.currentTimeMillis();
        final int jvmId = JvmIdUtils.getJvmId();
        if (jvmId != -1) {
            THIS_PROCESS_ID = jvmId;
        } else {
            // This stays negative, or zero, so it cannot collide with a real JVM id, assuming
            // those ids are non-negative.
            THIS_PROCESS_ID = -Math.abs((int) System.nanoTime()); // no JVM id available: use a negative time-based value
        }
        THIS_CLASS_HASH = System.identityHashCode(UniqueIdentifier.class);
        StringBuilder builder = new StringBuilder(50);
        buildBaseString(builder, THIS_HOST_LONG, THIS_CLASS_INIT_MILLIS, THIS_PROCESS_ID, THIS_CLASS_HASH);
        THIS_BASE_STRING = builder.toString();
    }

    private static final AtomicLong idNumberSequence = new AtomicLong();

    /**
     * Host on which this unique identifier was created.
     */
    private long hostLong;

    /**
     * @see #THIS_CLASS_INIT_MILLIS
     * @see #THIS_PROCESS_ID
     * @see #THIS_CLASS_HASH
     */
    private long classInitMillis;

    private int processId;

    private int classHash;

    /**
     * Sequence number of this {@link UniqueIdentifier} within the creating JVM
     */
    private long idNumber;
    
    /**
     * This caches the text of the four base fields for this JVM's own identifiers. It must be
     * cleared whenever the fields change, as parseFields and readExternal do.
     */
    private transient String baseString;

    /**
     * Default constructor, for use by subclasses or a serialization/parsing step
     */
    public UniqueIdentifier() {}

    public UniqueIdentifier(final String idStringBuffer) {
        parseFields(idStringBuffer);
    }

    /**
     * Sets the fields to this JVM's values and takes the next sequence number.
     */
    protected final void initializeBaseIdentity() {
        this.hostLong = THIS_HOST_LONG;
        this.classInitMillis = THIS_CLASS_INIT_MILLIS;
        this.processId = THIS_PROCESS_ID;
        this.classHash = THIS_CLASS_HASH;
        // The sequence starts at 1 and is shared by all subclasses in this JVM.
        this.idNumber = idNumberSequence.incrementAndGet();
        this.baseString = THIS_BASE_STRING;
    }

    /**
     * <p>Resets all fields, then parses them from the string. Malformed input is ignored, leaving the
     * fields parsed so far.</p>
     *
     * @param idStringBuffer string form of an identifier; may be null
     */
    protected void parseFields(final String idStringBuffer) {
    	//necessary as parseFields could be called by subclasses multiple times. baseString must be kept in sync with other fields
        baseString = null;
        this.hostLong = 0;
        this.classInitMillis = 0;
        this.processId = -1;
        this.classHash = 0;
        this.idNumber = -1;
        if (idStringBuffer != null) {
            try {
                try (Scanner scanner = new Scanner(idStringBuffer)) {
                    scanner.useDelimiter(SEPARATOR_PATTERN);
                    parseFields(scanner);
                }
            } catch (RuntimeException e) {
                // Malformed input is ignored
            }
        }
	}

    protected void parseFields(Scanner scanner) {
        // Parsing must match buildBaseString's field order and radixes: host, time and hash use
        // radix 36, while process id and id number are decimal.
        this.hostLong = scanner.nextLong(RADIX);
        this.classInitMillis = scanner.nextLong(RADIX);
        this.processId = scanner.nextInt();
        this.classHash = scanner.nextInt(RADIX);
        this.idNumber = scanner.nextLong();
    }

	@Override
	public String toString() {
		StringBuilder baseStringBuffer = new StringBuilder(70);
		appendTo(baseStringBuffer);
		return baseStringBuffer.toString();
	}

	/**
	 * Appends the string form of this identifier to an existing builder.
	 * Note that this method does not return the builder.
	 *
	 * @param baseStringBuffer unique identifier result will be appended to this {@link StringBuilder}
	 */
	public void appendTo(final StringBuilder baseStringBuffer) {
		final String baseString = this.baseString;
		if (baseString != null) {
			baseStringBuffer.append(baseString);
		} else {
			buildBaseString(baseStringBuffer, hostLong, classInitMillis, processId, classHash);
		}
		// The id number follows the trailing separator that buildBaseString writes, giving five
		// fields in all.
		baseStringBuffer.append(idNumber);
	}

	private static void buildBaseString(final StringBuilder baseStringBuffer, final long hostLong, final long classInitMillis, final int processId, final int classHash) {
        baseStringBuffer.append(Long.toString(hostLong, RADIX));
        baseStringBuffer.append(SEPARATOR_CHAR);
        baseStringBuffer.append(Long.toString(classInitMillis, RADIX));
        baseStringBuffer.append(SEPARATOR_CHAR);
        baseStringBuffer.append(processId);
        baseStringBuffer.append(SEPARATOR_CHAR);
        baseStringBuffer.append(Integer.toString(classHash, RADIX));
        baseStringBuffer.append(SEPARATOR_CHAR);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The serialized order must match readExternal. baseString is not written and is rebuilt
        // from the fields when needed.
        out.writeLong(hostLong);
        out.writeLong(classInitMillis);
        out.writeInt(processId);
        out.writeInt(classHash);
        out.writeLong(idNumber);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    	baseString = null;
        hostLong = in.readLong();
        classInitMillis = in.readLong();
        processId = in.readInt();
        classHash = in.readInt();
        idNumber = in.readLong();
    }

    /**
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Only the low 32 bits of the sequence number are used. This stays consistent with equals,
        // which compares idNumber among other fields.
        return (int)idNumber;
    }

    /**
     * Returns true if obj is this object, or a {@link UniqueIdentifier} whose fields all equal those of this object.
     *
     * @see #hashCode()
     */
    @Override
	public boolean equals(final Object obj) {
	    if (this == obj) return true;
	    if (!(obj instanceof UniqueIdentifier)) return false;
	    final UniqueIdentifier thatId = (UniqueIdentifier) obj;
	    return this.idNumber == thatId.idNumber &&
	            this.classHash == thatId.classHash &&
	            this.processId == thatId.processId &&
	            this.classInitMillis == thatId.classInitMillis &&
	            this.hostLong == thatId.hostLong;
    }

    public long getIdNumber() {
        return idNumber;
    }
}
