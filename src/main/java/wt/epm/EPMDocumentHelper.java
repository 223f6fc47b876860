/*
 * Holds the document manager service and offers three services: two per-call flags read from the
 * method context, and a lookup of document masters by CAD name. Its externalized form is just a
 * version number. Reading accepts the current or the old version number and rejects any other. For
 * the old version read from a PDS stream, it asks for the stored blob to be rewritten. The lookup
 * queries masters by CAD name, optionally ignoring case and filtering by authoring application. It
 * limits the query to a container and organization scope and turns the returned ids into object
 * identifiers.
 */
package wt.epm;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import wt.epm.query.StringQueryBuilder;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainer;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class EPMDocumentHelper implements Externalizable {

   private static final String RESOURCE = "wt.epm.epmResource";
   private static final String CLASSNAME = EPMDocumentHelper.class
         .getName();

   /**
    * Key for the family-revise flag in the method context; isEPMFamilyReviseInProgress repeats
    * this text as a literal, so both must change together.
    */
   static final String EPM_FAMILY_REVISE_IN_PROGRESS = "wt.epm.EPMDocumentManager.EPM_FAMILY_REVISE_IN_PROGRESS";
   /**
    * Key for the multi-revise flag; isEPMMultiReviseInProgress repeats this text as a literal, so
    * both must change together.
    */
   static final String EPM_MULTI_REVISE_IN_PROGRESS = "wt.epm.EPMDocumentManager.EPM_MULTI_REVISE_IN_PROGRESS";

   /**
    * Looked up once when the class loads and shared by all callers.
    */
   public static final EPMDocumentManager service = ServiceFactory
         .getService(EPMDocumentManager.class);
   static final long serialVersionUID = 1L;
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
   protected static final long OLD_FORMAT_VERSION_UID = 9130378600775337868L;
   public static final String WBM_CONTEXT_KEY = "wt.epm.EPMDocumentManager.WBM_CONTEXT_KEY";

   public void writeExternal(ObjectOutput output) throws IOException {
      // Only the version number is written, since this class has no instance state.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException,
         ClassNotFoundException {
      long version = input.readLong();

      // The current version reads nothing further, because writeExternal stores no fields after
      // the version.
      readVersion(this, input, version, false, false);
   }

   protected boolean readVersion(EPMDocumentHelper thisObj,
         ObjectInput input, long version, boolean calledFromExternalizable,
         boolean initialized) throws IOException, ClassNotFoundException {
      boolean result = true;

      // The current version returns true at once and never requests a blob rewrite.
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion957977401221134810L(input, version,
               calledFromExternalizable);
      }
      result = readOldVersion(input, version, calledFromExternalizable,
            initialized);

      // Reached only for the old version number, since readOldVersion throws for every other
      // value.
      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return result;
   }

   private boolean readOldVersion(ObjectInput input, long version,
         boolean calledFromExternalizable, boolean initialized)
         throws IOException, ClassNotFoundException {
      boolean result = true;

      if (version == OLD_FORMAT_VERSION_UID) {
         return result;
      }
      // The exception message names both the stream's version and the local version.
      throw new InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID="
                  + version
                  + " local class externalizationVersionUID="
                  + EXTERNALIZATION_VERSION_UID);
   }

   private boolean readVersion957977401221134810L(ObjectInput input,
         long version, boolean calledFromExternalizable)
         throws IOException, ClassNotFoundException {
      boolean result = true;

      return result;
   }

   public static boolean isEPMFamilyReviseInProgress() {
      // An absent entry comes back as null and is treated as false.
      Boolean done = (Boolean) MethodContext.getContext()
            .get("wt.epm.EPMDocumentManager.EPM_FAMILY_REVISE_IN_PROGRESS");
      return done != null ? done.booleanValue() : false;
   }

   public static boolean isEPMMultiReviseInProgress() {
      Boolean done = (Boolean) MethodContext.getContext()
            .get("wt.epm.EPMDocumentManager.EPM_MULTI_REVISE_IN_PROGRESS");
      return done != null ? done.booleanValue() : false;
   }

   public static WTCollection getDocumentMastersByCADName(
         Collection<String> cadnames, EPMAuthoringAppType type,
         WTContainer searchContainer, WTOrganization searchOrg)
         throws WTException {
      // Defaults to a case-sensitive match.
      return getDocumentMastersByCADName(cadnames, type, searchContainer,
            searchOrg, true);
   }

   public static WTCollection getDocumentMastersByCADName(
         Collection<String> cadnames, EPMAuthoringAppType type,
         WTContainer searchContainer, WTOrganization searchOrg,
         boolean exactCaseSearch) throws WTException {
      StringQueryBuilder qb = new StringQueryBuilder();

      qb.addSelect("m.id");

      qb.addFromClass(EPMDocumentMaster.class, "m");
      Collection upperInCondition = null;
      // In the case-insensitive branch, names are upper-cased into a set, so "Bolt.prt" and
      // "BOLT.PRT" collapse to one value "BOLT.PRT". That value is compared with UPPER(m.CADName).
      if (exactCaseSearch) {
         qb.addInCondition("m.CADName", cadnames);
      } else {
         HashSet upperCadnames = new HashSet(cadnames.size());
         for (String cadname : cadnames) {
            upperCadnames.add(cadname.toUpperCase());
         }
         qb.addInCondition("UPPER(m.CADName)", upperCadnames);
      }

      // A null type leaves the authoring application unfiltered.
      if (type != null) {
         qb.addCondition("m.authoringApplication = :authAppType");
         qb.addParameterValue("authAppType", type);
      }

      // Restricts matches to masters visible in the given container and organization scope.
      qb.addScope(qb.newEPMScope(searchContainer, searchOrg), null, "m");
      List ids = qb.getQuery().executeList("m.id");

      WTArrayList masters = new WTArrayList(ids.size());
      for (Iterator iter = ids.iterator(); iter.hasNext();) {
         // Ids come back as BigDecimal values; each one is narrowed to long and wrapped as an
         // EPMDocumentMaster identifier, without loading the master itself.
         BigDecimal id = (BigDecimal) iter.next();
         masters.add(ObjectIdentifier.newObjectIdentifier(
               EPMDocumentMaster.class, id.longValue()));
      }
      return masters;
   }
}
