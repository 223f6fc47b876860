package wt.access;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Locale;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * A utility class with a variety of routines for checking and manipulating ACLs
 */
public class AccessControlHelper implements Externalizable {

  private static final String CLASSNAME = AccessControlHelper.class.getName();

  public static final Class SURROGATE_CLASS;

  public static final AccessControlManager manager;

  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  protected static final long OLD_FORMAT_VERSION_UID = 5617298387998364580L;
  private static final String RELEVANT_TYPES = "wt.access.permissionApplysToTypes.";
  private static final AccessPermission[] ALL_PERMISSIONS;

  /**
   * Maps permissions to the type they are restricted to
   */
  protected static HashMap relevantTypesMap;

  static {
    // Looked up before the try block, so a failure here is not logged or wrapped by the handler
    // below.
    manager = (AccessControlManager) ServiceFactory.getService(
          AccessControlManager.class);
    try {
      WTProperties p = WTProperties.getLocalProperties();
      // The surrogate class is configurable; an unloadable name fails class initialization as a
      // whole.
      SURROGATE_CLASS = Class.forName(p.getProperty(
          "wt.access.surrogateClass",
          "wt.access.AccessControlSurrogate"));
      ALL_PERMISSIONS = AccessPermission.getAccessPermissionSet();

      int l = ALL_PERMISSIONS.length;
      relevantTypesMap = new HashMap(l);
      for (int i = 0; i < l; i++) {
        Class c = null;
        String pn = RELEVANT_TYPES;
        // Permission X is restricted by the property wt.access.permissionApplysToTypes.X, whose
        // value is a class name.
        String v = p.getProperty(pn + ALL_PERMISSIONS[i].toString());
        if (v != null) {
          try {
            c = Class.forName(v);
          } catch (ClassNotFoundException x) {
            System.out.println(
                "WARNING: Type " + v + " specified for property " + pn +
                ALL_PERMISSIONS[i].toString() + " is not found");
            // A class that cannot be loaded leaves the permission out of the map, so it is treated
            // as applying to every type.
            continue;
          }
          relevantTypesMap.put(ALL_PERMISSIONS[i], c);
        }
      }

    } catch (Throwable t) {
      System.err.println("Error initializing " + CLASSNAME);
      t.printStackTrace(System.err);
      // After this, any later use of the class fails with NoClassDefFoundError for the life of the
      // class loader.
      throw new ExceptionInInitializerError(t);
    }
  }

  public void writeExternal(ObjectOutput output) throws IOException {
    // Only the version UID is written; the helper carries no instance state.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long inputVersionUID = input.readLong();
    readVersion(this, input, inputVersionUID, false, false);
  }

  protected boolean readVersion(AccessControlHelper obj, ObjectInput input,
                                long theVersionUID, boolean needTo, boolean needToo)
      throws IOException, ClassNotFoundException {

    // The current format carries nothing after the UID. Only OLD_FORMAT_VERSION_UID is accepted
    // besides it; anything else throws InvalidClassException.
    if (theVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion957977401221134810L(input, theVersionUID, needToo);
    }
    // The blob rewrite below is requested only for the old format, never for the current one.
    boolean b = readOldVersion(input, theVersionUID, needTo, needToo);
    if (input instanceof PDSObjectInput) {
      // This call is necessary. It is used to enforce
      // blob rewrite in case of no attribute
      // changes.
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return b;
  }

  private boolean readOldVersion(ObjectInput input, long theVersionUID,
                                 boolean needTo, boolean needToo)
      throws IOException, ClassNotFoundException {
    boolean aNeedToo = true;
    if (theVersionUID == OLD_FORMAT_VERSION_UID) {
      return aNeedToo;
    } else {
      throw new InvalidClassException(CLASSNAME,
                                      "Local class not compatible:" +
                                      " stream classdesc externalizationVersionUID=" +
                                      theVersionUID +
                                      " local class externalizationVersionUID=" +
                                      EXTERNALIZATION_VERSION_UID);
    }
  }

  /**
   * Determines if an access-controlled object has ACL entries on it.
   * Used to quickly determine whether it is worth checking for permissions on an object
   * at all. It does not indicate presence or absence of
   * entries for a specific <code>WTPrincipal</code>
   *
   * @param obj A class implementing <code> AdHocControlled </code>.
   * @return <code> true </code> if the object has at least one ACL entry.
   *         <code> false </code> if the object has no ACL entries.
   */
  public static boolean hasPermissions(AdHocControlled obj) {
    // An object with no entry set is reported as having no permissions.
    AclEntrySet entryset = obj.getEntrySet();
    if (entryset == null) {
      return false;
    }
    // Only transient objects are validated, and validation happens before the emptiness test so
    // that it sees the validated set.
    if (!PersistenceHelper.isPersistent(obj)) {
      entryset.validate();
    }
    return !entryset.isEmpty();
  }

  /**
   * the method returns the set of permissions applicable to the specified
   * entity class.  The ALL permission is excluded, since it cannot be
   * granted or revoked for any specific target.
   */
  protected static AccessPermissionSet getApplicablePermissions(Class type){
    // A type that is not AccessControlled yields an empty set, never null.
    AccessPermissionSet permissions = new AccessPermissionSet();
    if( !AccessControlled.class.isAssignableFrom(type)) {
        return permissions;
    }
    for (int aps = 0; aps < ALL_PERMISSIONS.length; aps++) {
      //ALL cannot be granted or revoked for any specific opTarget
      if(ALL_PERMISSIONS[aps].equals(AccessPermission.ALL)){
          continue;
      }
      //permission applies to all objects
      if(!relevantTypesMap.containsKey(ALL_PERMISSIONS[aps])) {
          permissions.add(ALL_PERMISSIONS[aps]);
          continue;
      }
      //permission applies to some objects and is assignable to tested entity
      //class
      Class c = (Class)relevantTypesMap.get(ALL_PERMISSIONS[aps]);
      // A restricted permission is included only when the configured class is the type itself or
      // one of its supertypes.
      if (c.isAssignableFrom(type)) {
          permissions.add(ALL_PERMISSIONS[aps]);
      }
    }
    return permissions;
  }

  private boolean readVersion957977401221134810L(
      ObjectInput input, long theVersionUID, boolean needTo)
      throws IOException, ClassNotFoundException {
    // Nothing follows the UID in this format, so nothing is read.
    boolean aNeedToo = true;

    return aNeedToo;
  }

  protected static String getPrincipalDisplayName(WTPrincipalReference pr, boolean externalize,
                                                  Locale locale) {
    String name = null;
    try {
      // OWNER and ALL are shown by their display identifier with no READ check; a null pr throws
      // NullPointerException here.
      if (pr.equals(WTPrincipalReference.OWNER) ||
          pr.equals(WTPrincipalReference.ALL)) {
        name = pr.getUniqueDisplayIdentifier();
      } else {
        // Without READ on the principal, the current user sees the localized placeholder "18"
        // instead of the name.
        if (manager.hasAccess(pr, AccessPermission.READ)) {
          // The DN is used only when externalizing; a null DN falls back to the display
          // identifier.
          if (externalize)
            name = pr.getDn();
          if (name == null)
            name = pr.getUniqueDisplayIdentifier();
        } else {
          name = WTMessage.getLocalizedMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, null, locale);
        }
      }
    } catch (WTException e) {
      // Checked failures are rethrown unchecked, so callers need no throws clause.
      throw new WTRuntimeException(e);
    } catch (WTRuntimeException e) {
      // The walk follows nested WTExceptions only and stops at the first cause of another kind.
      for (Throwable t = e.getNestedThrowable(); t != null && t instanceof WTException;
           t = ((WTException)t).getNestedThrowable()) {
          if (t instanceof ObjectNoLongerExistsException) {
            // A principal that no longer exists is shown as the localized text "22" instead of
            // failing.
            name = WTMessage.getLocalizedMessage("wt.access.accessResource", accessResource.DELETED_OBJECT, null, locale);
            break;
          }
      }
      // Any other runtime failure is rethrown unchanged.
      if (name == null) {
        throw e;
      }

    }
    return name;
  }

}
