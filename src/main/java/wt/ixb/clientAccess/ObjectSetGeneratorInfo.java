package wt.ixb.clientAccess;

import java.io.Serializable;

public class ObjectSetGeneratorInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String id;
  private String params;

  public ObjectSetGeneratorInfo(String id, String params)
  {
    this.id = id;
    this.params = params;
  }

  public String getGeneratorId()
  {
    return id;
  }

  public String getGeneratorParam()
  {
    return params;
  }
}
