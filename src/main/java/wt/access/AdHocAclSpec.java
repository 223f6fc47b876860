/*
 * Persistable map from project roles to permission bitmasks. It persists the map as a packed byte
 * array in rolePermissions and keeps a decoded Hashtable in memory. Each accessor first calls
 * inflate when the inflated flag is false, which decodes the bytes into the table. Each mutator
 * then calls deflate, which re-encodes the whole table so the persisted field stays in step.
 * Deserialization of the current version stores only the bytes and leaves decoding to the first
 * accessor. Streams with R8_VERSION_UID carry the Hashtable itself, which is packed at once.
 */
package wt.access;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import wt.fc.WTObject;
import wt.project.Role;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTRuntimeException;

@GenAsPersistable(superClass=WTObject.class,versions=2616356170591962670L, properties={@GeneratedProperty(name="rolePermissions", type=Serializable.class, javaDoc="mapping of roles to permissions", accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE), constraints=@PropertyConstraints(required=true), columnProperties=@ColumnProperties(columnType=ColumnType.INLINE_BLOB))})
public class AdHocAclSpec extends _AdHocAclSpec {
	
  static final long serialVersionUID = 1L;
  // deflate writes the literal 1 and inflate accepts only 1, so changing this constant alone does
  // not change the packed format.
  protected static final short STREAM_VERSION = 1;
  protected static final long PRE_R6_VERSION_UID = 7001662242096113026L;
  protected static final long R6_VERSION_UID = -8529784178265954633L;
  // readOldVersion compares the stream's UID against this value to pick the Hashtable-based
  // reader.
  protected static final long R8_VERSION_UID = -6233328174084132395L;
  // Decoded cache whose values are masks from AccessPermission.getPermissionMask; it stays null
  // until the bytes are decoded or a first role is set.
  private Hashtable<Role, Long> rolePermissionsTable = null;
  // Volatile because accessors read it without the lock that inflate holds; once true, accessors
  // skip decoding.
  private volatile boolean inflated = false;

  // R8 streams go to their own reader. Any other UID after the superclass is already read cannot
  // be handled, so it fails. Otherwise the superclass reads first, and when passThrough is false
  // and the UID is not the current one, another UID is read from the stream and dispatched with
  // superDone true.
  @Override
  boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    if (readSerialVersionUID == R8_VERSION_UID) {
      return readVersion6233328174084132395L(input, readSerialVersionUID, superDone);
    }
    if (superDone) {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + 2616356170591962670L);
    }
    boolean success = super_readVersion_AdHocAclSpec(this, input, readSerialVersionUID, false, false);
    if ((success) && (!passThrough) && (readSerialVersionUID != 2616356170591962670L)) {
      readVersion(this, input, input.readLong(), false, true);
    }
    return success;
  }

  public static AdHocAclSpec newAdHocAclSpec() throws WTException {
    AdHocAclSpec spec = new AdHocAclSpec();
    // initialize sets inflated, so a new spec never tries to decode an absent byte array.
    spec.initialize();
    return spec;
  }

  // Builds one line per role: three spaces, the role's US display, a colon, then each permission's
  // US display after a space. Roles follow the Hashtable's unordered key enumeration, and the
  // loop's update step appends the line break.
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    Role role;
    for (Enumeration roles = getRoles(); roles.hasMoreElements(); buffer.append("\n"))
    {
      role = (Role)roles.nextElement();
      buffer.append("   ");
      buffer.append(role.getDisplay(Locale.US));
      buffer.append(":");
      for (Enumeration permissions = getRolePermissions(role); permissions.hasMoreElements(); ) {
        AccessPermission permission = (AccessPermission)permissions.nextElement();
        buffer.append(" " + permission.getDisplay(Locale.US));
      }
    }
    // drop the trailing line break
    if (buffer.length() > 0) {
      buffer.deleteCharAt(buffer.length() - 1);
    }
    return buffer.toString();
  }

  // Expands the stored mask into a fresh vector; a role with no entry gives an empty vector, and a
  // mask of -1 gives only ALL.
  public EnumeratorVector getRolePermissions(Role role)
  {
    if (!this.inflated) {
      inflate();
    }
    if (this.rolePermissionsTable == null) {
      return new EnumeratorVector();
    }
    Long mask = (Long)this.rolePermissionsTable.get(role);
    if (mask != null) {
      return AccessPermission.getPermissions(mask.longValue());
    }
    return new EnumeratorVector();
  }

  public Enumeration getRoles()
  {
    if (!this.inflated) {
      inflate();
    }
    if (this.rolePermissionsTable == null) {
      return new EnumeratorVector();
    }
    // Returns the table's own key enumeration, not a copy.
    return this.rolePermissionsTable.keys();
  }

  public void removeRolePermissions(Role role)
  {
    if (!this.inflated) {
      inflate();
    }
    if (this.rolePermissionsTable != null)
    {
      Long previous = (Long)this.rolePermissionsTable.remove(role);
      // Re-packs after removal; removing the last role leaves an empty table, which deflate stores
      // as null.
      deflate();
    }
  }

  // Replaces any earlier mask for the role. An empty vector stores mask 0, which keeps the role in
  // the table with no permissions and is still written by deflate.
  public void setRolePermissions(Role role, Vector permissions)
  {
    if (!this.inflated) {
      inflate();
    }
    if (this.rolePermissionsTable == null) {
      this.rolePermissionsTable = new Hashtable();
    }
    long l = 0L;
    for (int i = 0; i < permissions.size(); i++) {
      l |= AccessPermission.getPermissionMask((AccessPermission)permissions.get(i));
    }
    Long previous = (Long)this.rolePermissionsTable.put(role, new Long(l));
    deflate();
  }

  @Override
  boolean readVersion2616356170591962670L(ObjectInput input, long readSerialVersionUID, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    if (!superDone) {
      super_readExternal_AdHocAclSpec(input);
    }
    // Only the packed bytes are kept here; inflated stays false, so the table is built on first
    // access.
    this.rolePermissions = ((Serializable)input.readObject());
    return true;
  }

  // Returns the raw mask, or 0 when the role is absent or no table exists.
  protected long getRolePermissionMask(Role role)
  {
    if (!this.inflated) {
      inflate();
    }
    if (this.rolePermissionsTable == null) {
      return 0L;
    }
    Long mask = (Long)this.rolePermissionsTable.get(role);
    if (mask != null) {
      return mask.longValue();
    }
    return 0L;
  }

  @Override
  protected void initialize()
    throws WTException
  {
    super.initialize();
    this.inflated = true;
  }

  private boolean readVersion6233328174084132395L(ObjectInput input, long readSerialVersionUID, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    if (!superDone) {
      super_readExternal_AdHocAclSpec(input);
    }
    // R8 streams hold the table itself; convert it to the packed form
    this.rolePermissionsTable = ((Hashtable)input.readObject());
    deflate();
    this.inflated = true;
    return true;
  }

  // Packs the table as a short 1, an int count, and then for each role its toString as UTF and its
  // long mask. A null or empty table stores null instead of bytes. The IOException from the data
  // stream is rethrown unchecked.
  private void deflate() {
    try {
      if ((this.rolePermissionsTable == null) || (this.rolePermissionsTable.isEmpty())) {
        this.rolePermissions = null;
        return;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      Throwable primary = null;
      try {
        out.writeShort(1);
        out.writeInt(this.rolePermissionsTable.size());
        for (Role role : this.rolePermissionsTable.keySet()) {
          out.writeUTF(role.toString());
          out.writeLong(((Long)this.rolePermissionsTable.get(role)).longValue());
        }
      } catch (Throwable t) { primary = t; throw t;
      } finally {
        // Closes the stream; if the body already failed, a close failure is attached to that
        // exception as suppressed rather than replacing it.
        if (out != null) if (primary != null) try { out.close(); } catch (Throwable suppressed) { primary.addSuppressed(suppressed); } else out.close();
      }
      // Bytes are taken after the stream is closed, so everything written is included.
      this.rolePermissions = bytes.toByteArray();
    } catch (IOException e) {
      throw new WTRuntimeException(e);
    }
  }

  // Synchronized so concurrent first reads decode only once each. Null bytes leave the table as it
  // is and just mark it inflated. Otherwise a new table replaces the old one, with each role
  // rebuilt by Role.toRole from its stored string.
  private synchronized void inflate() {
    if (this.rolePermissions == null) {
      this.inflated = true;
      return;
    }
    try {
      ByteArrayInputStream bytes = new ByteArrayInputStream((byte[])this.rolePermissions);
      DataInputStream in = new DataInputStream(bytes);
      Throwable primary = null;
      try {
        int streamVersion = in.readShort();
        if (streamVersion != 1) {
          // Any leading version other than 1 aborts decoding before the table is touched.
          throw new WTRuntimeException("Unsupported AdHocAclSpec stream version " + streamVersion);
        }
        int count = in.readInt();
        this.rolePermissionsTable = new Hashtable(count);
        while (count-- > 0)
        {
          Role role = Role.toRole(in.readUTF().intern());
          Long mask = new Long(in.readLong());
          this.rolePermissionsTable.put(role, mask);
        }
      } catch (Throwable t) { primary = t; throw t;
      } finally {
        if (in != null) if (primary != null) try { in.close(); } catch (Throwable suppressed) { primary.addSuppressed(suppressed); } else in.close();
      }
    } catch (IOException e) {
      throw new WTRuntimeException(e);
    }
    // Set only after a full decode, so a failure leaves inflated false and the next access tries
    // again.
    this.inflated = true;
  }
}
