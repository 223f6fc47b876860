/*
 * Supplies navigation rules that walk a product structure of parts, documents and EPM documents.
 * For each master type it finds the versions in one of two ways: through the inherited
 * filterObjects when ObjectSetHelper.isNonApplet() is true, or through a config spec otherwise.
 * The part, WTDocument and EPM document master methods then keep each non-working copy once. Many
 * static methods simply forward to ProductStructureNavigator or EPMHndFacade. setConfigSpec stores
 * a part config spec in customPartConfigSpec, which getPartConfigSpec prefers, and
 * canBeUsedAsTopLevelObject reuses the part-version navigation to decide which part may start the
 * structure.
 */
package wt.ixb.objectset.handlers.navigator;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

import wt.doc.DocumentMaster;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildRule;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.util.EPMQueryHelper;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.ixb.epm.facade.EPMHndFacade;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.State;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.RepresentableLink;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

public class ProductStructureNavigatorWithEPM extends GeneralNavigator {

  /**
   * Part config spec supplied through setConfigSpec; while it is null, getPartConfigSpec falls
   * back to WTPartHelper.service.findWTPartConfigSpec().
   */
  protected ConfigSpec customPartConfigSpec = null;

  public ProductStructureNavigatorWithEPM() {
  }

  /**
   * Returns the display identity of the object as its localized image.
   * 
   * @param object
   * @return localizedImage
   */
  @Override
  public String getTopLevelObjectLocalizedImage(Persistable object) throws WTException {
    String localizedImage = IxbHndHelper.getDisplayIdentityForIxb(object);

    return localizedImage;

  }

  /**
   * Implementation is overridden to invoke the custom implementation of
   * navigateFromWTPartMasterToVersionImpl
   */
  @Override
  public boolean canBeUsedAsTopLevelObject(Persistable object) throws WTException {
    // The superclass check runs first; the cast below assumes any object it accepts is a WTPart
    // and throws ClassCastException otherwise.
    if (!super.canBeUsedAsTopLevelObject(object))
      return false;

    WTPart part = (WTPart) object;

    PP("canBeUsedAsTopLevelObject ob=" + IxbHndHelper.getDisplayIdentityForIxb(part));

    boolean res = false;
    WTPartMaster m = (WTPartMaster) part.getMaster();

    // Calls the private implementation rather than the public wrapper, so an empty result here
    // logs no INCOMPLETE_PRODUCT_STRUCTURE error and simply yields false.
    Enumeration next = navigateFromWTPartMasterToVersionImpl((Persistable) m);

    // Only the first resolved version is compared. For example, if the master resolves to parts A
    // then B, only A is accepted as top level and B returns false. The comparison is by object
    // identifier, not by Java reference.
    if (next.hasMoreElements()) {
      PP("canBeUsedAsTopLevelObject 01");
      WTPart znachenie = (WTPart) next.nextElement();
      if (part.getPersistInfo().getObjectIdentifier().equals(znachenie.getPersistInfo().getObjectIdentifier())) {
        res = true;
        PP("canBeUsedAsTopLevelObject res=" + res + ":  identity=<" + IxbHndHelper.getDisplayIdentityForIxb(znachenie) + ">");
      } else {
        PP("canBeUsedAsTopLevelObject res=" + res + ": identity=<" + IxbHndHelper.getDisplayIdentityForIxb(znachenie) + ">");
      }
    }

    return res;

  }

  /**
   * A wrapper for the implementation that warns user if no versions were found
   */
  public Enumeration navigateFromWTPartMasterToVersion(Persistable object) throws WTException {
    Enumeration allen = navigateFromWTPartMasterToVersionImpl(object);
    // An empty result is reported to the user but still returned as an empty enumeration, with no
    // exception.
    if (!allen.hasMoreElements()) {
      String idn = IxbHndHelper.getDisplayIdentityForIxb(object);
      LogHelper.userError("wt.ixb.objectset.objectSetResource", "INCOMPLETE_PRODUCT_STRUCTURE", new Object[] { idn });
    }
    return allen;
  }

  /**
   * Required. Custom implementation of navigateFromWTDocumentMasterToVersion
   */
  public Enumeration navigateFromWTDocumentMasterToVersion(Persistable object) throws WTException {
    WTDocumentMaster mst = (WTDocumentMaster) object;

    QueryResult queryresult;

    PP(">>>navigateFromWTDocumentMasterToVersion obj is " + object);
    // Navigation present - do the navigation before any other checks
    if (ObjectSetHelper.isNonApplet()) {
      PP("navigateFromWTPartMasterToVersionImpl : Navigation present");
      // Uses the inherited filterObjects for WTDocument iterations of this master; the else branch
      // below is used only when isNonApplet() is false.
      queryresult = filterObjects(mst, WTDocument.class);
    } else {
      ConfigSpec configspec = getWTDocConfigSpec();
      // Document versions come from the WTDocument default config spec, which setConfigSpec does
      // not affect.
      queryresult = ConfigHelper.service.filteredIterationsOf(mst, configspec);
    }

    EnumeratorVector ret = new EnumeratorVector();
    while (queryresult.hasMoreElements()) {
      Object ob = queryresult.nextElement();
      Object ob2;
      // getNonWorkingCopyInPublicDomain maps each iteration to the object to export; null results
      // are dropped. contains() keeps only the first occurrence, so two iterations mapping to the
      // same object give one entry. Because contains is a linear scan, the loop is quadratic in
      // the result size.
      if ((ob2 = ObjectSetHelper.getNonWorkingCopyInPublicDomain(ob)) != null) {
        if (!ret.contains(ob2))
          ret.addElement(ob2);
      }
    }
    return ret;
  }

  /**
   * A wrapper for ProductStructureNavigator/navigateFromWTPartToDescribeByDoc
   * 
   * @param ob -- part whose describing documents are to be navigated
   * @return (Enumeration)document objects
   */
  public static Enumeration navigateFromWTPartToDescribeByDoc( Persistable ob ) throws WTException
  {
	  // Pure delegation; the static form lets the navigator be called without an instance.
	  return ProductStructureNavigator.navigateFromWTPartToDescribeByDoc(ob);
  }

  /**
   * Direct implementation based on filteredIterationsOf(), keeping only
   * non-working copies. Warning: This method can be invoked
   * independently of setConfigSpec() -- that is, it can be invoked w/o
   * navigation to this object
   * 
   * @param object
   *          (WTPartMaster) object
   * @return Enumeration of it's iterations
   */
  private Enumeration navigateFromWTPartMasterToVersionImpl(Persistable object) throws WTException {
    WTPartMaster mst = (WTPartMaster) object;

    EnumeratorVector ev = new EnumeratorVector();

    QueryResult queryresult;
    // Navigation present - do the navigation before any other checks
    if (ObjectSetHelper.isNonApplet()) {
      PP("navigateFromWTPartMasterToVersionImpl : Navigation present");
      // Same two-way choice as the document method, but the config-spec branch uses
      // getPartConfigSpec, so a spec passed to setConfigSpec only matters when isNonApplet() is
      // false.
      queryresult = filterObjects(mst, WTPart.class);
    } else {
      ConfigSpec configspec = getPartConfigSpec();
      queryresult = ConfigHelper.service.filteredIterationsOf(mst, configspec);
    }

    while (queryresult.hasMoreElements()) {
      Object ob = queryresult.nextElement();
      Object ob2;
      // Same filtering and de-duplication as in navigateFromWTDocumentMasterToVersion: nulls are
      // skipped and the first occurrence wins.
      if ((ob2 = ObjectSetHelper.getNonWorkingCopyInPublicDomain(ob)) != null) {
        if (!ev.contains(ob2))
          ev.addElement(ob2);
      }
    }

    return ev;
  }

  /**
   * Required. Custom implementation of prepareLifecycleState
   * 
   * @param st
   *          -- lifecycle state as string
   * @return corresponding State mark, or null if it cannot be resolved
   */
  public Object prepareLifecycleState(String st) throws WTException {

    // Any exception from State.toState is logged and turned into null. A failure while logging is
    // swallowed as well, so the caller always gets either a State or null for bad input.
    try {
      return State.toState(st);
    } catch (Exception e) {
      try {
        LogHelper.devExc(e, "prepareLifecycleState s=<" + st + ">");
      } catch (Exception e2) {
      }
      return null;
    }

  }

  public static Enumeration navigateFromWTPartToWTTypeDefinition(Persistable ob) throws WTException
  {
	 return ProductStructureNavigator.navigateFromWTPartToWTTypeDefinition(ob);
  }
  
  public static Enumeration navigateFromWTPartToAlternates(Persistable ob) throws WTException
  {
	  return ProductStructureNavigator.navigateFromWTPartToAlternates(ob);
  }
  public static Enumeration navigateFromWTPartToSupersedeGroups(Persistable ob)  throws WTException
  {
	  return ProductStructureNavigator.navigateFromWTPartToSupersedeGroups(ob);
  }
  
  public static Enumeration navigateFromSupersedeGroupToMembers(Persistable ob) throws WTException
  {
	  return ProductStructureNavigator.navigateFromSupersedeGroupToMembers(ob);
  }

  /**
   * 
   * @return config spec for getting parts
   * @throws WTException
   */
  protected ConfigSpec getPartConfigSpec() throws WTException {
	  // A custom spec always takes precedence over the default part config spec.
	  if(customPartConfigSpec != null) return customPartConfigSpec;
      return WTPartHelper.service.findWTPartConfigSpec();
  }

  protected ConfigSpec getWTDocConfigSpec() throws WTException {
    return ConfigHelper.service.getDefaultConfigSpecFor(WTDocument.class);
  }

  /*
   * EPM //
   */

  /**
   * Required: Custom implementation of EPM navigating methods
   */
  public Enumeration navigateFromEPMDocumentMasterToVersion(Persistable object) throws WTException {
    EPMDocumentMaster mst = (EPMDocumentMaster) object;

    QueryResult queryresult;
    if (ObjectSetHelper.isNonApplet()) {
      PP("navigateFromEPMDocumentMasterToVersion : Navigation present");
      // EPM document versions, filtered and de-duplicated like parts. The config-spec branch
      // depends on the container reference through getEPMDocConfigSpec.
      queryresult = filterObjects(mst, EPMDocument.class);
    } else {
      ConfigSpec configspec = getEPMDocConfigSpec();
      queryresult = ConfigHelper.service.filteredIterationsOf(mst, configspec);
    }

    EnumeratorVector ret = new EnumeratorVector();
    while (queryresult.hasMoreElements()) {
      Object ob = queryresult.nextElement();
      Object ob2;
      if ((ob2 = ObjectSetHelper.getNonWorkingCopyInPublicDomain(ob)) != null) {
        if (!ret.contains(ob2))
          ret.addElement(ob2);
      }
    }
    return ret;
  }

  /**
   * Provides navigation rule to the wt.doc.DocumentMaster interface, similar
   * to navigateFromEPMDocumentMasterToVersion() but without filtering working copies
   */
  public Enumeration navigateFromDocumentMasterToVersion(Persistable object) throws WTException {
    DocumentMaster mst = (DocumentMaster) object;

    QueryResult queryresult;
    if (ObjectSetHelper.isNonApplet()) {
      PP("navigateFromDocumentMasterToVersion : Navigation present");
      // The master is cast to Mastered and always filtered as EPMDocument, whatever DocumentMaster
      // subtype it is.
      queryresult = filterObjects((Mastered) mst, EPMDocument.class);
    } else {
      ConfigSpec configspec = getEPMDocConfigSpec();
      queryresult = ConfigHelper.service.filteredIterationsOf((Mastered) mst, configspec);
    }
    // The raw QueryResult is returned with no working-copy filtering and no de-duplication, unlike
    // the EPMDocumentMaster variant.
    return queryresult;
  }

  /**
   * A wrapper for EPMHndFacade/navigateFromEPMDocumentToCompatibleFamily
   */
  public static Enumeration navigateFromEPMDocumentToCompatibleFamily(Persistable obj) throws WTException {
    return EPMHndFacade.navigateFromEPMDocumentToCompatibleFamily(obj);
  }

  /**
   * Required. Part->Product Structure Item[s] navigation method custom
   * implementation
   */
  public static Enumeration navigateFromPartToDescribedBy(Persistable obj) throws WTException {
    // res gathers the output: describing links or objects first, then the compatible documents.
    QueryResult res = new QueryResult();

    Vector v1 = new Vector();
    v1.add(obj);
    // EPMStructureHelper navigation takes a QueryResult, so the single part is wrapped in a
    // one-element ObjectVector.
    QueryResult qrParts = new QueryResult(new ObjectVector(v1));

    // latest compatible documents describing the part
    QueryResult compatible = EPMQueryHelper
        .getLatestCompatible(EPMStructureHelper.service.navigate(qrParts, EPMDescribeLink.class, "describedBy", null, true));

    QueryResult described = null;
    // When no compatible document describes the part, the reverse navigation is skipped and
    // described stays null.
    if (compatible != null && compatible.hasMoreElements()) {
      // Restricts the reverse navigation to the WTPart whose id equals this part's id, so only
      // describe links back to this very part are returned. The index array {0} points at the
      // WTPart class, the only class in the QuerySpec.
      QuerySpec qs = new QuerySpec(WTPart.class);
      long id = PersistenceHelper.getObjectIdentifier(obj).getId();
      SearchCondition c = new SearchCondition(WTPart.class, "thePersistInfo.theObjectIdentifier.id", "=", id);
      qs.appendWhere(c, new int[] { 0 });

      described = EPMStructureHelper.service.navigate(compatible, EPMDescribeLink.class, "describes", qs, false);
    }

    if (described != null) {
      res.append(described.getObjectVectorIfc());
    }

    if (compatible != null) {
      res.append(compatible.getObjectVectorIfc());
    }

    return res;
  }

  
  public static Enumeration navigateFromPartToBuildSource(Persistable object) throws WTException {
    EnumeratorVector ev = new EnumeratorVector();
    // Navigates the buildSource role with false, so the query yields EPMBuildRule link objects
    // rather than the objects at the other end.
    QueryResult buildRules =
        PersistenceHelper.manager.navigate(object, "buildSource", EPMBuildRule.class, false);
    while (buildRules.hasMoreElements()) {
      EPMBuildRule br = (EPMBuildRule) buildRules.nextElement();
      EPMDocument src = (EPMDocument) br.getBuildSource();
      // Each rule is followed by its source, so the result alternates rule, document, rule,
      // document. The cast assumes every build source is an EPMDocument.
      ev.add(br);
      ev.add(src);
    }

    return ev;
  }

  /**
   * Supporting method: Builds the EPM document config spec for the container
   * 
   * @return config spec
   * @throws WTException
   */
  protected ConfigSpec getEPMDocConfigSpec() throws WTException {
    // The EPM config spec is rebuilt on each call from the inherited container reference.
    return EPMHndFacade.newDocConfigSpec(getContainerRef());
  }

  /*
   * Delegates to EPMHndFacade using the container reference
   */
  public Enumeration navigateFromPartToBuildObjects(Persistable partmaster) throws WTException {
    // Forwards together with the container reference, so the result depends on the container set
    // on this navigator.
    return EPMHndFacade.navigateFromPartToBuildObjects(getContainerRef(), partmaster);
  }

  /*
   * EPM //
   */

  /**
   * A wrapper for navigateFromPartToDescribedBy
   */
  public Enumeration navigateFromPartToEPMDescribeBy(Persistable obj) throws WTException {
    // Instance alias for the static navigateFromPartToDescribedBy.
    return navigateFromPartToDescribedBy(obj);
  }

  public Enumeration navigateFromEPMDocToCompatibleFT(Persistable doc) throws WTException {
    return EPMHndFacade.navigateFromEPMDocumentToCompatibleFamily(doc);
  }

  // @see EPMHndFacade.navigateFromEPMDocumentToModelItems
  public Enumeration navigateFromEPMDocumentToModelItems(Persistable partmaster) throws WTException {
    return EPMHndFacade.navigateFromEPMDocumentToModelItems(partmaster);
  }

  // @see EPMHndFacade.navigateFromModelItemToPartMaster
  public Enumeration navigateFromModelItemToPartMaster(Persistable partmaster) throws WTException {
    return EPMHndFacade.navigateFromModelItemToPartMaster(partmaster);
  }

  /**
   * navigateFromEPMDocToRepresentation is used to associate an EPM Doc with a
   * representable object and then navigate to that using RepresentableLink.
   * 
   * 
   * @param epmdocumentmaster
   *          - as the object for whom the RepresentableLink has been set.
   * @return Enumeration containing the associated objects.
   * @throws WTException
   *           - Throws WT Exception
   */
  public Enumeration navigateFromEPMDocToRepresentation(Persistable epmdocumentmaster) throws WTException {
    PP("Entry into navigateFromEPMDocToRepresentation with EPM doc object: " + epmdocumentmaster.getClassInfo());

    QueryResult qr = null;
    Object obj = null;
    // With true, the navigation returns the objects on the theRepresentation side of
    // RepresentableLink rather than the link rows.
    qr = PersistenceHelper.manager.navigate(epmdocumentmaster, "theRepresentation", RepresentableLink.class, true);
    PP("Successfully navigated through the RepresentableLink object, size is: " + qr.size());
    return qr;
  }

  public static Enumeration navigateFromParamAttrLinkToEPM(Persistable input) throws WTException {
    PP("---entering ProductStructureNavigator/navigateFromParamAttrLinkToEPM, obj is " + input);
    try {
      // The link class is loaded by name at run time, and its role name is read from its public
      // static EPM_ROLE field. Any reflection failure, such as a missing class, a missing field or
      // a value that is not a String, is rethrown wrapped in a WTException.
      final String linkClassName = "com.ptc.wpcfg.family.EpmTheParameterAttributeDefnLink";
      final Class linkClass = Class.forName(linkClassName);
      final Field roleField = linkClass.getField("EPM_ROLE");
      String role = (String) roleField.get(null);

      // The three-argument navigate is used here, unlike the four-argument call in
      // navigateFromOVTemplateToGVLink.
      return PersistenceHelper.manager.navigate(input, role, linkClass);
    } catch (Exception ex) {
      throw new WTException(ex);
    }

  }

  public static Enumeration navigateFromOVTemplateToGVLink(Persistable input) throws WTException {
    PP("---entering ProductStructureNavigator/navigateFromParamAttrLinkToEPM, obj is " + input);
    try {
      // Same reflective lookup as navigateFromParamAttrLinkToEPM, reading the VARIANT_ROLE field
      // instead.
      final String linkClassName = "com.ptc.wpcfg.variants.GenericVariantLink";
      final Class linkClass = Class.forName(linkClassName);
      final Field roleField = linkClass.getField("VARIANT_ROLE");
      String role = (String) roleField.get(null);

      // The false flag makes the navigation return the link objects themselves.
      return PersistenceHelper.manager.navigate(input, role, linkClass, false);
    } catch (Exception ex) {
      throw new WTException(ex);
    }

  }

  /**
   * 
   * @param source Option Set Master *or* Implementation Master
   * @throws WTException
   */
  public static Enumeration getAllOptionSetMemberLinksAndOptions(Persistable source) throws WTException {
      // This method and those below it forward unchanged to the matching static methods of
      // ProductStructureNavigator.
      return ProductStructureNavigator.getAllOptionSetMemberLinksAndOptions(source);
  }
  /**
  * 
  * @param source Option Master
  */
  public static Enumeration navigateFromOptionSetMasterMasterToVersion(Persistable source) throws WTException {
    return ProductStructureNavigator.navigateFromOptionSetMasterMasterToVersion(source);
  }

  public static Enumeration navigateToRegisteredOptionSetLink(Persistable source) throws WTException {
    return ProductStructureNavigator.navigateToRegisteredOptionSetLink(source);
  }

  // generate links to choice rules of a given option set
  public static Enumeration getAllChoiceRulesForOptionSet(Persistable source) throws WTException {
     return ProductStructureNavigator.getAllChoiceRulesForOptionSet(source);
  }

  // navigate to choice options
  public static Enumeration navigateFromChoiceToOption(Persistable source) throws WTException {
      return ProductStructureNavigator.navigateFromChoiceToOption(source);
  }

  // choice master -> choice
  public static Enumeration navigateFromChoiceMasterToVersion(Persistable source) throws WTException {
      return ProductStructureNavigator.navigateFromChoiceMasterToVersion(source);
  }

  public static Enumeration navigateFromExpressionMemberLink(Persistable source) throws WTException {
      return ProductStructureNavigator.navigateFromExpressionMemberLink(source);
  }

  public static Enumeration navigateFromRuleMemberActionLink(Persistable source) throws WTException {
      return ProductStructureNavigator.navigateFromRuleMemberActionLink(source);
  }

  /**
   * Declares no WTException, unlike the other forwarders.
   */
  public static Enumeration navigateLatestConfigDescribeLinksProxy(Persistable source)
  {
     return ProductStructureNavigator.navigateLatestConfigDescribeLinksProxy(source);
  }

  public static Enumeration getThisSideObject_ConfigDescribeLinkProxy(Persistable source)
  {
     return ProductStructureNavigator.getThisSideObject_ConfigDescribeLinkProxy(source);
  }
  
  @Override
  public void setConfigSpec(ConfigSpec configspec)
  {
	  // Stores only the part config spec and does not call the superclass. Passing null restores
	  // the default part config spec in getPartConfigSpec.
	  customPartConfigSpec = configspec;
  }
  
    private static void PP(String s) {
    // Shared by static and instance methods; every debug line of this class is prefixed with
    // "ProductStructureNavigator: ".
    LogHelper.devLog("ProductStructureNavigator: " + s);
  }

}
