package wt.doc;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/** A persistable version of WTDocumentUsageLinkTypeInfo.
 *
 */
@SuppressWarnings("serial")
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class WTDocumentUsageLinkTypeInfo extends _WTDocumentUsageLinkTypeInfo {
  static final long serialVersionUID = 1L;

  /**  The Maximum length for string fields as defined by the domain.
   */
  public static final int STRING_COLUMN_SIZE = 500;

  /**  Creates and initializes a new persistable instance of this class without
   *  using any defaults.
   *  <p>
   *  Example usage:
   *  <p>
   *  <U>WCL Style</U>
   *  <PRE>
   *    WTDocumentUsageLinkTypeInfo obj = WTDocumentUsageLinkTypeInfo.newWTDocumentUsageLinkTypeInfo( );
   *  </PRE>
   *  <U>Macro Style</U>
   *  <PRE>
   *    WTDocumentUsageLinkTypeInfo obj = newWTDocumentUsageLinkTypeInfo( );
   *  </PRE>
   *  @return The newly created instance.
   *  @exception WTException Thrown if an exception occurs during creation.
   */
  public static WTDocumentUsageLinkTypeInfo newWTDocumentUsageLinkTypeInfo() throws WTException {
      // The factory goes through the public no-argument constructor, which Externalizable
      // deserialization also needs, and then runs initialize on the new object.
      WTDocumentUsageLinkTypeInfo instance = new WTDocumentUsageLinkTypeInfo();
      // Any WTException from initialize propagates to the caller, and no instance is returned.
      instance.initialize();
      return instance;
  }

  // Setup hook for subclasses; it is empty here, so a new instance carries no values beyond the
  // defaults.
  protected void initialize() throws WTException {
  }


}
