/*
 * Exports and imports SubjectProduct links between a part master and a ChangeRequest2. It supplies
 * the tag names, role paths, role order flag and link factory to the inherited machinery.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.change2.ChangeRequest2;
import wt.change2.SubjectProduct;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;

@ExportableType(handlerType = "Class",
className = SubjectProduct.class,
generateCode = false,
superClass = ExpImpForRelatedProductData.class,
rootTag = "SubjectProduct")
public class ExpImpForSubjectProduct extends _ExpImpForSubjectProduct
{

   private static final String LINK_TAG = "SubjectProduct";

   @Override
   protected String getRootTag()
   {
      return LINK_TAG;
   }

   @Override
   protected Class<?> getLinkClass()
   {
      return SubjectProduct.class;
   }

   @Override
   protected Object createLinkObject(final IxbElement element, final Importer importer, final Persistable roleA, final Persistable roleB)
         throws WTException
   {
      // Role A may arrive either as a WTPartMaster or as a WTPart. A WTPart is replaced by its
      // master, so a link built from a part always points at that part's master. Role B must be a
      // ChangeRequest2.
      return SubjectProduct.newSubjectProduct((WTPartMaster) (roleA instanceof WTPartMaster ? roleA : ((WTPart) roleA).getMaster()),
            (ChangeRequest2) roleB);
   }

   @Override
   protected String getLinkRoleATag()
   {
      return "subject/ObjectReference";
   }

   @Override
   protected String getLinkRoleBTag()
   {
      return "subjectProduct/ObjectReference";
   }

   @Override
   protected boolean isRoleAFirst()
   {
      // Returns false, like the ResearchedBy handler.
      return false;
   }

   @Override
   protected String getLinkResourceEntry()
   {
      return "163";
   }
}
