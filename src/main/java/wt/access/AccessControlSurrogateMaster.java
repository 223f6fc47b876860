/*
 * Mastered persistable object with basic externalizable serialization, built by a static factory
 * that constructs an instance and then runs the initialize hook; it reports a null identity, and
 * its attribute check never throws.
 */
package wt.access;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.vc.Mastered;

@GenAsPersistable(interfaces={Mastered.class}, serializable=Serialization.EXTERNALIZABLE_BASIC)
public class AccessControlSurrogateMaster
  extends _AccessControlSurrogateMaster
{
  static final long serialVersionUID = 1L;

  public static AccessControlSurrogateMaster newAccessControlSurrogateMaster()
    throws WTException
  {
    AccessControlSurrogateMaster master = new AccessControlSurrogateMaster();
    master.initialize();
    return master;
  }

  // Empty hook that the factory runs after construction; an override can set up state before the
  // instance is returned.
  protected void initialize()
    throws WTException
  {
  }

  @Override
  public String getIdentity()
  {
    return null;
  }

  @Override
  public void checkAttributes()
    throws InvalidAttributeException
  {
  }
}
