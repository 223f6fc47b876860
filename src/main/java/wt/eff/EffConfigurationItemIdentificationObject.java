package wt.eff;

import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EffConfigurationItemIdentificationObject extends _EffConfigurationItemIdentificationObject
{
  static final long serialVersionUID = 1;

  public String getIdentity()
  {
    return getName();
  }

  protected void setToObject(Identified obj) throws WTException
  {
    try
    {
      ((EffConfigurationItem) obj).setName(getName());
    }
    catch (WTPropertyVetoException e)
    {
      throw new WTException(e);
    }
  }
}
