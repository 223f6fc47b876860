package wt.ixb.clientAccess;

import wt.method.MethodFeedback;

public class ExpImpUpdateMsg implements MethodFeedback
{
  private static final long serialVersionUID = 1L;

  private final String xmlMsg;
  private final String guiId;

  public ExpImpUpdateMsg(String xmlMsg, String guiId)
  {
    this.xmlMsg = xmlMsg;
    this.guiId = guiId;
  }

  public String toString()
  {
    return guiId + ": " + xmlMsg;
  }
}
