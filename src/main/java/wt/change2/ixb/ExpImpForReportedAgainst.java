/*
 * Exports and imports ReportedAgainst links by supplying the XML root tag, the two role reference
 * paths and the factory that builds a link from the resolved role objects. On export, the
 * inherited attributes are written first and then the attributes handled by
 * ExpImpForReportedAgainstAttr. On import, the inherited batch import runs first and its returned
 * pairs are passed to the same attribute class. Both directions are wrapped in named profiling
 * points built from the class's simple name.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.change2.ChangeIssue;
import wt.change2.Changeable2;
import wt.change2.ReportedAgainst;
import wt.change2.ixb.attr.ExpImpForReportedAgainstAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

@ExportableType(handlerType = "Class",
className = ReportedAgainst.class,
generateCode = false,
superClass = ExpImpForRelatedProductData.class,
rootTag = "ReportedAgainst")
public class ExpImpForReportedAgainst extends _ExpImpForReportedAgainst
{

   private static final String LINK_TAG = "ReportedAgainst";

   @Override
   protected String getRootTag()
   {
      return LINK_TAG;
   }

   @Override
   protected Class<?> getLinkClass()
   {
      return ReportedAgainst.class;
   }

   @Override
   protected void exportAttributes(final Object objToExport, final IxbDocument doc, final Exporter exporter) throws WTException
   {
      // The profiling point is opened in try-with-resources, so it is closed even when an export
      // step throws.
      try (final ProfilePoint ppInTxFct = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportAttributes_all"))
      {
         // Inherited attributes go first, and the link-specific attributes are added to the same
         // document after them.
         super.exportAttributes(objToExport, doc, exporter);
         IxbHndHelper.exportAttribute(ExpImpForReportedAgainstAttr.class, objToExport, doc, exporter);
      }
   }

   @Override
   public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(final List<IxbHndHelper.ElementObjectPair> elementAndObjectPairs,
         final Importer importer) throws WTException
   {
      try (final ProfilePoint ppInTxFct = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_all"))
      {
         final List<IxbHndHelper.ElementObjectPair> importedPairs;
         try (final ProfilePoint ppSuper = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super"))
         {
            // Only the pairs that the inherited import returns are passed on, so a pair it drops
            // never gets the link-specific attributes.
            importedPairs = super.importObjectsAttributes(elementAndObjectPairs, importer);
         }

         try (final ProfilePoint ppLocal = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_local"))
         {
            // The attribute import runs once over the whole batch rather than once per pair.
            IxbHndHelper.importAttributeBatch(ExpImpForReportedAgainstAttr.class, importedPairs, importer);
            return importedPairs;
         }
      }
   }

   @Override
   protected Object createLinkObject(final IxbElement element, final Importer importer, final Persistable roleA, final Persistable roleB)
         throws WTException
   {
      // Role B is cast to Changeable2 and passed as the first factory argument, and role A is cast
      // to ChangeIssue and passed second. A role object of any other type fails here with a
      // ClassCastException.
      return ReportedAgainst.newReportedAgainst((Changeable2) roleB, (ChangeIssue) roleA);
   }

   @Override
   protected String getLinkRoleATag()
   {
      return "reportedAgainst/ObjectReference";
   }

   @Override
   protected String getLinkRoleBTag()
   {
      return "reported/ObjectReference";
   }

   @Override
   protected boolean isRoleAFirst()
   {
      return true;
   }

   @Override
   protected String getLinkResourceEntry()
   {
      return "161";
   }

   /**
    * These prefixes build profiling names such as
    * "ProfAction_CME_ExpImpForReportedAgainst_exportAttributes_all". The first prefix is used on
    * export and the second on import.
    */
   private static final String EXPORT_PROFILE_PREFIX = "ProfAction_CME_" + ExpImpForReportedAgainst.class.getSimpleName() + "_";
   private static final String IMPORT_PROFILE_PREFIX = "ProfAction_CMI_" + ExpImpForReportedAgainst.class.getSimpleName() + "_";

}
