package wt.ixb.clientAccess;

import java.io.Serializable;

public class ObjectSetFilterInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String id;
  private String params;

  public ObjectSetFilterInfo(String id, String params)
  {
    this.id = id;
    this.params = params;
  }

  public String getFilterId()
  {
    return id;
  }

  public String getFilterParam()
  {
    return params;
  }
}
