/*
 * Defines fixed sets of AccessPermission values as shared static vectors, built once in the static
 * initializer, and gives the class an externalized form that is a single version marker.
 * readExternal reads that marker and hands it to readVersion. The current marker needs nothing
 * further. The old-format marker is accepted, and on a PDSObjectInput stream the stored blob is
 * flagged for rewrite. Any other value raises InvalidClassException.
 */
package wt.inf.template.creator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.access.AccessPermission;
import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

public class CreatorConstants
  implements Externalizable
{
  private static final String RESOURCE = "wt.inf.template.creator.creatorResource";
  private static final String CLASSNAME = CreatorConstants.class.getName();
  /**
   * Each set is filled only in the static block; the READ_ combinations list READ and DOWNLOAD
   * first, then CREATE, then MODIFY and MODIFY_CONTENT, keeping the order of the single sets they
   * merge.
   */
  public static final Vector<AccessPermission> READ_PERM;
  public static final Vector<AccessPermission> CREATE_PERM;
  public static final Vector<AccessPermission> MODIFY_PERM;
  public static final Vector<AccessPermission> READ_CREATE_PERM;
  public static final Vector<AccessPermission> READ_CREATE_MODIFY_PERM;
  public static final Vector<AccessPermission> READ_MODIFY_PERM;
  public static final Vector<AccessPermission> ALL_PERM;
  public static final Vector<AccessPermission> ADMIN_PERM;
  static final long serialVersionUID = 1L;
  /**
   * The only value writeExternal writes; reading it back selects the branch that reads nothing
   * further.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  /**
   * An earlier marker still accepted on read; it carries no fields either, so readOldVersion just
   * reports success.
   */
  protected static final long OLD_FORMAT_VERSION_UID = -335576740312303426L;
  
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // There is no instance state, so this marker alone is the whole stream form.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }
  
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    // superDone and passThrough start out false; none of the read branches here consults them.
    readVersion(this, input, version, false, false);
  }
  
  protected boolean readVersion(CreatorConstants constants, ObjectInput input, long version, boolean superDone, boolean passThrough)
    throws IOException, ClassNotFoundException
  {
    if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion957977401221134810L(input, version, passThrough);
    }
    // readOldVersion throws for an unknown marker, so the rewrite request below is reached only
    // after a successful old-format read.
    boolean success = readOldVersion(input, version, superDone, passThrough);
    // an object read in an old format is rewritten in the current one
    if ((input instanceof PDSObjectInput)) {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }
  
  private boolean readOldVersion(ObjectInput input, long version, boolean superDone, boolean passThrough)
    throws IOException, ClassNotFoundException
  {
    boolean success = true;
    if (version == OLD_FORMAT_VERSION_UID) {
      return success;
    }
    // For example, a stream marker of 7 yields a message naming stream value 7 and local value
    // 957977401221134810.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
  
  private boolean readVersion957977401221134810L(ObjectInput input, long version, boolean passThrough)
    throws IOException, ClassNotFoundException
  {
    return true;
  }
  
  static
  {
    // Any failure while building the sets is rethrown as ExceptionInInitializerError, so the class
    // fails to load rather than leaving a constant unset.
    try
    {
      READ_PERM = new Vector();
      READ_PERM.add(AccessPermission.READ);
      READ_PERM.add(AccessPermission.DOWNLOAD);
      
      CREATE_PERM = new Vector();
      CREATE_PERM.add(AccessPermission.CREATE);
      
      MODIFY_PERM = new Vector();
      MODIFY_PERM.add(AccessPermission.MODIFY);
      MODIFY_PERM.add(AccessPermission.MODIFY_CONTENT);
      
      // Five entries: the READ_PERM pair, then CREATE, then the MODIFY_PERM pair.
      READ_CREATE_MODIFY_PERM = new Vector();
      READ_CREATE_MODIFY_PERM.add(AccessPermission.READ);
      READ_CREATE_MODIFY_PERM.add(AccessPermission.DOWNLOAD);
      READ_CREATE_MODIFY_PERM.add(AccessPermission.CREATE);
      READ_CREATE_MODIFY_PERM.add(AccessPermission.MODIFY);
      READ_CREATE_MODIFY_PERM.add(AccessPermission.MODIFY_CONTENT);
      
      READ_CREATE_PERM = new Vector();
      READ_CREATE_PERM.add(AccessPermission.READ);
      READ_CREATE_PERM.add(AccessPermission.DOWNLOAD);
      READ_CREATE_PERM.add(AccessPermission.CREATE);
      
      READ_MODIFY_PERM = new Vector();
      READ_MODIFY_PERM.add(AccessPermission.READ);
      READ_MODIFY_PERM.add(AccessPermission.DOWNLOAD);
      READ_MODIFY_PERM.add(AccessPermission.MODIFY);
      READ_MODIFY_PERM.add(AccessPermission.MODIFY_CONTENT);
      
      ALL_PERM = new Vector();
      ALL_PERM.add(AccessPermission.ALL);
      
      // Thirteen individual permissions in alphabetical order, rather than the single ALL entry
      // that ALL_PERM holds.
      ADMIN_PERM = new Vector();
      ADMIN_PERM.add(AccessPermission.CHANGE_CONTEXT);
      ADMIN_PERM.add(AccessPermission.CHANGE_DOMAIN);
      ADMIN_PERM.add(AccessPermission.CHANGE_PERMISSIONS);
      ADMIN_PERM.add(AccessPermission.CREATE);
      ADMIN_PERM.add(AccessPermission.CREATE_BY_MOVE);
      ADMIN_PERM.add(AccessPermission.DOWNLOAD);
      ADMIN_PERM.add(AccessPermission.MODIFY);
      ADMIN_PERM.add(AccessPermission.MODIFY_CONTENT);
      ADMIN_PERM.add(AccessPermission.MODIFY_IDENTITY);
      ADMIN_PERM.add(AccessPermission.NEW_VIEW_VERSION);
      ADMIN_PERM.add(AccessPermission.READ);
      ADMIN_PERM.add(AccessPermission.REVISE);
      ADMIN_PERM.add(AccessPermission.SET_STATE);
    }
    catch (Throwable t)
    {
      throw new ExceptionInInitializerError(t);
    }
  }
}
