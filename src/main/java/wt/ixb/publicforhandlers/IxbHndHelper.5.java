package wt.ixb.publicforhandlers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.access.accessResource;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.ContainerPathException;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.imp.IgnorableElementsHolder;
import wt.log4j.LogR;
import wt.org.GenericDirectoryContextProvider;
import wt.org.OrganizationOwned;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTOrganizationIdentifier;
import wt.pdmlink.PDMLinkProduct;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.WhereClause;
import wt.session.SessionServerHelper;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Mastered;

public class IxbHndHelper extends IxbHndCommonHelper
    implements IxbHndHelperConstants
{
  private static final Logger LOGGER = LogR.getLogger("wt.ixb.handlers");

  /**
   * Only rows of exactly cls are collected. Subclass rows with the same identity are logged
   * because they may clash on uniqueness.
   */
  private static void executeQueryAndGetResults(QuerySpec qSpec, Class cls, HashMap<String, List<Object>> resultsMap) throws WTException
  {
    log("Multi Object Query for findAlreadyImportedVersionedObject : " + qSpec.toString());

    QueryResult qrs = PersistenceHelper.manager.find(qSpec);
    while (qrs.hasMoreElements()) {
      Object res = qrs.nextElement();
      if (res.getClass().equals(cls)) {
        log("IxbHndHelper.findAlreadyImportedVersionedObject FOUND res=" + res);
        addObjectDataForMapping(res, resultsMap);
      } else {
        LOGGER.info("Found object " + getDisplayIdentityForIxb(res) + "of the same identity in subclass: " + res.getClass() + " of target class " + cls);

        LOGGER.info("This may result in uniqueness error!!!");
      }
    }
  }

  /**
   * Merges the where expressions of each spec into one query, e.g. specs [a,b] and [c] give (a AND
   * b) OR (c). An empty list gives a query with no condition on cls.
   */
  private static QuerySpec buildMainQueryForVersionedObjects(List<QuerySpec> qspecsList, Class cls)
    throws QueryException
  {
    QuerySpec mainQSpec = new QuerySpec(cls);
    for (int k = 0; k < qspecsList.size(); k++) {
      if (k != 0)
        mainQSpec.appendOr();
      mainQSpec.appendOpenParen();
      QuerySpec qSpec = (QuerySpec)qspecsList.get(k);
      WhereClause where = qSpec.getWhereClause();
      for (int l = 0; l < where.getCount(); l++) {
        if (l != 0)
          mainQSpec.appendAnd();
        mainQSpec.appendWhere(where.getWhereExpression(l));
      }
      mainQSpec.appendCloseParen();
    }
    return mainQSpec;
  }

  /**
   * Searches only the given container, not its namespace, and returns the first row without a
   * class check. Returns null when nothing matches.
   */
  public static Mastered getMasterObject(Class cls, String numberAttribute, String numberValue, WTContainerRef container)
    throws WTException
  {
    QuerySpec query = new QuerySpec(cls);
    SearchCondition masterNumberSC = new SearchCondition(cls, numberAttribute, "=", numberValue, false);
    query.appendWhere(masterNumberSC);

    ContainerSpec containerSpec = new ContainerSpec();
    containerSpec.addSearchContainer(container);
    query.setAdvancedQueryEnabled(true);
    query.appendAnd();
    query.appendWhere(WTContainerHelper.getWhereContainerIn(containerSpec, cls), 0);

    QueryResult masterObjectQRS = PersistenceHelper.manager.find(query);

    if (!masterObjectQRS.hasMoreElements()) {
      return null;
    }
    return (Mastered)masterObjectQRS.nextElement();
  }

  public static Mastered getMasterObjectOfNumber(Class cls, String numberAttribute, String numberValue, WTContainerRef container, WTOrganization org)
    throws WTException
  {
    log("getMasterObjectOfNumber: container=" + container.getContainer() + " org= " + (org == null ? null : org.getName()));
    boolean checkPassed = false;
    try {
      // With a number conflict resolver present, an integrity failure is swallowed and treated as
      // "no master" instead of being rethrown.
      checkPassed = checkIntegrityAttributeXml(numberValue, "number");
    } catch (LogHelper.IxbException e) {
      if (!isNumberConflictResolverPresent()) {
        throw e;
      }
    }

    if (!checkPassed) {
      return null;
    }
    try
    {
      QuerySpec query = new QuerySpec(cls);
      SearchCondition masterNumberSC = new SearchCondition(cls, numberAttribute, "=", numberValue, false);
      query.appendWhere(masterNumberSC);

      // Contained classes are searched in the namespace container that the service returns for cls
      // and the given container, not in the given container itself.
      if (WTContained.class.isAssignableFrom(cls))
      {
        ContainerSpec containerSpec = new ContainerSpec();
        WTContainerRef nspace = WTContainerRef.newWTContainerRef(
          WTContainerHelper.service.getNamespace(cls, container.getContainer()));

        log("Namespace for container " + getPathOfContainer(container) + "and class " + cls.getName() + " is " + getPathOfContainer(nspace));
        containerSpec.addSearchContainer(nspace);
        containerSpec.setFilterByNamespace(true);
        query.setAdvancedQueryEnabled(true);
        query.appendAnd();
        query.appendWhere(WTContainerHelper.getWhereContainerIn(containerSpec, cls), 0);
      }

      // The organization filter applies only to OrganizationOwned classes with a non-null org;
      // otherwise a master of any organization matches.
      if (OrganizationOwned.class.isAssignableFrom(cls)) {
        if (org != null)
        {
          SearchCondition orgSC = new SearchCondition(cls, "organizationReference.key.id", "=", 
            PersistenceHelper.getObjectIdentifier(org).getId());
          query.appendAnd();
          query.appendWhere(orgSC);
        }
      }

      log("getMasterObjectOfNumber query : " + query.toString());
      QueryResult masterObjectQRS = PersistenceHelper.manager.find(query);

      while (masterObjectQRS.hasMoreElements()) {
        Mastered masterObject = (Mastered)masterObjectQRS.nextElement();
        // Only an exact class match is returned. Subclass objects with the same number are logged
        // and skipped, and the first exact match wins.
        if (masterObject.getClass().equals(cls)) {
          return masterObject;
        }
        LOGGER.info("Found object " + getDisplayIdentityForIxb(masterObject) + "of the same identity in subclass: " + masterObject.getClass() + " of target class " + cls);

        LOGGER.info("This may result in uniqueness error!!!");
      }

      return null;
    }
    catch (Exception ex)
    {
      // Any exception is logged and turns into null, so null covers "not found", "failed check"
      // and "error" alike.
      LogHelper.devExc(ex, "getMasterObjectOfNumber: class=<" + cls.getName() + ">");
    }return null;
  }

  public static Map<IxbElement, Mastered> getMasterObjectsOfNumbers(Class cls, Map<IxbElement, MasterObjectDetails> numbers, String numberAttribute, WTContainerRef container, Importer importer)
    throws WTException
  {
    // Empty input yields an empty map. Any exception below is logged and the method returns null
    // instead of a partial map.
    Map result = new HashMap();
    if (numbers.isEmpty())
      return result;
    String numberAttribute_Local = numberAttribute;

    // numbers are queried in batches of at most this many conditions per query
    int MAX_EXPRESSIONS_IN_ONE_QUERY = 1000;
    try
    {
      QuerySpec query = null;
      Set elementsKey = numbers.keySet();

      Set qryResultset = new HashSet();
      Map numberToIxbElementMap = new HashMap();

      int masterNumberSCCount = 0;
      Iterator elementsIterator = elementsKey.iterator();

      while (elementsIterator.hasNext()) {
        // A new batch starts at every multiple of MAX_EXPRESSIONS_IN_ONE_QUERY, so 2500 numbers
        // run as three queries covering elements 0–999, 1000–1999 and 2000–2499. Contained classes
        // get the namespace condition first, then an open paren that groups this batch's number
        // conditions.
        if (masterNumberSCCount % MAX_EXPRESSIONS_IN_ONE_QUERY == 0) {
          qryResultset = new HashSet();

          query = new QuerySpec(cls);
          if (WTContained.class.isAssignableFrom(cls))
          {
            ContainerSpec containerSpec = new ContainerSpec();
            WTContainerRef nspace = importer.newWTContainerRef(
              WTContainerHelper.service.getNamespace(cls, container.getContainer()));

            log("Namespace for container " + getPathOfContainer(container) + "and class " + cls.getName() + " is " + getPathOfContainer(nspace));
            containerSpec.addSearchContainer(nspace);
            containerSpec.setFilterByNamespace(true);
            query.setAdvancedQueryEnabled(true);
            query.appendWhere(WTContainerHelper.getWhereContainerIn(containerSpec, cls), 0);
            query.appendAnd();
            query.appendOpenParen();
          }
        }

        IxbElement tempElem = (IxbElement)elementsIterator.next();

        qryResultset.add(tempElem);
        MasterObjectDetails masterObjDetails = numbers.get(tempElem);

        String numberValue = masterObjDetails.getNumber();
        List numbersList = (List)numberToIxbElementMap.get(numberValue);
        if (numbersList == null) {
          numbersList = new ArrayList();
          numberToIxbElementMap.put(numberValue, numbersList);
        }
        numbersList.add(tempElem);
        String numberValue_Local = numberValue;
        boolean checkPassed = false;
        // An integrity failure is rethrown unless a number conflict resolver is present; then
        // checkPassed stays false.
        try {
          checkPassed = checkIntegrityAttributeXml(numberValue_Local, "number");
        } catch (LogHelper.IxbException e) {
          if (!isNumberConflictResolverPresent()) {
            throw e;
          }
        }

        // A number that fails the integrity check is mapped to null and adds no condition to the
        // query.
        if (!checkPassed) {
          result.put(tempElem, null);
        } else {
          SearchCondition orgSC = null;
          WTOrganization org = masterObjDetails.getOrg();
          if (OrganizationOwned.class.isAssignableFrom(cls)) {
            if (org != null)
            {
              orgSC = new SearchCondition(cls, "organizationReference.key.id", "=", 
                PersistenceHelper.getObjectIdentifier(org).getId());
            }
          }
          SearchCondition localSC = new SearchCondition(cls, numberAttribute_Local, "=", numberValue_Local, false);

          query.appendOpenParen();
          if (orgSC != null) {
            query.appendWhere(orgSC);
            query.appendAnd();
          }
          query.appendWhere(localSC);
          query.appendCloseParen();

          // Number conditions are joined with OR. None is added after the last element overall or
          // after the last element of a batch, so each query ends on a complete condition.
          if (elementsIterator.hasNext()) {
            if ((masterNumberSCCount + 1) % MAX_EXPRESSIONS_IN_ONE_QUERY != 0)
              query.appendOr();
          }
          // The batch is sent after its last slot (count 999, 1999, …) or after the last element
          // of all.
          if (((masterNumberSCCount != 0) && ((masterNumberSCCount + 1) % MAX_EXPRESSIONS_IN_ONE_QUERY == 0)) || 
            (!elementsIterator.hasNext()))
          {
            query.appendCloseParen();

            log("getMasterObjectOfNumber query : " + query.toString());
            QueryResult masterObjectQRS = PersistenceHelper.manager.find(query);

            while (masterObjectQRS.hasMoreElements()) {
              Mastered masterObject = (Mastered)masterObjectQRS.nextElement();
              if (masterObject.getClass().equals(cls)) {
                // Matches are mapped back through their getNumber value, so every element that
                // carries the same number gets the same master.
                List ixbElements = (List)numberToIxbElementMap.get((String)masterObject.getClass().getMethod("getNumber", new Class[0]).invoke(masterObject, new Object[0]));

                if (ixbElements != null) {
                  Iterator k = ixbElements.iterator();
                  while (k.hasNext()) {
                    IxbElement ixb = (IxbElement)k.next();
                    result.put(ixb, masterObject);
                  }
                }
                continue;
              }
              LOGGER.info("Found object " + getDisplayIdentityForIxb(masterObject) + "of the same identity in subclass: " + masterObject.getClass() + " of target class " + cls);

              LOGGER.info("This may result in uniqueness error!!!");
            }

            // Elements of this batch that found no exact-class master are put with null, so each
            // element queried in the batch ends up as a key in the result.
            Set missedIxbElements = new HashSet(qryResultset);
            missedIxbElements.removeAll(result.keySet());
            Iterator k = missedIxbElements.iterator();
            while (k.hasNext()) {
              IxbElement ixb = (IxbElement)k.next();
              result.put(ixb, null);
            }

          }

        }

        masterNumberSCCount++;
      }

      return result;
    } catch (Exception ex) {
      LogHelper.devExc(ex, "getMasterObjectOfNumber: class=<" + cls.getName() + ">");
    }return null;
  }

  public static boolean isLinkIgnored(IxbElement obj, Importer importer, String fieldName, boolean checkNotCreateLinks)
    throws WTException
  {
    IxbElement attr = obj.getElement(fieldName);
    Vector ignoredLinks = importer.getIgnoredObjects();
    Vector notCreateLinks = importer.getNotCreateLinkObjects();
    // The ufid takes precedence, and localId is the fallback.
    String valueToCheckForLinks = attr.getValue("ufid");
    if (valueToCheckForLinks == null)
    {
      valueToCheckForLinks = attr.getValue("localId");
    }

    // Links in the ignored list always count. Links in the not-create list count only when
    // checkNotCreateLinks is set.
    boolean isIgnored = (ignoredLinks.contains(valueToCheckForLinks)) || ((notCreateLinks.contains(valueToCheckForLinks)) && (checkNotCreateLinks));
    return isIgnored;
  }

  @Deprecated
  public static Persistable getEndOftheLink(IxbElement obj, Importer importer, String attrName, boolean checkForNumber, Class cls)
    throws WTException
  {
    List objs = new ArrayList();
    objs.add(obj);
    Map resultsMap = getEndOftheLink(objs, importer, attrName, checkForNumber, cls);
    if (resultsMap != null)
      return (Persistable)resultsMap.get(obj);
    return null;
  }

  public static Map<IxbElement, Persistable> getEndOftheLink(List<IxbElement> objs, Importer importer, String attrName, boolean checkForNumber, Class cls)
    throws WTException
  {
    // Null or empty objs, a null importer or a null attrName give null, not an empty map.
    if ((objs == null) || (objs.isEmpty()) || (importer == null) || (attrName == null)) {
      return null;
    }

    Map resultMap = new HashMap();
    Map masterObjectQueryIgnoringContainers = new HashMap();

    Iterator objsNameInterator = objs.iterator();
    while (objsNameInterator.hasNext()) {
      IxbElement obj = (IxbElement)objsNameInterator.next();
      IxbElement objAttribute = obj.getElement(attrName);
      boolean containsUfid = false;
      String objectIdentifier = objAttribute.getValue("ufid");
      if (objectIdentifier != null) {
        containsUfid = true;
      } else {
        objectIdentifier = objAttribute.getValue("localId");
      }

      IxbElement objForMapping = null;
      // A ufid, or checkForNumber, means the importer resolves the element the link end refers to.
      // Otherwise the attribute element itself is used.
      if ((containsUfid) || (checkForNumber)) {
        objForMapping = importer.getElementForEndOfLink(objAttribute, objectIdentifier);
      }
      else
      {
        objForMapping = objAttribute;
      }if ((!containsUfid) && (checkForNumber)) {
        WTContainerRef ctx = importer.getTargetContainerRef();
        String attrNameOfCtx = attrName + "_CONTAINER_PATH";
        String path = obj.getValue(attrNameOfCtx);
        if (path != null) {
          Hashtable containerMapping = importer.getContainerMapping();
          if (containerMapping != null) {
            WTContainerRef tempCtx = (WTContainerRef)containerMapping.get(path);
            if (tempCtx != null) {
              ctx = tempCtx;
            }
          }
        }
        resultMap.put(obj, getMasterObject(cls, "number", objectIdentifier, ctx));
      }
      else {
        // Keyed by the mapping element so all remaining ends resolve in one batch call. Objects
        // that map to an equal element share one key, and only the last one put receives the
        // result.
        masterObjectQueryIgnoringContainers.put(objForMapping, obj);
      }
    }

    objsNameInterator = getObjectByObjectReferenceElement(new ArrayList(masterObjectQueryIgnoringContainers.keySet()), importer).entrySet().iterator();
    while (objsNameInterator.hasNext()) {
      Map.Entry entry = (Map.Entry)objsNameInterator.next();
      resultMap.put((IxbElement)masterObjectQueryIgnoringContainers.get(entry.getKey()), (Persistable)entry.getValue());
    }
    return resultMap;
  }

  public static WTContainerRef getContainerRefFromImporter(IxbElement ixbElement, Importer importer)
    throws WTException
  {
    WTContainerRef ctx = null;
    WTContainerRef ctxFromMaster = null;
    String masterUFID = ixbElement.getValue("masterUfid");
    if (masterUFID != null) {
      ctxFromMaster = importer.getCachedMasterContainerRef(masterUFID);
    }
    String containerPath = ixbElement.getValue("objectContainerPath");
    // In archive restore the stored container oid wins over the path. A cached master context that
    // differs from either replaces it.
    if (ArchiveHelper.isArchiveRestoreContext(importer)) {
      String containerOid = ixbElement.getValue("objectContainerOid");
      if (containerOid != null)
      {
        ctx = importer.newWTContainerRef(getObjectIdentifierOfString(containerOid));
      }
      else {
        if (containerPath != null)
        {
          ctx = importer.getContainerRefFromPath(containerPath);
        }
      }

      if ((ctxFromMaster != null) && (!ctxFromMaster.equals(ctx))) {
        LogHelper.devLog("The context of master does not match with context in the xml");
        ctx = ctxFromMaster;
      }

    }
    else
    {
      // Outside restore, precedence is: cached master context, mapped container, target container,
      // path from XML (when enabled and non-empty). A container mapping entry for the path
      // overrides all but the first two.
      if (ctxFromMaster != null) {
        return ctxFromMaster;
      }
      WTContainerRef mappedContainerRef = getMappedContainer(ixbElement, importer);
      if (mappedContainerRef != null) {
        return mappedContainerRef;
      }
      ctx = importer.getTargetContainerRef();
      if ((importer.isUseContainerFromXML()) && 
        (containerPath != null) && 
        (!"".equalsIgnoreCase(containerPath))) {
        ctx = importer.getContainerRefFromPath(containerPath);
      }

      Hashtable containerMapping = importer.getContainerMapping();
      if ((containerPath != null) && (containerMapping != null)) {
        WTContainerRef tempCtx = (WTContainerRef)containerMapping.get(containerPath);
        if (tempCtx != null) {
          ctx = tempCtx;
        }

      }

    }

    // Reached with null only when no rule above produced a container. The path is reported to help
    // locate the element.
    if (ctx == null) {
      LogHelper.userError("container_ref_not_found", new Object[] { containerPath });
    }
    return ctx;
  }

  public static WTContainerRef getMappedContainer(IxbElement ixbElement, Importer importer) throws WTException {
    WTContainerRef mappedContainerRef = null;
    if (importer.isNeedMapping()) {
      String containerPath = ixbElement.getValue("objectContainerPath");

      if (containerPath == null) {
        return null;
      }

      // A path equal to this localized accessResource message gets no mapping.
      if (containerPath.equalsIgnoreCase(WTMessage.getLocalizedMessage(accessResource.class.getName(), "18")))
      {
        return mappedContainerRef;
      }
      try
      {
        mappedContainerRef = importer.getContainerRefFromPath(containerPath);
      }
      catch (ContainerPathException ctnrPathEx)
      {
        // an unresolvable path leaves the element without a mapped container
      }
    }
    return mappedContainerRef;
  }

  /**
   * Access enforcement is switched off only for the path lookup. The previous setting is restored
   * even on exception, so a nested call leaves the caller's state intact.
   */
  public static synchronized String getPathOfContainer(WTContainerRef containerRef) throws WTException {
    boolean flagEnf = false;
    flagEnf = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      return WTContainerHelper.getPath(containerRef);
    } finally {
      SessionServerHelper.manager.setAccessEnforced(flagEnf);
    }
  }

  @Deprecated
  public static WTContainerRef getContainerOfPath(String path)
    throws WTException
  {
    log("getContainerOfPath() : path = " + path);
    return WTContainerHelper.service.getByPath(path);
  }

  /**
   * True only when PDMLink is installed and the container is a product or library.
   */
  public static boolean isRunningInPDMLink(WTContainerRef container) {
    WTContainer ctnr = container.getContainer();
    boolean isPDMLink = InstalledProperties.isInstalled("Windchill.PDMLink");
    boolean isRunningInPDMLinkCtnr = (ctnr instanceof PDMLinkProduct)
      || ((ctnr instanceof WTLibrary));

    return (isPDMLink) && (isRunningInPDMLinkCtnr);
  }

  /**
   * An object without an organization gets the same " ((null))" placeholder.
   */
  public static String getGlobalOrgIdForObject(OrganizationOwned ownerObject) {
    String globalOrgId = " ((null))";

    WTOrganization org = ownerObject.getOrganization();
    if (org != null) {
      globalOrgId = getGlobalOrgIdForOrg(org);
    }
    return globalOrgId;
  }

  /**
   * Builds "codingSystem$uniqueIdentifier", e.g. "CS" and "42" give "CS$42". If the org, its
   * identifier or either part is missing, the result is " ((null))" with a leading space.
   */
  public static String getGlobalOrgIdForOrg(WTOrganization org) {
    String globalOrgId = " ((null))";
    if (org != null) {
      WTOrganizationIdentifier orgId = org.getOrganizationIdentifier();
      if (orgId != null) {
        String codingSystem = orgId.getCodingSystem();
        String clsfStr = orgId.getUniqueIdentifier();
        if ((codingSystem != null) && (clsfStr != null)) {
          globalOrgId = codingSystem + '$' + clsfStr;
        }
      }
    }
    return globalOrgId;
  }

  public static WTOrganization getWTOrganizationByName(String organizationName)
    throws WTException
  {
    String defaultDS = OrganizationServicesHelper.manager.getDefaultDirectoryService();

    GenericDirectoryContextProvider gdcp = new GenericDirectoryContextProvider(new String[] { defaultDS });

    WTOrganization anOrg = (WTOrganization)OrganizationServicesHelper.manager.getOrganization(organizationName, gdcp);

    if (null != anOrg) {
      log("Found the organization by the name <" + organizationName + ">");
    }
    return anOrg;
  }

  public static WTOrganization getOrganizationByGlobalOrgId(String sGlobalOrgId)
    throws WTException
  {
    return getOrganizationByGlobalOrgId(getGlobalOrgIdOfString(sGlobalOrgId));
  }

  public static WTOrganization getOrganizationByGlobalOrgId(WTOrganizationIdentifier globalOrgId)
    throws WTException
  {
    return OrganizationServicesHelper.getOrganizationByOrgId(globalOrgId);
  }

  public static WTOrganizationIdentifier getGlobalOrgIdOfString(String globalOrgId)
    throws WTException
  {
    log("getGlobalOrgIdOfString: " + globalOrgId);
    WTOrganizationIdentifier result = null;
    // Null input returns null.
    if (globalOrgId != null) {
      // Splits at the last '$', so the coding system may contain '$', e.g. "A$B$C" gives coding
      // system "A$B" and identifier "C". No '$', or a leading '$', is reported as invalid format.
      int idx = globalOrgId.lastIndexOf('$');
      if ((idx < 1) || (idx > globalOrgId.length() - 1)) {
        LogHelper.userError("invalid_org_id_format", globalOrgId);
      }
      String codingSystem = globalOrgId.substring(0, idx);
      String clsfStr = globalOrgId.substring(idx + 1);

      result = WTOrganizationIdentifier.newWTOrganizationIdentifier();
      try {
        result.setCodingSystem(codingSystem);
        result.setUniqueIdentifier(clsfStr);
      }
      catch (Exception ex) {
        LogHelper.devExc(ex, "");
      }
    }
    return result;
  }

  public static boolean shouldIgnoreAttributeConflict(Object persist, IxbElement Ixbobj, Importer importer) throws WTException {
    return IgnorableElementsHolder.canIgnoreConflict(persist, Ixbobj, importer);
  }

  public static boolean shouldIgnoreAttributeConflict(Object persist, IxbElement ixbObj, String attributeName, Importer importer) throws WTException {
    return IgnorableElementsHolder.canIgnoreConflict(persist, ixbObj.getElement(attributeName), 
      getContainerRefFromImporter(ixbObj, importer));
  }

  public static boolean shouldIgnoreAttribute(IxbElement ixbObj, String attributeName, WTContainerRef container)
    throws WTException
  {
    return IgnorableElementsHolder.canIgnoreConflict(null, ixbObj.getElement(attributeName), container);
  }

  public static String getActionName(IxbElement element, Importer importer) throws WTException {
    String actionName;
    // Archive restore always reports "Restore", whatever action the element carries.
    if (ArchiveHelper.isArchiveRestoreContext(importer))
      actionName = "Restore";
    else {
      actionName = getActionName(element, false);
    }
    return actionName;
  }

  @Deprecated
  public static String getActionName(IxbElement element) throws WTException
  {
    return getActionName(element, false);
  }

  public static String getActionName(IxbElement element, boolean export) throws WTException
  {
    String actionStr = element.getValue("actionInfo/action");
    // A missing action defaults to "Export_NoAction" on export and "PickExistingObject" on import.
    String action = actionStr == null ? (export ? "Export_NoAction" : "PickExistingObject") : actionStr;
    return action;
  }

  /**
   * Per-element lookup data for getMasterObjectsOfNumbers, where only number and org are read.
   */
  static class MasterObjectDetails
  {
    Class masterObjectClassName;
    String number;
    WTContainerRef containerRef;
    WTOrganization org;

    public Class getMasterObjectClassName()
    {
      return this.masterObjectClassName;
    }

    public void setMasterObjectClassName(Class masterObjectClassName) {
      this.masterObjectClassName = masterObjectClassName;
    }

    public String getNumber() {
      return this.number;
    }

    public void setNumber(String number) {
      this.number = number;
    }

    public WTContainerRef getContainerRef() {
      return this.containerRef;
    }

    public void setContainerRef(WTContainerRef containerRef) {
      this.containerRef = containerRef;
    }

    public WTOrganization getOrg() {
      return this.org;
    }

    public void setOrg(WTOrganization org) {
      this.org = org;
    }
  }
}
