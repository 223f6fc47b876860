/*
 * Exports and imports ResearchedBy links entirely through inherited machinery. It supplies the
 * root tag, the link class, the role reference paths, the role order flag, the resource entry, and
 * the factory that turns two resolved role objects into a new link.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.change2.ChangeAnalysis;
import wt.change2.ResearchedBy;
import wt.change2.VersionableChangeItem;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

@ExportableType(handlerType = "Class",
className = ResearchedBy.class,
generateCode = false,
superClass = ExpImpForChangeLink.class,
rootTag = "ResearchedBy")
public class ExpImpForResearchedBy extends _ExpImpForResearchedBy
{

   private static final String LINK_TAG = "ResearchedBy";

   @Override
   protected String getRootTag()
   {
      return LINK_TAG;
   }

   @Override
   protected Class<?> getLinkClass()
   {
      return ResearchedBy.class;
   }

   @Override
   protected Object createLinkObject(final IxbElement element, final Importer importer, final Persistable roleA, final Persistable roleB)
         throws WTException
   {
      // Role A must be a VersionableChangeItem and role B a ChangeAnalysis, in that argument
      // order. Any other type fails at the cast with a ClassCastException.
      return ResearchedBy.newResearchedBy((VersionableChangeItem) roleA, (ChangeAnalysis) roleB);
   }

   @Override
   protected String getLinkRoleATag()
   {
      return "researches/ObjectReference";
   }

   @Override
   protected String getLinkRoleBTag()
   {
      return "researchedBy/ObjectReference";
   }

   @Override
   protected boolean isRoleAFirst()
   {
      // Returns false, whereas the ReportedAgainst and SupportingDataFor handlers in this package
      // return true.
      return false;
   }

   @Override
   protected String getLinkResourceEntry()
   {
      return "156";
   }

}
