/*
 * Defines a mappable object serialized as EXTERNALIZABLE_BASIC with an empty property list, so it
 * relies on whatever state the _ERPMaterialDocumentReferenceLinkTypeInfo superclass carries.
 */
package wt.esi;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
   serializable = Serialization.EXTERNALIZABLE_BASIC,
   properties = {}
)
public class ERPMaterialDocumentReferenceLinkTypeInfo extends _ERPMaterialDocumentReferenceLinkTypeInfo {
   static final long serialVersionUID = 1L;
   public static final int STRING_COLUMN_SIZE = 500;

   // Static factory: constructs the instance, then calls initialize, which does nothing here but
   // is the hook for setup after construction.
   public static ERPMaterialDocumentReferenceLinkTypeInfo newERPMaterialDocumentReferenceLinkTypeInfo() throws WTException {
      ERPMaterialDocumentReferenceLinkTypeInfo info = new ERPMaterialDocumentReferenceLinkTypeInfo();
      info.initialize();
      return info;
   }

   protected void initialize() throws WTException {
   }
}
