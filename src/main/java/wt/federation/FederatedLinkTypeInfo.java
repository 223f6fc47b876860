package wt.federation;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
   Identifier information for a federated link type.  Each string identifier may store a string of up to 500
   characters.
 */
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class FederatedLinkTypeInfo extends _FederatedLinkTypeInfo {
  static final long serialVersionUID = 1;

  // Limit per identifier string, matching the 500 characters in the class comment.
  public static final int STRING_COLUMN_SIZE = 500;

  /**
       Create a new FederatedLinkTypeInfo object.

       @return FederatedLinkTypeInfo Newly created FederatedLinkTypeInfo object.
       @exception   wt.util.WTException when unable to create the new FederatedLinkTypeInfo
   */

  public static FederatedLinkTypeInfo newFederatedLinkTypeInfo()
      throws WTException {
    // Construction is always followed by initialize, which subclasses may override and which may
    // throw WTException.
    FederatedLinkTypeInfo obj = new FederatedLinkTypeInfo();
    obj.initialize();
    return obj;
  }

  protected void initialize()
      throws WTException {

  }
}
