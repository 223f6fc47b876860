package wt.clients.ixb.exp;

public class IXBSelectedNavInfo
{
  private String techData;
  private String description;
  private String navId;

  public IXBSelectedNavInfo(String techData, String description, String navId)
  {
    this.techData = techData;
    this.description = description;
    this.navId = navId;
  }

  public String getTechData()
  {
    return techData;
  }

  public String getNavId()
  {
    return navId;
  }

  public String toString()
  {
    return description;
  }
}
