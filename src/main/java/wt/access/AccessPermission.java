/*
 * Enumerated access permissions whose stored values are bit positions in a 64-bit mask. A lookup
 * method resolves value strings and also a few literal names. The two mask methods turn one
 * permission or a collection of them into a long by setting each permission's bit. getPermissions
 * reverses this by testing each bit of the value set against a mask. The value -1 stands for every
 * permission and maps to a mask with all bits set.
 */
package wt.access;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.util.Collection;

import wt.fc.EnumeratedType;
import wt.util.EnumeratorVector;
import wt.util.WTInvalidParameterException;

@GenAsEnumeratedType(supportedAPI=SupportedAPI.PUBLIC)
public class AccessPermission
  extends _AccessPermission
{
  /**
   * With all 64 bits set, this matches the mask that getPermissionMask returns for ALL.
   */
  protected static final long ALL_MASK = -1L;
  /**
   * These literal strings are the fallback names compared in toAccessPermission when the value set
   * rejects a value.
   */
  public static final String PRE63_ALL = "ALL";
  public static final String PRE63_READ = "read";
  public static final String PRE63_MODIFY = "modify";
  public static final String PRE63_CREATE = "create";
  public static final String PRE63_DELETE = "delete";
  public static final String PRE63_ADMINISTRATIVE = "administrative";
  /**
   * Each constant's value string is its bit index, so MODIFY ("1") has mask 1L << 1 = 2 and
   * DOWNLOAD ("10") has mask 1024.
   */
  public static final AccessPermission ALL = toAccessPermission("-1");
  public static final AccessPermission READ = toAccessPermission("0");
  public static final AccessPermission DOWNLOAD = toAccessPermission("10");
  public static final AccessPermission MODIFY = toAccessPermission("1");
  public static final AccessPermission MODIFY_CONTENT = toAccessPermission("11");
  public static final AccessPermission MODIFY_IDENTITY = toAccessPermission("16");
  public static final AccessPermission CREATE_BY_MOVE = toAccessPermission("13");
  public static final AccessPermission CREATE = toAccessPermission("2");
  public static final AccessPermission SET_STATE = toAccessPermission("15");
  public static final AccessPermission REVISE = toAccessPermission("7");
  public static final AccessPermission NEW_VIEW_VERSION = toAccessPermission("8");
  public static final AccessPermission CHANGE_DOMAIN = toAccessPermission("12");
  public static final AccessPermission CHANGE_CONTEXT = toAccessPermission("14");
  public static final AccessPermission CHANGE_PERMISSIONS = toAccessPermission("9");
  public static final AccessPermission DELETE = toAccessPermission("5");
  public static final AccessPermission ADMINISTRATIVE = toAccessPermission("6");

  protected AccessPermission()
  {
  }

  /**
   * Tries the value set first; only if that throws are the fallback names compared, and an
   * unmatched value rethrows the original exception.
   */
  public static AccessPermission toAccessPermission(String value)
    throws WTInvalidParameterException
  {
    try
    {
      return (AccessPermission)toEnumeratedType(value, _valueSet());
    }
    catch (WTInvalidParameterException e)
    {
      // fall back to the pre-6.3 permission names
      if (value.equals("ALL")) {
        return ALL;
      }
      if (value.equals("read")) {
        return READ;
      }
      if (value.equals("modify")) {
        return MODIFY;
      }
      if (value.equals("create")) {
        return CREATE;
      }
      if (value.equals("delete")) {
        return DELETE;
      }
      if (value.equals("administrative")) {
        return ADMINISTRATIVE;
      }
      throw e;
    }
  }

  /**
   * The permission's string value is parsed as a bit index. Indexes 0 to 63 give one set bit, for
   * example "5" gives 32. The value -1 gives all bits set, and any other value throws.
   */
  public static long getPermissionMask(AccessPermission permission)
  {
    long l = Long.parseLong(permission.toString());
    if ((l >= 0L) && (l < 64L)) {
      return 1L << (int)l;
    }
    if (l == -1L) {
      return -1L;
    }
    Object[] args = { permission };
    throw new WTInvalidParameterException("wt.access.accessResource", accessResource.INVALID_PERMISSION, args);
  }

  /**
   * ORs each permission's mask together, so duplicates change nothing. A null collection gives 0,
   * and each element must be an AccessPermission.
   */
  public static long getPermissionMask(Collection permissions)
  {
    long l = 0L;
    if (permissions == null) {
      return l;
    }
    for (AccessPermission permission : (Collection<AccessPermission>)permissions) {
      l |= getPermissionMask(permission);
    }
    return l;
  }

  /**
   * Keeps each value-set entry whose bit is set in the mask, so a mask of 3 gives READ (bit 0) and
   * MODIFY (bit 1). A mask of 0 gives an empty vector, and a mask of -1 gives only ALL, not every
   * member.
   */
  public static EnumeratorVector getPermissions(long mask)
  {
    EnumeratorVector permissions = new EnumeratorVector();
    if (mask == 0L) {
      return permissions;
    }
    if (mask == -1L)
    {
      permissions.addElement(ALL);
      return permissions;
    }
    EnumeratedType[] types = _valueSet();
    for (int i = 0; i < types.length; i++)
    {
      long l = 1L << (int)Long.parseLong(types[i].toString());
      if ((mask & l) == l) {
        permissions.addElement(types[i]);
      }
    }
    return permissions;
  }
}
