/*
 * Serializable holder for an object's id, localized name and number, filled through the
 * constructor or the setters.
 */
package wt.ixb.clientAccess;

import java.io.Serializable;

public class IXBObjectInfo implements Serializable
{
  private String obId;
  private String localizedObName;
  private String obNumber;

  public IXBObjectInfo(String obId, String localizedObName, String obNumber)
  {
    this.obId = obId;
    this.localizedObName = localizedObName;
    this.obNumber = obNumber;
  }

  public IXBObjectInfo()
  {
  }

  public void setObjectId(String obId)
  {
    this.obId = obId;
  }

  public void setLocalizedObName(String localizedObName)
  {
    this.localizedObName = localizedObName;
  }

  public void setObNumber(String obNumber)
  {
    this.obNumber = obNumber;
  }

  public String getObjectId()
  {
    return this.obId;
  }

  public String getLocalizedObName()
  {
    return this.localizedObName;
  }

  public String getObNumber()
  {
    return this.obNumber;
  }

  /**
   * Returns the localized name, so an instance shown in a list or message appears under that name,
   * or as null if none was set.
   */
  public String toString()
  {
    return this.localizedObName;
  }
}
