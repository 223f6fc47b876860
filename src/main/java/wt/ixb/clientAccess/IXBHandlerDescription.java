package wt.ixb.clientAccess;

import java.io.Serializable;

public class IXBHandlerDescription implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String id;
  private String localizedName;
  private boolean display;

  public IXBHandlerDescription(String id, String localizedName, boolean display)
  {
    this.id = id;
    this.localizedName = localizedName;
    this.display = display;
  }

  public String getId()
  {
    return id;
  }

  public boolean isDisplay()
  {
    return display;
  }

  public String toString()
  {
    return localizedName != null ? localizedName : id;
  }
}
