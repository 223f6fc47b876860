/*
 * Declares a mappable object with EXTERNALIZABLE_BASIC serialization and no properties of its own,
 * so any state it has comes from _ERPMaterialEPMDocumentDescribeLinkTypeInfo.
 */
package wt.esi;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
   serializable = Serialization.EXTERNALIZABLE_BASIC,
   properties = {}
)
public class ERPMaterialEPMDocumentDescribeLinkTypeInfo extends _ERPMaterialEPMDocumentDescribeLinkTypeInfo {
   static final long serialVersionUID = 1L;
   public static final int STRING_COLUMN_SIZE = 500;

   // Creates the object and calls the empty initialize hook before returning it, so callers get a
   // freshly constructed instance with no further setup applied.
   public static ERPMaterialEPMDocumentDescribeLinkTypeInfo newERPMaterialEPMDocumentDescribeLinkTypeInfo() throws WTException {
      ERPMaterialEPMDocumentDescribeLinkTypeInfo info = new ERPMaterialEPMDocumentDescribeLinkTypeInfo();
      info.initialize();
      return info;
   }

   protected void initialize() throws WTException {
   }
}
