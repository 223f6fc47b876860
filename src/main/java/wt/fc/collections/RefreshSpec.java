/*
 * Holds refresh options for persistent collections as one int bit mask: three groups of
 * alternative action codes (stale, delete and link), plus lock and force-refresh bits. Two
 * transient booleans, disableAccess and useReadOnly, sit outside the mask. Setters check the
 * modifiable flag, then clear a group's bits and set one chosen code, so a set leaves exactly one
 * code in that group. The static block builds the shared unmodifiable instances DEFAULT,
 * LOCK_AND_REFRESH and RESTORE. The externalized form is a version long followed by the mask.
 */
package wt.fc.collections;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

public class RefreshSpec implements Externalizable 
{

	private static final String RESOURCE =	"wt.fc.collections.collectionsResource";
	private static final String CLASSNAME = RefreshSpec.class.getName();



    /**
     * Unmodifiable shared instance using DEFAULT_MASK. On write it is swapped for a replacer
     * object whose readResolve returns this same instance, so reading it back yields DEFAULT
     * itself.
     */
    public static final RefreshSpec DEFAULT;

    /**
     * Same as DEFAULT plus LOCK_FLAG, and it is serialized through its own replacer in the same
     * way.
     */
    public static final RefreshSpec LOCK_AND_REFRESH;

    /**
     * Each code below is a distinct single bit: delete codes 1, 2 and 4; stale codes 8, 16 and
     * 2048; link codes 64 to 512. That lets all groups share one mask without overlap.
     */
    public static final int REMOVE_DELETE     = 1;

    public static final int RETAIN_DELETE     = 2;

    public static final int VALIDATE_DELETE   = 4;

    public static final int REFRESH_STALE     = 8;

    public static final int VALIDATE_STALE    = 16;

    /**
     * Set and cleared only through setLock, and tested by isLock.
     */
    protected static final int LOCK_FLAG      = 32;

    public static final int REFRESH_BOTH_ROLES = 64;

    public static final int REFRESH_ROLEA = 128;

    public static final int REFRESH_ROLEB = 256;

    public static final int REFRESH_LINK_ONLY = 512;

    /**
     * Set and cleared through setForceRefresh.
     */
    protected static final int FORCE_REFRESH_FLAG = 1024;

    /**
    Validate the stale object immediately.
    @see #isUseReadOnly()
    @see #setUseReadOnly(boolean)
    **/
    public static final int VALIDATE_STALE_IMMEDIATELY = 2048;

    /**
     * Transient and kept outside the mask, so it is not externalized and a read copy has it false.
     */
    private transient boolean disableAccess;

    private transient boolean useReadOnly = false;

    /**
     * Transient, so it is not written. Externalizable reading builds the object through the public
     * constructor, so any read copy that is not replaced starts out modifiable.
     */
    private transient boolean modifiable;

    /**
     * Packed bits from every group, plus LOCK_FLAG and FORCE_REFRESH_FLAG.
     */
    private int mask;

    static final long serialVersionUID = 1;

    /**
     * Written first by writeExternal and matched first by readVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 8306839610519679288L;

    /**
     * The one older id still accepted. It carries the same single-int layout.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5313683478595459607L;

    /**
     * Alias of REFRESH_STALE. toString prints that bit under this name.
     */
    public static final int UPDATE_STALE = REFRESH_STALE;

    private static final int STALE_ACTIONS = REFRESH_STALE | VALIDATE_STALE | VALIDATE_STALE_IMMEDIATELY;
    private static final int DELETE_ACTIONS = REMOVE_DELETE | RETAIN_DELETE | VALIDATE_DELETE;
    private static final int LINK_ACTIONS = REFRESH_BOTH_ROLES | REFRESH_ROLEA | REFRESH_ROLEB | REFRESH_LINK_ONLY;

    /**
     * Equals 4 | 64 | 8 = 76: validate deletes, refresh both roles, and update stale objects.
     */
    private static final int DEFAULT_MASK = VALIDATE_DELETE | REFRESH_BOTH_ROLES | UPDATE_STALE;

    /**
     * Package-level unmodifiable instance with DEFAULT_MASK and disableAccess set to true. Unlike
     * DEFAULT, it has no replacer.
     */
    static final RefreshSpec RESTORE;

   /**
    Persist this object.
    Store the contents of the object to the object output stream.
    @param out the output stream for writing
    @exception IOException indicates that an I/O error has occurred
    **/
    public void writeExternal(ObjectOutput out) throws IOException
    {
		// The version is written before the mask so that readVersion can choose a reading path
		// before it touches the data.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
		out.writeInt(mask);
    }

    /**
    Restore this object.
    Read and initialize the object from the object input stream.
    @param in the input stream for reading
    @exception IOException indicates that an i/o error has occurred
    @exception ClassNotFoundException indicates that a class could not be found
    **/
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
		long readSerialVersionUID = in.readLong();
		readVersion(this, in, readSerialVersionUID, false, false);
    }

    /**
     * If the id is the current one, only the mask is read. Otherwise readOldVersion handles it,
     * and when the stream is a PDSObjectInput a rewrite of the stored blob is requested. That
     * rewrite is reached only if the old read did not throw.
     */
    protected boolean readVersion(RefreshSpec thisObject, java.io.ObjectInput input,long readSerialVersionUID, boolean localClass, boolean superDone) throws IOException, ClassNotFoundException
    {
      if(readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
          return readVersion8306839610519679288L(input, readSerialVersionUID, superDone);
      boolean success = readOldVersion(input, readSerialVersionUID, localClass, superDone);
      if(input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return success;
    }

    /**
     * Accepts only OLD_FORMAT_VERSION_UID and reads its single int mask. Any other id throws
     * InvalidClassException naming both ids.
     */
    private boolean readOldVersion(ObjectInput in, long version, boolean isDB, boolean rtrn) throws IOException, ClassNotFoundException
    {
      if(version == OLD_FORMAT_VERSION_UID)
      {
        mask = in.readInt();
        return true;
      } else
      {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
    }

    public int getDeleteAction()
    {
        // The result is one delete code when set through setDeleteAction. A mask read from a
        // stream is not checked, so it may hold 0 or several bits.
        return mask & DELETE_ACTIONS;
    }

    public void setDeleteAction(int deleteAction) throws WTPropertyVetoException
    {
        // The veto carries the current and the requested value in a PropertyChangeEvent.
        if(!modifiable)
            throw new WTPropertyVetoException("This refresh spec is not modifiable", new PropertyChangeEvent(this, "deleteAction", new Integer(getDeleteAction()), new Integer(deleteAction)));
        switch(deleteAction)
        {
        case REMOVE_DELETE:
        case RETAIN_DELETE:
        case VALIDATE_DELETE:
            // OR and then XOR with the group clears all three delete bits whatever their state;
            // the final XOR sets the new code. Example: mask 76, REMOVE_DELETE gives 76|7=79,
            // 79^7=72, 72^1=73.
            mask = mask | DELETE_ACTIONS;
            mask = mask ^ DELETE_ACTIONS;
            mask = mask ^ deleteAction;
            return;

        // Zero, combined bits or codes from other groups are all rejected.
        default:
            throw new WTPropertyVetoException("Unknown delete action", new PropertyChangeEvent(this, "deleteAction", new Integer(getDeleteAction()), new Integer(deleteAction)));
        }
    }

    public boolean isDisableAccess()
    {
        return disableAccess;
    }

    public void setDisableAccess(boolean disableAccess) throws WTPropertyVetoException
    {
        if(!modifiable)
            throw new WTPropertyVetoException("This refresh spec is not modifiable", new PropertyChangeEvent(this, "disableAccess", new Boolean(this.disableAccess), new Boolean(disableAccess)));
        this.disableAccess = disableAccess;
    }

    public boolean isForceRefresh()
    {
        return (mask & FORCE_REFRESH_FLAG) != 0;
    }

    public void setForceRefresh(boolean forceRefresh) throws WTPropertyVetoException
    {
        if(!modifiable)
            throw new WTPropertyVetoException("This refresh spec is not modifiable", new PropertyChangeEvent(this, "forceRefresh", new Boolean(isForceRefresh()), new Boolean(forceRefresh)));
        if(forceRefresh)
		    mask = mask | FORCE_REFRESH_FLAG;
        else
		{
		    // The OR before the XOR makes the XOR always clear the bit. A plain XOR would turn it
		    // on if it were already off.
		    mask = mask | FORCE_REFRESH_FLAG;
		    mask = mask ^ FORCE_REFRESH_FLAG;
		}
    }

    public int getLinkAction()
    {
        return mask & LINK_ACTIONS;
    }

    public void setLinkAction(int linkAction) throws WTPropertyVetoException
    {
        if(!modifiable)
            throw new WTPropertyVetoException("This refresh spec is not modifiable", new PropertyChangeEvent(this, "linkAction", new Integer(getLinkAction()), new Integer(linkAction)));
        switch(linkAction)
        {
        case REFRESH_BOTH_ROLES:
        case REFRESH_ROLEA:
        case REFRESH_ROLEB:
        case REFRESH_LINK_ONLY:
            // Same clear-then-set pattern as setDeleteAction, applied to the four link bits.
            mask = mask | LINK_ACTIONS;
            mask = mask ^ LINK_ACTIONS;
            mask = mask ^ linkAction;
            return;

        default:
            throw new WTPropertyVetoException("Unknown link action", new PropertyChangeEvent(this, "linkAction", new Integer(getLinkAction()), new Integer(linkAction)));
        }
    }

    public boolean isLock()
    {
        return (mask & LOCK_FLAG) != 0;
    }

    public void setLock(boolean lock) throws WTPropertyVetoException
    {
        if(!modifiable)
            throw new WTPropertyVetoException("This refresh spec is not modifiable", new PropertyChangeEvent(this, "lock", new Boolean(isLock()), new Boolean(lock)));
        if(lock)
		     mask = mask | LOCK_FLAG;
        else
		{
		    mask = mask | LOCK_FLAG;
		    mask = mask ^ LOCK_FLAG;
		}
    }

    public int getStaleAction()
    {
        return mask & STALE_ACTIONS;
    }

    public void setStaleAction(int staleAction) throws WTPropertyVetoException
    {
        if(!modifiable)
            throw new WTPropertyVetoException("This refresh spec is not modifiable", new PropertyChangeEvent(this, "staleAction", new Integer(getStaleAction()), new Integer(staleAction)));
        switch(staleAction)
        {
        case REFRESH_STALE:
        case VALIDATE_STALE:
        case VALIDATE_STALE_IMMEDIATELY:
            // Example: mask 76 with VALIDATE_STALE_IMMEDIATELY gives 76|2072=2140, then
            // 2140^2072=68, then 68^2048=2116. The old REFRESH_STALE bit is gone.
            mask = mask | STALE_ACTIONS;
            mask = mask ^ STALE_ACTIONS;
            mask = mask ^ staleAction;
            return;

        default:
            throw new WTPropertyVetoException("Unknown stale action", new PropertyChangeEvent(this, "staleAction", new Integer(getStaleAction()), new Integer(staleAction)));
        }
    }

   /**
    Return true if the refresh mechanism must use a read-only connection to access a stale object.
    @see #VALIDATE_STALE_IMMEDIATELY
    @see #isForceRefresh()
    **/
    public boolean isUseReadOnly()
    {
        return useReadOnly;
    }

   /**
    Controls whether or not the refresh mechanism must use a read-only connection to access a stale object.
    @see #VALIDATE_STALE_IMMEDIATELY
    @see #isForceRefresh()
    **/
    public void setUseReadOnly(boolean validateStaleReadOnly) throws WTPropertyVetoException
    {
        useReadOnly = validateStaleReadOnly;
    }

    /**
     * Gives a modifiable spec with DEFAULT_MASK. Externalizable reading also uses it before
     * readExternal overwrites the mask.
     */
    public RefreshSpec()
    {
		this(true, DEFAULT_MASK);
    }

    /**
     * Lets the static block build unmodifiable instances with any mask.
     */
    private RefreshSpec(boolean modifiable, int i)
    {
         this.modifiable = modifiable;
         mask = i;
    }

    /**
     * The current format body is exactly one int, the mask.
     */
    private boolean readVersion8306839610519679288L(ObjectInput in, long version,  boolean superDone) throws IOException, ClassNotFoundException
    {
		mask = in.readInt();
		return true;
    }


    static{
    // Each replacer is a local, so each shared instance is built in its own block. readResolve
    // reads the static field at read time, which is after initialization has assigned it.
    try
        {
         {
       Serializable default_replacer = new Serializable() {
          private Object readResolve()
          {
            return DEFAULT;
          }
        };
        // The anonymous subclass adds writeReplace for serialization and prints the constant's
        // name instead of the field dump.
        DEFAULT = new RefreshSpec(false, DEFAULT_MASK) {
          private Object writeReplace() {
            return default_replacer;
          }
          public String toString()
          {
            return "wt.fc.collections.RefreshSpec.DEFAULT";
          }
        };

        }
        {
	     Serializable lockandrefresh_replacer = new Serializable() {
          private Object readResolve()
          {
            return LOCK_AND_REFRESH;
          }
        };
        LOCK_AND_REFRESH = new RefreshSpec(false, VALIDATE_DELETE | REFRESH_BOTH_ROLES | UPDATE_STALE | LOCK_FLAG) {
          private Object writeReplace() {
            return lockandrefresh_replacer;
          }
          public String toString()
          {
            return "wt.fc.collections.RefreshSpec.LOCK_AND_REFRESH";
          }
        };
        }
		RESTORE = new RefreshSpec(false, VALIDATE_DELETE | REFRESH_BOTH_ROLES | UPDATE_STALE);
    // Assigned directly because the modifiable check in setDisableAccess would reject the change.
    RESTORE.disableAccess = true;

        }catch(Exception exception)
        {
            // Wrapping any failure makes initialization of the class fail rather than leave the
            // shared fields unset.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * A group value that matches no single code, such as 0 or several bits from a stream, leaves
     * its quotes empty.
     */
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer("wt.fc.collections.RefreshSpec [");
        stringbuffer.append("staleAction=\"");
        switch(getStaleAction())
        {
        // REFRESH_STALE has the same value, so a spec set to refresh stale objects prints as
        // UPDATE_STALE.
        case UPDATE_STALE:
            stringbuffer.append("UPDATE_STALE");
            break;

        case VALIDATE_STALE:
            stringbuffer.append("VALIDATE_STALE");
            break;

        case VALIDATE_STALE_IMMEDIATELY:
            stringbuffer.append("VALIDATE_STALE_IMMEDIATELY");
            break;
        }
        stringbuffer.append("\" deleteAction=\"");
        switch(getDeleteAction())
        {
        case REMOVE_DELETE:
            stringbuffer.append("REMOVE_DELETE");
            break;

        case RETAIN_DELETE:
            stringbuffer.append("RETAIN_DELETE");
            break;

        case VALIDATE_DELETE:
            stringbuffer.append("VALIDATE_DELETE");
            break;
        }
        stringbuffer.append("\" linkAction=\"");
        switch(getLinkAction())
        {
        case REFRESH_BOTH_ROLES:
            stringbuffer.append("REFRESH_BOTH_ROLES");
            break;

        case REFRESH_ROLEA:
            stringbuffer.append("REFRESH_ROLEA");
            break;

        case REFRESH_ROLEB:
            stringbuffer.append("REFRESH_ROLEB");
            break;

        case REFRESH_LINK_ONLY:
            stringbuffer.append("REFRESH_LINK_ONLY");
            break;
        }
        stringbuffer.append("\" lock=\"");
        stringbuffer.append(isLock());
        stringbuffer.append("\" disableAccess=\"");
        stringbuffer.append(isDisableAccess());
        stringbuffer.append("\" forceRefresh=\"");
        stringbuffer.append(isForceRefresh());
        stringbuffer.append("\" useReadOnly=\"");
        stringbuffer.append(isUseReadOnly());
        stringbuffer.append("\"]");
        return stringbuffer.toString();
    }
}
