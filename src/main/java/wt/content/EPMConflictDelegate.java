/*
 * Serves as a conflict delegate for content holders that never reports a conflict, and carries no
 * state of its own. Its externalized form is a single long, EXTERNALIZATION_VERSION_UID.
 * writeExternal writes it and readExternal reads it back, so an object written by this class reads
 * back with no other data.
 */
package wt.content;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EPMConflictDelegate
implements ConflictDelegate, Externalizable
{

  /**
   * Resource table
   */
  private static final String RESOURCE = "wt.content.contentResource";
  private static final String CLASSNAME = EPMConflictDelegate.class.getName();
  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  
  public void writeExternal(ObjectOutput output)
      throws IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    // Any other stored value throws InvalidClassException, so changing the constant makes existing
    // streams unreadable.
    if(version == EXTERNALIZATION_VERSION_UID)
    {
      return;
    } else
    {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
  }

  /**
   * Never reports a conflict.
   *@param holder the content holder to check
   *@return always false
   */
  public boolean assertConflict(ContentHolder holder)
  {


    return false;
  }

}
