package wt.aum;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Has no properties of its own, so its externalized form is only the version id written by the
 * parent class.
 */
@GenAsObjectMappable ( serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class AlternateUnitLinkTypeInfo extends _AlternateUnitLinkTypeInfo {
    static final long serialVersionUID = 1L;
    public static final int STRING_COLUMN_SIZE = 500;

    /**
     * Returns a new object of this type.
     * @return A new AlternateUnitLinkTypeInfo .
     * @throws WTException
    **/

  public static AlternateUnitLinkTypeInfo newAlternateUnitLinkTypeInfo()
    throws WTException
  {
    // Instances are created through this factory so that initialize runs before use.
    AlternateUnitLinkTypeInfo _altunitlinkinfo = new AlternateUnitLinkTypeInfo();
    _altunitlinkinfo.initialize();
    return _altunitlinkinfo;
  }

    /**
     * Initializes the properties of an AlternateUnitLinkTypeInfo. If more
     * processing is needed than setting properties, this method should be
     * overridden in subclasses. This method is called by
     * newAlternateUnitLinkTypeInfo.
     * @throws WTException
    **/

  protected void initialize()
    throws WTException
  {
  }
}
