package wt.ixb.clientAccess;

import java.io.Serializable;

public class ActorInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String actorName;
  private String localizedName;

  public ActorInfo(String actorName, String localizedName)
  {
    this.actorName = actorName;
    this.localizedName = localizedName;
  }

  public String getActorName()
  {
    return actorName;
  }

  public String toString()
  {
    return localizedName != null ? localizedName : actorName;
  }
}
