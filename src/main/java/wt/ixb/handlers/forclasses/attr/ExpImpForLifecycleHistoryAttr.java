/*
 * Moves the lifecycle history of lifecycle-managed objects between the database and import/export
 * XML elements, along with each history's signatures and, on archive exports, its criteria. On
 * export, prepareAttributeForExport fills two per-batch caches with set-based queries: histories
 * per owner and signatures per history. exportAttribute then writes one lifeCycleHistory element
 * per history, and reset drops the caches. On import, entries already stored as imported with the
 * same create stamp and state are skipped. The batch path stores everything in one transaction,
 * while the archive path stores entry by entry and reuses exported object identifiers. Before
 * import, conflict checking passes the principal references found in the XML to the
 * principal-reference handler.
 */
package wt.ixb.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import wt.delta.DeltaType;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbDocumentWrapper;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.Criterion;
import wt.lifecycle.CriterionHistory;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleSignature;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.ObjectHistory;
import wt.lifecycle.SignatureHistory;
import wt.lifecycle.State;
import wt.org.AmbiguousPrincipalException;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ConflictResolutions;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * Handles LifeCycleHistory as an attribute of its owning object. Where this class does not
 * override a method, the parent _ExpImpForLifecycleHistoryAttr supplies the behaviour, and
 * importAttribute, prepareAttributeForExport, reset and prepareForImport each end by calling into
 * it.
 */
@ExportableType(
  handlerType = "Attribute",
  className = LifeCycleHistory.class,
  generateCode = false
)
public class ExpImpForLifecycleHistoryAttr
  extends _ExpImpForLifecycleHistoryAttr
{
  private static final String ACTOR_PRINCIPAL = "actorPrincipal";
  
  /**
   * Export cache filled by buildLifecycleHistoryMap, keyed by owner object identifier, with that
   * owner's histories as the value. Null means no prepare step has run, or reset has run, and
   * exportAttribute then navigates the history link per object. A non-null map with no entry for
   * an object means that object exports no history.
   */
  private Map<ObjectIdentifier, List> historyMap = null;
  /**
   * Export cache filled by buildLifecycleSignatureMap, keyed by the history's object identifier
   * (role A of the SignatureHistory link), with its LifeCycleSignature objects as the value. As
   * with historyMap, null makes exportAttribute call LifeCycleHelper.service.getSignatures for
   * each history.
   */
  private Map<ObjectIdentifier, List> signatureMap = null;
  
  /**
   * Fills historyMap for one export batch with a single join query over ObjectHistory and
   * LifeCycleHistory, covering every lifecycle-managed member of the collection, instead of one
   * navigate per object. Each call replaces the map rather than merging into it, so the previous
   * batch's entries are gone.
   */
  private void buildLifecycleHistoryMap(WTCollection collection, Exporter exporter) throws WTException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_buildLifecycleHistoryMap");Throwable failure = null;
    try
    {
      // The map is replaced before the early return, so an empty batch leaves an empty map rather
      // than null or the previous batch's data; exportAttribute then finds no entry and writes
      // nothing.
      this.historyMap = new HashMap();
      
      // Only lifecycle-managed members can own history; a batch with none of them returns at once.
      WTCollection managedObjects = collection.subCollection(LifeCycleManaged.class);
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          new StringBuilder().append("ExpImpForLifecycleHistoryAttr.buildLifecycleHistoryMap => IN, total objects=").append(collection.size()).append(", lifecycle managed objects=").append(managedObjects.size()).toString());
      }
      if (managedObjects.size() == 0) {
        return;
      }
      QuerySpec spec = new QuerySpec();
      // The link class is added with false, so only the explicit columns are selected from it.
      // LifeCycleHistory is added with true, so the whole history object comes back as a row
      // column, between the owner id and the history id.
      int linkIndex = spec.addClassList(ObjectHistory.class, false);
      spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIndex, false);
      spec.appendSelectAttribute("roleAObjectRef.key.id", linkIndex, false);
      int historyIndex = spec.addClassList(LifeCycleHistory.class, true);
      spec.appendSelectAttribute("roleBObjectRef.key.id", linkIndex, false);
      
      // Keeps only links whose role A id, the owning object, is among the batch's
      // lifecycle-managed objects.
      spec.appendWhere(
        new SearchCondition(ObjectHistory.class, "roleAObjectRef.key.id", 
        managedObjects.toIdArray()), linkIndex);
      
      // Joins link role B to the history table, so each row pairs one owner with one of its
      // histories.
      spec.appendJoin(linkIndex, "roleBObjectRef", historyIndex);
      
      // Sorting by owner class and then owner id brings each owner's rows together.
      spec.appendOrderBy(
        new OrderBy(new ClassAttribute(ObjectHistory.class, "roleAObjectRef.key.classname"), 
        false), linkIndex);
      
      spec.appendOrderBy(
        new OrderBy(new ClassAttribute(ObjectHistory.class, "roleAObjectRef.key.id"), 
        false), linkIndex);
      
      QueryResult result = PersistenceServerHelper.manager.query(spec);
      WTKeyedMap historiesByObject = new WTKeyedHashMap();
      // Seeds an empty list for every managed object, whether it is held as a Persistable or an
      // ObjectReference. Owners with no history still have an entry when the map is passed to
      // registerEmbeddedObjects.
      for (Object managed : managedObjects.toArray())
      {
        if ((managed instanceof Persistable)) {
          historiesByObject.put(((Persistable)managed).getPersistInfo().getObjectIdentifier(), new WTArrayList());
        } else if ((managed instanceof ObjectReference)) {
          historiesByObject.put(((ObjectReference)managed).getObjectId(), new WTArrayList());
        }
      }
      try
      {
        Map ownerByHistoryId = new HashMap();
        while (result.hasMoreElements())
        {
          Object row = result.nextElement();
          if ((row instanceof Object[]))
          {
            // owner class name, owner id, history, history id
            Object[] columns = (Object[])row;
            // Rebuilds the owner's identifier from the class-name and id columns. A class name
            // that cannot be loaded, or an id that is not numeric, ends up as a WTException
            // through the catches below.
            ObjectIdentifier ownerId = new ObjectIdentifier(Class.forName(columns[0].toString()), 
              new Long(columns[1].toString()).longValue());
            
            WTCollection histories = (WTCollection)historiesByObject.get(ownerId);
            // Owners not seeded above still get a list, so no row is dropped.
            if (histories == null)
            {
              histories = new WTArrayList();
              historiesByObject.put(ownerId, histories);
            }
            histories.add(columns[2]);
            // Records each history's owner under the history's numeric id, so that histories
            // returned by the filter below can be grouped under their owner again.
            ownerByHistoryId.put(Long.parseLong(columns[3].toString()), ownerId);
          }
        }
        // All owners' histories go to IxbHndHelper.registerEmbeddedObjects, and its result is read
        // by DeltaType. Only the collection under DeltaType.NEW is copied into historyMap, grouped
        // back by owner through ownerByHistoryId. An owner with none of its histories in that
        // collection gets no entry at all.
        HashMap filteredMap = IxbHndHelper.registerEmbeddedObjects(exporter, historiesByObject);
        if ((filteredMap != null) && (filteredMap.get(DeltaType.NEW) != null))
        {
          Iterator iterator = ((WTCollection)filteredMap.get(DeltaType.NEW)).persistableIterator();
          while (iterator.hasNext())
          {
            Object next = iterator.next();
            // Only actual LifeCycleHistory objects from the NEW collection are kept; any other
            // entry is skipped.
            if ((next instanceof LifeCycleHistory))
            {
              LifeCycleHistory history = (LifeCycleHistory)next;
              ObjectIdentifier ownerId = (ObjectIdentifier)ownerByHistoryId.get(
                history.getPersistInfo().getObjectIdentifier().getId());
              List histories = (List)this.historyMap.get(ownerId);
              if (histories == null)
              {
                histories = new ArrayList();
                this.historyMap.put(ownerId, histories);
              }
              histories.add(history);
            }
          }
        }
        else
        {
          LogHelper.devLog(new StringBuilder().append("Fildered map is null or NEW history map is null ").append(filteredMap).toString());
          // Without a NEW collection, historyMap becomes the unfiltered per-owner map built from
          // the query rows, including the empty entries seeded for owners with no history.
          this.historyMap = historiesByObject;
        }
      }
      catch (NumberFormatException numberFormatException)
      {
        throw new WTException(numberFormatException);
      }
      catch (ClassNotFoundException classNotFoundException)
      {
        throw new WTException(classNotFoundException);
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.buildLifecycleHistoryMap => OUT");
      }
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      // Closes the profile point on every exit. If the body failed, an exception from close is
      // attached to that failure as suppressed, so the original error still propagates. On a
      // normal exit, a close failure propagates by itself. Every profiled method in this class
      // follows the same pattern.
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Fills signatureMap for one batch with one query that joins SignatureHistory links to
   * LifeCycleSignature rows whose signed object is in the batch. Each row holds the history class
   * name and history id (the link's role A), then the signature object. Signatures are therefore
   * grouped under their history, which matches the lookup by history identifier in
   * exportAttribute.
   */
  private void buildLifecycleSignatureMap(WTCollection collection) throws WTException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_buildLifecycleSignatureMap");Throwable failure = null;
    try
    {
      // Replaced before the empty check, so a batch with no managed objects yields an empty map
      // rather than null.
      this.signatureMap = new HashMap();
      
      WTCollection managedObjects = collection.subCollection(LifeCycleManaged.class);
      if (managedObjects.size() == 0) {
        return;
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          new StringBuilder().append("ExpImpForLifecycleHistoryAttr.buildLifecycleSignatureMap => IN, total objects=").append(collection.size()).append(", lifecycle managed objects=").append(managedObjects.size()).toString());
      }
      QuerySpec spec = new QuerySpec();
      
      int linkIndex = spec.addClassList(SignatureHistory.class, false);
      spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIndex, false);
      spec.appendSelectAttribute("roleAObjectRef.key.id", linkIndex, false);
      
      int signatureIndex = spec.addClassList(LifeCycleSignature.class, true);
      
      // Filters on the signature's own signedObject id rather than on the link, so only signatures
      // of this batch's objects are read.
      spec.appendWhere(new SearchCondition(
        LifeCycleSignature.class, "signedObject.key.id", 
        managedObjects.toIdArray()), signatureIndex);
      
      spec.appendJoin(linkIndex, "roleBObjectRef", signatureIndex);
      
      spec.appendOrderBy(
        new OrderBy(new ClassAttribute(SignatureHistory.class, "roleBObjectRef.key.classname"), 
        false), linkIndex);
      
      spec.appendOrderBy(
        new OrderBy(new ClassAttribute(SignatureHistory.class, "roleBObjectRef.key.id"), 
        false), linkIndex);
      
      QueryResult result = PersistenceServerHelper.manager.query(spec);
      try
      {
        while (result.hasMoreElements())
        {
          Object row = result.nextElement();
          if ((row instanceof Object[]))
          {
            Object[] columns = (Object[])row;
            // The key is the history identifier built from the role A columns. An unloadable class
            // or a non-numeric id becomes a WTException.
            ObjectIdentifier historyId = new ObjectIdentifier(Class.forName(columns[0].toString()), 
              new Long(columns[1].toString()).longValue());
            
            // Each history's list is created on its first row and put back into the map on every
            // row.
            List signatures = (List)this.signatureMap.get(historyId);
            if (signatures == null) {
              signatures = new ArrayList();
            }
            signatures.add(columns[2]);
            this.signatureMap.put(historyId, signatures);
          }
        }
      }
      catch (NumberFormatException numberFormatException)
      {
        throw new WTException(numberFormatException);
      }
      catch (ClassNotFoundException classNotFoundException)
      {
        throw new WTException(classNotFoundException);
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.buildLifecycleSignatureMap => OUT");
      }
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Single-element entry point: wraps the element and its object into one pair and runs the same
   * principal check as the batch path, with no element importer.
   */
  @Override
  public void checkConflictForAttribute(Object object, IxbElement element, Importer importer)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileActivity(
      "ProfActivity_ExpImpForLifecycleHistoryAttr_checkConflictForAttribute");Throwable failure = null;
    try
    {
      List pairs = new ArrayList();
      pairs.add(new IxbHndHelper.ElementObjectPair(element, object));
      checkPrincipalConflict(pairs, importer, null);
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Collects, across all pairs, every lifeCycleHistory element that has an actorPrincipal and
   * every lifeCycleSignature element that has a signerPrincipal. It then asks
   * ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch to check them, with at most
   * two calls: one for histories and one for signatures.
   */
  private void checkPrincipalConflict(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer, ElementImporter elementImporter)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_checkPrincipalConflict");Throwable failure = null;
    try
    {
      // In archive/restore context the method returns before doing any work. This matches archive
      // exports, which carry plain actor names and signer DNs rather than principal-reference
      // elements.
      boolean archive = ArchiveHelper.isArchiveRestoreContext(importer);
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.checkPrincipalConflict => IN, Size=" + pairs.size() + ", archive=" + archive);
      }
      if (archive)
      {
        if (LogHelper.isDevLogEnabled()) {
          LogHelper.devLog("ExpImpForLifecycleHistoryAttr.checkPrincipalConflict => OUT, check conflict not required in archive/restore");
        }
        return;
      }
      // For secured-info conflicts the only resolution offered is replacing the principal with the
      // current user, and that is also the default.
      HashSet securedInfoResolutions = new HashSet();
      securedInfoResolutions.add(IXBConflictResolution.SET_CURRENT_USER);
      
      ConflictResolutions resolutions = new ConflictResolutions();
      
      resolutions.setResolutions(
        IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT, securedInfoResolutions, 
        IXBConflictResolution.SET_CURRENT_USER);
      
      // When a user is not found but may be replicated, the choices are the current user or
      // creating a replicated user, and the replicated user is the default.
      HashSet userNotFoundResolutions = new HashSet();
      userNotFoundResolutions.add(IXBConflictResolution.SET_CURRENT_USER);
      userNotFoundResolutions.add(IXBConflictResolution.CREATE_REPLICATED_USER);
      
      resolutions.setResolutions(
        IXBConflictType.PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED, 
        userNotFoundResolutions, 
        IXBConflictResolution.CREATE_REPLICATED_USER);
      
      // The element lists and principal lists are filled in step. Index i of historyPrincipalPairs
      // is the WTPrincipalReference child of the element at index i of historyPairs, and the
      // signature lists follow the same rule. Every pair carries a null object, since nothing has
      // been imported yet.
      List historyPairs = new ArrayList();
      List signaturePairs = new ArrayList();
      List historyPrincipalPairs = new ArrayList();
      List signaturePrincipalPairs = new ArrayList();
      for (IxbHndHelper.ElementObjectPair pair : pairs)
      {
        IxbElement element = pair.element;
        Object unused = null;
        
        // Only the lifecycleInfo path is read, which is the path high-fidelity export writes;
        // histories under archiveInfo are not examined here.
        Enumeration histories = element.getElements("lifecycleInfo/objectHistory/lifeCycleHistory");
        if (histories == null)
        {
          if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("No histories found in this XML");
          }
        }
        else
        {
          while (histories.hasMoreElements())
          {
            IxbElement historyElement = (IxbElement)histories.nextElement();
            // History entries that carry only a plain actorName have no principal to check and are
            // left out.
            if (historyElement.getElement("actorPrincipal") != null)
            {
              historyPairs.add(new IxbHndHelper.ElementObjectPair(historyElement, null));
              
              historyPrincipalPairs.add(
                new IxbHndHelper.ElementObjectPair(historyElement
                .getElement("actorPrincipal").getElement("WTPrincipalReference"), null));
            }
            Enumeration signatures = historyElement
              .getElements("lifeCycleSignature");
            while (signatures.hasMoreElements())
            {
              IxbElement signatureElement = (IxbElement)signatures.nextElement();
              if (signatureElement.getElement("signerPrincipal") != null)
              {
                signaturePairs.add(new IxbHndHelper.ElementObjectPair(signatureElement, null));
                
                signaturePrincipalPairs.add(
                  new IxbHndHelper.ElementObjectPair(signatureElement
                  .getElement("signerPrincipal").getElement("WTPrincipalReference"), null));
              }
            }
          }
        }
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          new StringBuilder().append("lcHistoryXmlObjList size = ").append(historyPairs.size()).append(", lcHistoryPrincipalList size = ").append(historyPrincipalPairs.size()).toString());
      }
      // One display importer serves both batch calls, so the parent handler it looks up on first
      // use is shared between them.
      ElementImporter displayImporter = _getElementImporter();
      // An empty list skips the call, so a file with no principal references costs only the XML
      // scan.
      if (!historyPairs.isEmpty()) {
        ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(historyPairs, importer, displayImporter, historyPrincipalPairs, resolutions);
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          new StringBuilder().append("signatureXmlObjList size = ").append(signaturePairs.size()).append(", signaturePrincipalList size = ").append(signaturePrincipalPairs.size()).toString());
      }
      if (!signaturePairs.isEmpty()) {
        ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(signaturePairs, importer, displayImporter, signaturePrincipalPairs, resolutions);
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.checkPrincipalConflict => OUT");
      }
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Batch entry point; hands the whole list to checkPrincipalConflict.
   */
  @Override
  public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer, ElementImporter elementImporter)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleHistoryAttr_createLifeCycleHistory");Throwable failure = null;
    try
    {
      checkPrincipalConflict(pairs, importer, elementImporter);
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Builds an unsaved Criterion from a criterion element. Both stamps must be epoch-millisecond
   * strings; a missing or non-numeric stamp makes Long.parseLong throw NumberFormatException.
   */
  private Criterion createCriterion(IxbElement element)
    throws WTException, WTPropertyVetoException
  {
    String assertion = element.getValue("assertion");
    String satisfiedValue = element.getValue("satisfied");
    String createStamp = element.getValue("createStamp");
    String modifyStamp = element.getValue("modifyStamp");
    
    Criterion criterion = Criterion.newCriterion();
    
    criterion.setAssertion(assertion);
    
    boolean satisfied = false;
    // Only the exact string "true" sets satisfied; any other non-null text, such as "TRUE", gives
    // false.
    if (satisfiedValue.equals("true")) {
      satisfied = true;
    }
    criterion.setSatisfied(satisfied);
    
    Timestamp createTimestamp = new Timestamp(Long.parseLong(createStamp));
    Timestamp modifyTimestamp = new Timestamp(Long.parseLong(modifyStamp));
    
    // The stamps are set only on the in-memory object here. Both import paths pass them to the
    // store call, so the stored row keeps the exported times.
    criterion.getPersistInfo().setCreateStamp(createTimestamp);
    criterion.getPersistInfo().setModifyStamp(modifyTimestamp);
    
    return criterion;
  }
  
  /**
   * Builds an unsaved LifeCycleHistory from a lifeCycleHistory element: lifecycle name, state,
   * action, actor, team template identity and both stamps. Throws WTException when the state text
   * does not name a known State.
   */
  private LifeCycleHistory createLifeCycleHistory(IxbElement element, Importer importer)
    throws WTException, WTPropertyVetoException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_createLifeCycleHistory");Throwable failure = null;
    try
    {
      String lifeCycleName = "";
      String stateName = "";
      
      // For an IxbDocumentWrapper element, a trailing numeric word in the lifecycle name is
      // treated as a template version and removed from the element itself. Example: for "Alpha 2",
      // lastSpace is 5 and the suffix "2" parses, so the element's lifeCycleName becomes "Alpha".
      // A non-numeric suffix leaves the element unchanged.
      if ((element instanceof IxbDocumentWrapper))
      {
        IxbElement nameElement = element.getElement("lifeCycleName");
        if (nameElement != null)
        {
          String fullName = nameElement.getValue();
          String originalState = element.getElement("state").getValue();
          if ((fullName != null) && (originalState != null))
          {
            int lastSpace = fullName.lastIndexOf(' ');
            if (lastSpace >= 0)
            {
              String suffix = fullName.substring(lastSpace + 1);
              if (!suffix.isEmpty()) {
                try
                {
                  Integer.parseInt(suffix);
                  paramStripVersion(element, fullName, lastSpace);
                }
                catch (NumberFormatException numberFormatException)
                {
                  // suffix is not a template version, keep the name as it is
                }
              }
            }
            String templateName = element.getValue("lifeCycleName");
            stateName = element.getValue("state");
            // If the exported full name starts with the name now on the element, and the state
            // read by path equals the state element's own value, the full name is kept. In the
            // example above, "Alpha 2" starts with "Alpha", so "Alpha 2" is kept. Otherwise the
            // template is looked up by name in the target container, and the name is rebuilt as
            // the template name, a space, and that template's iteration identifier.
            if ((fullName.startsWith(templateName)) && (stateName.equals(originalState))) {
              lifeCycleName = fullName;
            } else {
              LifeCycleTemplate template = 
                LifeCycleHelper.service.getLifeCycleTemplate(templateName, importer
                .getTargetContainerRef());
              lifeCycleName = templateName + 
                ' ' + template.getIterationInfo().getIdentifier()
                .getValue();
            }
          }
        }
      }
      else
      {
        // Other element types are read as they are, with no version handling.
        lifeCycleName = element.getValue("lifeCycleName");
        stateName = element.getValue("state");
      }
      String action = element.getValue("action");
      // readActor prefers a plain actorName and falls back to the name of the imported principal.
      String actorName = readActor(element, importer);
      String teamTemplateIdentity = element.getValue("teamTemplateIdentity");
      
      String createStamp = element.getValue("createStamp");
      String modifyStamp = element.getValue("modifyStamp");
      
      Timestamp createTimestamp = new Timestamp(Long.parseLong(createStamp));
      Timestamp modifyTimestamp = new Timestamp(Long.parseLong(modifyStamp));
      
      LifeCycleHistory history = LifeCycleHistory.newLifeCycleHistory();
      
      history.setAction(action);
      history.setActorName(actorName);
      history.setLifeCycleName(lifeCycleName);
      
      State state = State.toState(stateName);
      if (state == null) {
        throw new WTException(
          new StringBuilder().append("No such state exists for LifeCycleHisotry : ").append(stateName).toString());
      }
      history.setState(state);
      // The phase name comes from the state's display text; the exported phaseName value is not
      // read on import.
      history.setPhaseName(state.getDisplay());
      
      history.setTeamTemplateIdentity(teamTemplateIdentity);
      
      history.getPersistInfo().setCreateStamp(createTimestamp);
      history.getPersistInfo().setModifyStamp(modifyTimestamp);
      
      return history;
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Rewrites the element's lifeCycleName to the text before lastSpace. Any later read of that
   * value on the same element, including the one in createLifeCycleHistory, sees the name without
   * its numeric suffix.
   */
  private static void paramStripVersion(IxbElement element, String fullName, int lastSpace)
    throws WTException
  {
    element.setValue("lifeCycleName", fullName.substring(0, lastSpace));
  }
  
  /**
   * Builds an unsaved LifeCycleSignature for the given managed object. The signer comes from one
   * of two XML forms: a signer DN, which archive export writes, or a signerPrincipal element,
   * which is imported through the principal-reference handler. With neither form present, only the
   * signer name text is set.
   */
  private LifeCycleSignature createLifeCycleSignature(IxbElement element, LifeCycleManaged managed, Importer importer)
    throws WTPropertyVetoException, WTException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_createLifeCycleSignature");Throwable failure = null;
    try
    {
      String comments = element.getValue("comments");
      String roleName = element.getValue("roleName");
      String phaseName = element.getValue("phaseName");
      String signerName = element.getValue("signerName");
      String vote = element.getValue("vote");
      
      String createStamp = element.getValue("createStamp");
      String modifyStamp = element.getValue("modifyStamp");
      
      LifeCycleSignature signature = LifeCycleSignature.newLifeCycleSignature();
      
      signature.setSignerName(signerName);
      if (element.getElement("signer") != null)
      {
        // The DN lookup runs first; if it finds nobody, the principal is looked up by signerName.
        // An AmbiguousPrincipalException from that second lookup is printed, and the signature
        // gets no signer reference.
        String signerDn = element.getValue("signer");
        WTPrincipal principal = OrganizationServicesHelper.manager.getPrincipalByDN(signerDn);
        if (principal != null) {
          signature.setSigner(WTPrincipalReference.newWTPrincipalReference(principal));
        } else if (principal == null) {
          try
          {
            signature.setSigner(WTPrincipalReference.newWTPrincipalReference(
              OrganizationServicesHelper.manager.getPrincipal(signerName)));
          }
          catch (AmbiguousPrincipalException ambiguousPrincipalException)
          {
            ambiguousPrincipalException.printStackTrace();
          }
        }
      }
      else if (element.getElement("signerPrincipal") != null)
      {
        // The principal handler receives the signature as its target object. A result that is
        // null, or is not a WTPrincipalReference, is only logged and leaves the signer unset.
        Object signer = IxbHndHelper.importAttribute(
          ExpImpForWTPrincipalReferenceAttr.class, signature, 
          element.getElement("signerPrincipal").getElement("WTPrincipalReference"), importer);
        if (signer != null)
        {
          if ((signer instanceof WTPrincipalReference)) {
            signature.setSigner((WTPrincipalReference)signer);
          } else if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog(
              new StringBuilder().append("Principal handler returned object which is not principal ").append(signer).toString());
          }
        }
        else if (LogHelper.isDevLogEnabled()) {
          LogHelper.devLog(new StringBuilder().append("Principal handler returned null ").append(element
            .getElement("signerPrincipal").getElement("WTPrincipalReference").store(
            null)).toString());
        }
      }
      signature.setRoleName(roleName);
      signature.setComments(comments);
      // Only the exact string "true" records a vote; null or any other text records false.
      if ("true".equals(vote)) {
        signature.setVote(true);
      } else {
        signature.setVote(false);
      }
      signature.setPhaseName(phaseName);
      // signedObject ties the signature to the managed object, and the export query in
      // buildLifecycleSignatureMap filters on this same field.
      signature.setSignedObject(ObjectReference.newObjectReference(managed));
      
      Timestamp createTimestamp = new Timestamp(Long.parseLong(createStamp));
      Timestamp modifyTimestamp = new Timestamp(Long.parseLong(modifyStamp));
      
      signature.getPersistInfo().setCreateStamp(createTimestamp);
      signature.getPersistInfo().setModifyStamp(modifyTimestamp);
      
      return signature;
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Writes the history's actor either as an actorPrincipal element produced by the
   * principal-reference handler or as a plain actorName value. Archive exports, and histories with
   * a null or empty actor name, always use the plain form. readActor reads either form back on
   * import.
   */
  private void exportActor(IxbElement element, LifeCycleHistory history, Exporter exporter, boolean archive)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_exportActor");Throwable failure = null;
    try
    {
      String actorName = history.getActorName();
      boolean principalExported = false;
      if ((actorName != null) && (!actorName.isEmpty()) && 
        (!archive)) {
        try
        {
          boolean accessEnforced = false;
          WTPrincipalReference actor = null;
          try
          {
            // Access enforcement is turned off only around the principal lookup, so the session's
            // access rights do not limit it. The previous setting is restored in finally, even
            // when the lookup throws.
            accessEnforced = SessionServerHelper.manager.setAccessEnforced(
              false);
            actor = WorkflowIXHelper.getUserPrinRef(actorName);
          }
          finally
          {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
          }
          if (actor != null)
          {
            IxbHndHelper.exportAttribute(
              ExpImpForWTPrincipalReferenceAttr.class, actor, 
              element.addElement("actorPrincipal"), exporter);
            
            principalExported = true;
          }
        }
        catch (WTException wtException)
        {
          // A WTException from the lookup or the principal export is printed, and the history
          // falls back to the plain actorName.
          wtException.printStackTrace();
        }
      }
      if (!principalExported) {
        element.addValue("actorName", actorName);
      }
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Writes one lifeCycleHistory element per history of the object, each with its signatures and,
   * in archive mode, its criteria. It runs only for high-fidelity or archive exports; any other
   * export returns with no output. All stamps are written as epoch-millisecond strings, which
   * createLifeCycleHistory, createLifeCycleSignature and createCriterion parse back.
   */
  @Override
  public void exportAttribute(Object object, IxbElement element, Exporter exporter)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleHistoryAttr_exportAttribute");Throwable failure = null;
    try
    {
      try
      {
        boolean highFidelity = false;
        IXFidelity fidelity = exporter.getContextData().getIXFidelity();
        if (IXFidelity.HIGH.equals(fidelity)) {
          highFidelity = true;
        }
        boolean archive = ArchiveHelper.isArchiveRestoreContext(exporter);
        if (LogHelper.isDevLogEnabled()) {
          LogHelper.devLog(
            new StringBuilder().append("ExpImpForLifecycleHistoryAttr.exportAttribute => IN, highFidelity=").append(highFidelity).append(", archive=").append(archive).toString());
        }
        // Uses the same gate as prepareAttributeForExport, so the caches exist exactly when this
        // method does real work after a prepare step.
        if ((!highFidelity) && (!archive)) {
          return;
        }
        // A non-lifecycle-managed object fails this cast, and the catch below rethrows that as a
        // WTException.
        LifeCycleManaged managed = (LifeCycleManaged)object;
        
        List histories = null;
        // With prepared caches, the history list comes from historyMap. Without them, the
        // ObjectHistory link is navigated with histories ordered by ascending object id.
        if (this.historyMap != null)
        {
          Object mapped = this.historyMap.get(managed.getPersistInfo().getObjectIdentifier());
          if ((mapped != null) && ((mapped instanceof List))) {
            histories = (List)mapped;
          }
        }
        else
        {
          QuerySpec spec = new QuerySpec(LifeCycleHistory.class, 
            ObjectHistory.class);
          
          spec.appendOrderBy(LifeCycleHistory.class, 
            "thePersistInfo.theObjectIdentifier.id", true);
          histories = PersistenceHelper.manager.navigate(
            managed, "history", spec, 
            true).getObjectVectorIfc().getVector();
        }
        // Null means there is no history for the object: either no cache entry, or a cached value
        // that is not a List. Nothing is written in that case.
        if (histories == null)
        {
          if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog(
              new StringBuilder().append("ExpImpForLifecycleHistoryAttr.exportAttribute => No life cycle history found to export for PBO ").append(managed.getPersistInfo().getObjectIdentifier()).toString());
          }
          return;
        }
        WTCollection historyCollection = new WTArrayList();
        historyCollection.addAll(histories);
        
        // Entries may be histories or ObjectReferences to them; references are resolved with
        // getObject.
        for (Object entry : historyCollection.toArray())
        {
          LifeCycleHistory history = null;
          if ((entry instanceof LifeCycleHistory)) {
            history = (LifeCycleHistory)entry;
          } else if ((entry instanceof ObjectReference)) {
            history = (LifeCycleHistory)
              ((ObjectReference)entry).getObject();
          }
          IxbElement historyElement = null;
          // Reaching here with highFidelity false implies archive is true, because the gate above
          // would otherwise have returned. Such exports go under archiveInfo, which is the path
          // importLifeycleHistory reads in archive context. Every high-fidelity export, including
          // an archive one, writes lifecycleInfo.
          if (!highFidelity) {
            historyElement = element.addElement("archiveInfo/objectHistory/lifeCycleHistory");
          } else {
            historyElement = element.addElement("lifecycleInfo/objectHistory/lifeCycleHistory");
          }
          String createStamp = Long.toString(history.getPersistInfo().getCreateStamp().getTime());
          
          String modifyStamp = Long.toString(history.getPersistInfo().getModifyStamp().getTime());
          
          // The history's own object identifier is written so that an archive restore can register
          // it for reuse when storing.
          historyElement.addValue("ObjectID/localId", history.getPersistInfo().getObjectIdentifier().toString());
          
          historyElement.addValue("action", history.getAction());
          
          exportActor(historyElement, history, exporter, archive);
          
          historyElement.addValue("lifeCycleName", history.getLifeCycleName());
          
          historyElement.addValue("phaseName", history.getPhaseName());
          
          historyElement.addValue("state", history.getState().toString());
          
          historyElement.addValue("teamTemplateIdentity", history.getTeamTemplateIdentity());
          
          historyElement.addValue("createStamp", createStamp);
          
          historyElement.addValue("modifyStamp", modifyStamp);
          
          List signatures = null;
          // With caches, signatures come from signatureMap, keyed by this history's identifier;
          // without them, they come from LifeCycleHelper.service.getSignatures.
          if (this.signatureMap != null)
          {
            Object mappedSignatures = this.signatureMap.get(history.getPersistInfo().getObjectIdentifier());
            if ((mappedSignatures != null) && ((mappedSignatures instanceof List))) {
              signatures = (List)mappedSignatures;
            }
          }
          else
          {
            signatures = LifeCycleHelper.service.getSignatures(history);
          }
          if (signatures != null) {
            for (int index = 0; index < signatures.size(); index++)
            {
              IxbElement signatureElement = historyElement.addElement("lifeCycleSignature");
              LifeCycleSignature signature = (LifeCycleSignature)signatures
                .get(index);
              
              String signatureCreateStamp = Long.toString(signature.getPersistInfo().getCreateStamp().getTime());
              
              String signatureModifyStamp = Long.toString(signature.getPersistInfo().getModifyStamp().getTime());
              
              signatureElement.addValue("comments", signature
                .getComments());
              signatureElement.addValue("phaseName", signature
                .getPhaseName());
              signatureElement.addValue("roleName", signature
                .getRoleName());
              signatureElement.addValue("signerName", signature
                .getSignerName());
              // Non-archive exports write the signer as a full principal-reference element, which
              // conflict checking and import use. Archive exports write only the signer's DN,
              // which createLifeCycleSignature looks up by DN.
              if (!archive)
              {
                IxbHndHelper.exportAttribute(
                  ExpImpForWTPrincipalReferenceAttr.class, 
                  signature.getSigner(), signatureElement.addElement("signerPrincipal"), exporter);
              }
              else
              {
                signatureElement.addValue("signer", signature
                  .getSigner().getDn());
              }
              signatureElement.addValue("vote", Boolean.toString(signature
                .isVote()));
              
              signatureElement.addValue("createStamp", signatureCreateStamp);
              
              signatureElement.addValue("modifyStamp", signatureModifyStamp);
            }
          }
          // Criteria are written only in archive mode, but both import paths read any criterion
          // elements they find.
          if (archive)
          {
            ArrayList criteria = LifeCycleHelper.service.getCriterion(history);
            System.out.println(
              "process criterion");
            for (int index = 0; index < criteria.size(); index++)
            {
              IxbElement criterionElement = historyElement.addElement("criterion");
              Criterion criterion = (Criterion)criteria.get(index);
              
              criterionElement.addValue("assertion", criterion
                .getAssertion());
              criterionElement.addValue("satisfied", Boolean.toString(criterion
                .isSatisfied()));
              
              String criterionCreateStamp = Long.toString(criterion.getPersistInfo().getCreateStamp().getTime());
              
              String criterionModifyStamp = Long.toString(criterion.getPersistInfo().getModifyStamp().getTime());
              
              criterionElement.addValue("createStamp", criterionCreateStamp);
              
              criterionElement.addValue("modifyStamp", criterionModifyStamp);
            }
          }
        }
      }
      catch (Exception exception)
      {
        // Any exception during export, checked or runtime, is logged together with the object and
        // rethrown as a WTException.
        LogHelper.devExc(exception, 
          new StringBuilder().append("Exception in ExpImpForLifecycleHistoryAttr, ob=<").append(object).append(">").toString());
        
        throw new WTException(exception);
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.exportAttribute => OUT");
      }
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Protected hook that importLifeycleHistory calls between building a history and storing it.
   * Whatever it returns is what gets stored; this implementation returns the given history
   * unchanged.
   */
  protected LifeCycleHistory getLifeCycleHistory(Importer importer, IxbElement element, LifeCycleHistory history)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleHistoryAttr_getLifeCycleHistory");Throwable failure = null;
    try
    {
      return history;
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Imports the histories of a single object through importLifeycleHistory, then lets the parent
   * handler run its own attribute import.
   */
  @Override
  public Object importAttribute(Object object, IxbElement element, Importer importer)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleHistoryAttr_importAttribute");Throwable failure = null;
    try
    {
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.importAttribute => IN");
      }
      importLifeycleHistory(object, element, importer);
      
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.importAttribute => OUT");
      }
      // Returns the parent handler's result, not the object that importLifeycleHistory returns.
      return super.importAttribute(object, element, importer);
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Returns, for each lifecycle-managed object in the collection, the keys of histories already
   * stored with imported set to TRUE. Each key is the create stamp in milliseconds followed by the
   * state text, so re-importing the same file does not duplicate those histories. Objects with no
   * imported history keep a null value.
   */
  private Map<ObjectIdentifier, Set<String>> buildImportedLifecycleHistoryTimeMap(WTCollection collection) throws WTException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_buildImportedLifecycleHistoryTimeMap");Throwable failure = null;
    try
    {
      Map stampsByObject = new HashMap();
      
      WTCollection managedObjects = collection.subCollection(LifeCycleManaged.class);
      
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          new StringBuilder().append("ExpImpForLifecycleHistoryAttr.buildImportedLifecycleHistoryTimeMap => IN, total objects=").append(collection.size()).append(", lifecycle managed objects=").append(managedObjects.size()).toString());
      }
      if (managedObjects.size() == 0) {
        return stampsByObject;
      }
      QuerySpec spec = new QuerySpec();
      int linkIndex = spec.addClassList(ObjectHistory.class, false);
      spec.appendSelectAttribute("roleAObjectRef.key.classname", linkIndex, false);
      spec.appendSelectAttribute("roleAObjectRef.key.id", linkIndex, false);
      
      // Only the history's create stamp and state are selected, not the whole object, so each row
      // holds owner class name, owner id, create stamp and state.
      int historyIndex = spec.addClassList(LifeCycleHistory.class, false);
      spec.appendSelectAttribute("thePersistInfo.createStamp", historyIndex, false);
      spec.appendSelectAttribute("state", historyIndex, false);
      
      spec.appendWhere(
        new SearchCondition(ObjectHistory.class, "roleAObjectRef.key.id", 
        managedObjects.toIdArray()), linkIndex);
      
      spec.appendAnd();
      
      // Only histories flagged as imported count; other histories never block an import that has
      // the same stamp and state.
      spec.appendWhere(
        new SearchCondition(LifeCycleHistory.class, "imported", "TRUE"), historyIndex);
      
      spec.appendJoin(linkIndex, "roleBObjectRef", historyIndex);
      
      spec.appendOrderBy(
        new OrderBy(new ClassAttribute(ObjectHistory.class, "roleAObjectRef.key.classname"), 
        false), linkIndex);
      
      spec.appendOrderBy(
        new OrderBy(new ClassAttribute(ObjectHistory.class, "roleAObjectRef.key.id"), 
        false), linkIndex);
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(new StringBuilder().append("SQL - ").append(spec).toString());
      }
      QueryResult result = PersistenceServerHelper.manager.query(spec);
      // Seeds every managed object with a null value, so containsKey below holds for each of them
      // even when it has no imported history.
      for (Object managed : managedObjects.toArray())
      {
        if ((managed instanceof Persistable)) {
          stampsByObject.put(((Persistable)managed).getPersistInfo().getObjectIdentifier(), null);
        } else if ((managed instanceof ObjectReference)) {
          stampsByObject.put(((ObjectReference)managed).getObjectId(), null);
        }
      }
      try
      {
        while (result.hasMoreElements())
        {
          Object row = result.nextElement();
          if ((row instanceof Object[]))
          {
            // owner class name, owner id, history create stamp, history state
            Object[] columns = (Object[])row;
            ObjectIdentifier ownerId = new ObjectIdentifier(
              Class.forName(columns[0].toString()), 
              new Long(columns[1].toString()).longValue());
            if (stampsByObject.containsKey(ownerId))
            {
              Set stamps = (Set)stampsByObject.get(ownerId);
              if (stamps == null) {
                stamps = new HashSet();
              }
              long time = 0L;
              if ((columns[2] instanceof Timestamp))
              {
                time = ((Timestamp)columns[2]).getTime();
                // Worked example: an imported history with create stamp 1000 ms and state text A
                // gives the key "1000A". Both import paths build the same string, with no
                // separator, from the element's createStamp and state values, and skip the entry
                // when the key is present.
                stamps.add(
                  new StringBuffer().append(time).append(columns[3]).toString());
                
                stampsByObject.put(ownerId, stamps);
              }
              else
              {
                // A create-stamp column that is not a Timestamp aborts the lookup with a
                // RuntimeException naming the value, its class and the owner.
                throw new RuntimeException(
                  new StringBuilder().append("Expected data is of type TimeStamp, ").append(columns[2]).append(", ").append(columns[2] == null ? "null" : columns[2].getClass()).append(" ").append(ownerId).toString());
              }
            }
            else
            {
              // Rows for owners that were not seeded are recorded with a null set, which blocks no
              // import for them.
              stampsByObject.put(ownerId, null);
            }
          }
        }
      }
      catch (NumberFormatException numberFormatException)
      {
        throw new WTException(numberFormatException);
      }
      catch (ClassNotFoundException classNotFoundException)
      {
        throw new WTException(classNotFoundException);
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          "ExpImpForLifecycleHistoryAttr.buildImportedLifecycleHistoryTimeMap => OUT");
      }
      return stampsByObject;
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Batch import. Outside archive context, the histories of all pairs are built in memory and then
   * stored with bulk calls inside one transaction, so the batch's histories, signatures and
   * criteria are either all saved or none are. In archive context, each lifecycle-managed object
   * goes through importLifeycleHistory instead.
   */
  @Override
  public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleHistoryAttr_importAttributeBatch");Throwable failure = null;
    try
    {
      // Null objects are left out of the duplicate lookup; pairs whose object is not
      // lifecycle-managed are also skipped in the loop below.
      WTCollection objects = new WTArrayList();
      for (IxbHndHelper.ElementObjectPair pair : pairs)
      {
        if (pair.object != null) {
          objects.add(pair.object);
        }
      }
      // The keys come from one query made before any storing. Histories stored during this batch
      // are not added to them, so two identical entries in the same file are both imported.
      Map<ObjectIdentifier, Set<String>> importedStamps = buildImportedLifecycleHistoryTimeMap(objects);
      
      boolean archive = ArchiveHelper.isArchiveRestoreContext(importer);
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          new StringBuilder().append("ExpImpForLifecycleHistoryAttr.importAttributeBatch => IN, archive=").append(archive).toString());
      }
      if (!archive)
      {
        // Each stored class has a list plus two maps from each object to its create and modify
        // stamps; the maps are passed to PersistenceServerHelper.store together with the list.
        // Links are kept in separate lists and inserted after the objects they point to.
        WTArrayList histories = new WTArrayList();
        Map historyCreateStamps = new HashMap();
        Map historyModifyStamps = new HashMap();
        WTArrayList objectHistories = new WTArrayList();
        
        WTArrayList signatures = new WTArrayList();
        Map signatureCreateStamps = new HashMap();
        Map signatureModifyStamps = new HashMap();
        WTArrayList signatureHistories = new WTArrayList();
        
        WTArrayList criteria = new WTArrayList();
        Map criterionCreateStamps = new HashMap();
        Map criterionModifyStamps = new HashMap();
        WTArrayList criterionHistories = new WTArrayList();
        
        Transaction transaction = new Transaction();
        try
        {
          transaction.start();
          for (IxbHndHelper.ElementObjectPair pair : pairs) {
            if ((pair.object instanceof LifeCycleManaged))
            {
              LifeCycleManaged managed = (LifeCycleManaged)pair.object;
              
              IxbElement element = pair.element;
              
              // Only lifecycleInfo entries are read on this branch.
              Enumeration historyElements = element.getElements("lifecycleInfo/objectHistory/lifeCycleHistory");
              if (historyElements == null) {
                continue;
              }
              while (historyElements.hasMoreElements())
              {
                IxbElement historyElement = (IxbElement)historyElements.nextElement();
                
                historyElement.addValue("externalTypeId", element
                  .getElement("externalTypeId").getValue());
                
                LifeCycleHistory history = null;
                String createStamp = historyElement.getValue("createStamp");
                
                String state = historyElement.getValue("state");
                
                String stampKey = new StringBuffer(createStamp).append(state).toString();
                
                ObjectIdentifier objectId = managed.getPersistInfo().getObjectIdentifier();
                // An entry whose createStamp+state key is already among the object's imported
                // histories is skipped, along with its signatures and criteria.
                if ((importedStamps != null) && 
                  (importedStamps.containsKey(objectId)))
                {
                  Set<String> stamps = importedStamps.get(objectId);
                  if ((stamps != null) && (stamps.contains(stampKey)))
                  {
                    LogHelper.devLog(
                      new StringBuilder().append("Lifecycle history already present with create time stamp and state ").append(createStamp).append(", ").append(state).append(", for PBO ").append(objectId).append(" , so skipping it's import").toString());
                    
                    continue;
                  }
                }
                history = createLifeCycleHistory(historyElement, importer);
                
                // Flagging the history as imported puts it in
                // buildImportedLifecycleHistoryTimeMap's results, so a later import of the same
                // file skips it.
                history.setImported(true);
                
                histories.add(history);
                
                historyCreateStamps.put(history, history
                  .getPersistInfo().getCreateStamp());
                
                historyModifyStamps.put(history, history
                  .getPersistInfo().getModifyStamp());
                
                // Links are created in memory pointing at histories that are not yet saved; they
                // are inserted only after those histories are stored below.
                objectHistories.add(ObjectHistory.newObjectHistory(managed, 
                  history));
                Enumeration signatureElements = historyElement.getElements("lifeCycleSignature");
                while ((signatureElements != null) && (signatureElements.hasMoreElements()))
                {
                  IxbElement signatureElement = (IxbElement)signatureElements.nextElement();
                  LifeCycleSignature signature = createLifeCycleSignature(signatureElement, managed, 
                    importer);
                  
                  signatures.add(signature);
                  
                  signatureCreateStamps.put(signature, signature
                    .getPersistInfo().getCreateStamp());
                  
                  signatureModifyStamps.put(signature, signature
                    .getPersistInfo().getModifyStamp());
                  
                  signatureHistories.add(
                    SignatureHistory.newSignatureHistory(history, 
                    signature));
                }
                Enumeration criterionElements = historyElement.getElements("criterion");
                while ((criterionElements != null) && (criterionElements.hasMoreElements()))
                {
                  IxbElement criterionElement = (IxbElement)criterionElements.nextElement();
                  Criterion criterion = createCriterion(criterionElement);
                  
                  criteria.add(criterion);
                  
                  criterionCreateStamps.put(criterion, criterion.getPersistInfo()
                    .getCreateStamp());
                  
                  criterionModifyStamps.put(criterion, criterion.getPersistInfo()
                    .getModifyStamp());
                  
                  criterionHistories.add(
                    CriterionHistory.newCriterionHistory(history, 
                    criterion));
                }
              }
            }
          }
          // Each class is stored before the links that point to it, all inside the transaction
          // started above.
          PersistenceServerHelper.store(histories, historyCreateStamps, historyModifyStamps);
          PersistenceServerHelper.manager.insert(objectHistories);
          
          PersistenceServerHelper.store(signatures, signatureCreateStamps, signatureModifyStamps);
          PersistenceServerHelper.manager.insert(signatureHistories);
          
          PersistenceServerHelper.store(criteria, criterionCreateStamps, criterionModifyStamps);
          PersistenceServerHelper.manager.insert(criterionHistories);
          
          // Setting transaction to null after commit tells the finally block not to roll back. Any
          // exception before this point leaves it set, so the whole batch is rolled back and the
          // exception is rethrown as a WTException.
          transaction.commit();
          transaction = null;
          if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog(
              new StringBuilder().append("ExpImpForLifecycleHistoryAttr.importAttributeBatch => lcHistCollection=").append(histories.size()).append(", lcSignCollection=").append(signatures.size()).append(", critCollection=").append(criteria.size()).toString());
          }
        }
        catch (Exception exception)
        {
          throw new WTException(exception);
        }
        finally
        {
          if (transaction != null) {
            transaction.rollback();
          }
        }
      }
      else
      {
        // Archive restores go one object at a time through importLifeycleHistory, which reads
        // archiveInfo and reuses exported identifiers.
        for (IxbHndHelper.ElementObjectPair pair : pairs)
        {
          if ((pair.object instanceof LifeCycleManaged)) {
            importLifeycleHistory(pair.object, 
              pair.element, importer);
          }
        }
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.importAttributeBatch => OUT");
      }
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Imports the histories of one object, reading archiveInfo in archive/restore context and
   * lifecycleInfo otherwise. Each history is stored with its exported stamps inside its own nested
   * transaction and then linked to the object. Its signatures and criteria are stored and linked
   * right after it. The outer transaction commits only if every entry succeeds, and the object is
   * returned unchanged.
   */
  private Object importLifeycleHistory(Object object, IxbElement element, Importer importer)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_importLifeycleHistory");Throwable failure = null;
    try
    {
      WTCollection objects = new WTArrayList();
      objects.add(object);
      Map<ObjectIdentifier, Set<String>> importedStamps = buildImportedLifecycleHistoryTimeMap(objects);
      
      LifeCycleManaged managed = (LifeCycleManaged)object;
      
      Transaction transaction = new Transaction();
      boolean archive = ArchiveHelper.isArchiveRestoreContext(importer);
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          new StringBuilder().append("ExpImpForLifecycleHistoryAttr.importLifeycleHistory => IN, archive=").append(archive).toString());
      }
      try
      {
        Enumeration historyElements;
        if (archive) {
          historyElements = element.getElements("archiveInfo/objectHistory/lifeCycleHistory");
        } else {
          historyElements = element.getElements("lifecycleInfo/objectHistory/lifeCycleHistory");
        }
        if (historyElements == null)
        {
          if (LogHelper.isDevLogEnabled()) {
            LogHelper.devLog("ExpImpForLifecycleHistoryAttr.importLifeycleHistory => No history to import.");
          }
          return managed;
        }
        // histories are imported in reverse document order
        Stack pending = new Stack();
        // Worked example: with entries A, B, C in file order, the stack pops C first, so C is
        // stored first and A last.
        while (historyElements.hasMoreElements()) {
          pending.add(historyElements.nextElement());
        }
        String externalTypeId = null;
        if (element.getElement("externalTypeId") != null) {
          externalTypeId = element.getElement("externalTypeId").getValue();
        }
        transaction.start();
        while (!pending.empty())
        {
          IxbElement historyElement = (IxbElement)pending.pop();
          try
          {
            // Outside archive context, each history element receives the owner's externalTypeId,
            // which is null when the owner element has none.
            if (!archive) {
              historyElement.addValue("externalTypeId", externalTypeId);
            }
            LifeCycleHistory history = null;
            String createStamp = historyElement.getValue("createStamp");
            
            String state = historyElement.getValue("state");
            
            String stampKey = new StringBuffer(createStamp).append(state).toString();
            
            ObjectIdentifier objectId = managed.getPersistInfo().getObjectIdentifier();
            if ((importedStamps != null) && 
              (importedStamps.containsKey(objectId)))
            {
              Set<String> stamps = importedStamps.get(objectId);
              if ((stamps != null) && (stamps.contains(stampKey)))
              {
                LogHelper.devLog(
                  new StringBuilder().append("Lifecycle history already present with create time stamp and state ").append(createStamp).append(", ").append(state).append(", for PBO ").append(objectId).append(" , so skipping it's import").toString());
                
                continue;
              }
            }
            history = createLifeCycleHistory(historyElement, importer);
            // Archive restores do not set the imported flag here, so those histories are outside
            // the imported-only duplicate lookup.
            if (!archive) {
              history.setImported(true);
            }
            LifeCycleHistory historyToStore = getLifeCycleHistory(importer, historyElement, history);
            
            // The stamps are parsed again from the element and passed to the store call, so the
            // stored row keeps the exported create and modify times.
            String historyCreateStamp = historyElement.getValue("createStamp");
            
            String historyModifyStamp = historyElement.getValue("modifyStamp");
            
            Timestamp createTimestamp = new Timestamp(Long.parseLong(historyCreateStamp));
            Timestamp modifyTimestamp = new Timestamp(Long.parseLong(historyModifyStamp));
            // The nested transaction covers only the store, so it is the current transaction when
            // addOidForReuse runs. If it fails, it is rolled back and the exception propagates to
            // the outer handler.
            Transaction storeTransaction = new Transaction();
            LifeCycleHistory storedHistory;
            try
            {
              storeTransaction.start();
              if (archive)
              {
                ObjectIdentifier historyId = ObjectIdentifier.newObjectIdentifier(
                  historyElement.getValue("ObjectID/localId"));
                
                // For archive, the history's exported identifier is registered in the current transaction
                // so the store reuses the original oid.
                ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction(), 
                  historyId);
              }
              storedHistory = 
                (LifeCycleHistory)PersistenceServerHelper.manager.store(
                historyToStore, createTimestamp, modifyTimestamp);
              
              storeTransaction.commit();
              storeTransaction = null;
            }
            catch (Exception exception)
            {
              throw exception;
            }
            finally
            {
              if (storeTransaction != null) {
                storeTransaction.rollback();
              }
            }
            // The ObjectHistory link uses the stored history returned by the store call, not the
            // in-memory one.
            Persistable link = ObjectHistory.newObjectHistory(managed, 
              storedHistory);
            
            PersistenceHelper.manager.save(link);
            
            Enumeration signatureElements = historyElement.getElements("lifeCycleSignature");
            while ((signatureElements != null) && (signatureElements.hasMoreElements()))
            {
              IxbElement signatureElement = (IxbElement)signatureElements.nextElement();
              LifeCycleSignature signature = createLifeCycleSignature(signatureElement, managed, 
                importer);
              
              // Each signature is stored with its exported stamps, and the stored signature that
              // is returned is linked to the stored history.
              link = SignatureHistory.newSignatureHistory(storedHistory, 
                (LifeCycleSignature)PersistenceServerHelper.manager.store(signature, 
                signature.getPersistInfo().getCreateStamp(), 
                signature.getPersistInfo().getModifyStamp()));
              
              PersistenceHelper.manager.save(link);
            }
            Enumeration criterionElements = historyElement.getElements("criterion");
            while ((criterionElements != null) && (criterionElements.hasMoreElements()))
            {
              IxbElement criterionElement = (IxbElement)criterionElements.nextElement();
              Criterion criterion = createCriterion(criterionElement);
              
              link = CriterionHistory.newCriterionHistory(storedHistory, 
                (Criterion)PersistenceServerHelper.manager.store(criterion, 
                criterion.getPersistInfo().getCreateStamp(), 
                criterion.getPersistInfo().getModifyStamp()));
              
              PersistenceHelper.manager.save(link);
            }
          }
          catch (PersistenceException persistenceException)
          {
            // A PersistenceException from one entry is printed and rethrown, which ends the loop
            // and leads to the outer rollback.
            persistenceException.printStackTrace();throw persistenceException;
          }
        }
        transaction.commit();
        transaction = null;
      }
      catch (Exception exception)
      {
        // Any failure is logged with the object and rethrown as a WTException. The finally block
        // then rolls back everything stored in this call, because transaction is still set.
        LogHelper.devExc(exception, 
          new StringBuilder().append("Exception in ExpImpForLifecycleHistoryAttr, ob=<").append(managed).append(">").toString());
        
        throw new WTException(exception);
      }
      finally
      {
        if (transaction != null) {
          transaction.rollback();
        }
      }
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.importLifeycleHistory => OUT");
      }
      return managed;
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Fills historyMap and signatureMap for the whole collection, so that exportAttribute reads each
   * object's data from memory instead of querying per object. Unless the export is high fidelity
   * or archive, it does no work at all, not even the parent's preparation.
   */
  @Override
  public void prepareAttributeForExport(WTCollection collection, Exporter exporter)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileActivity(
      "ProfActivity_ExpImpForLifecycleHistoryAttr_prepareAttributeForExport");Throwable failure = null;
    try
    {
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.prepareAttributeForExport => IN");
      }
      boolean highFidelity = false;
      IXFidelity fidelity = exporter.getContextData().getIXFidelity();
      if (IXFidelity.HIGH.equals(fidelity)) {
        highFidelity = true;
      }
      boolean archive = ArchiveHelper.isArchiveRestoreContext(exporter);
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog(
          new StringBuilder().append("ExpImpForLifecycleHistoryAttr.prepareAttributeForExport => highFidelity=").append(fidelity).append(", archive=").append(archive).toString());
      }
      if ((!highFidelity) && (!archive))
      {
        if (LogHelper.isDevLogEnabled()) {
          LogHelper.devLog(
            "ExpImpForLifecycleHistoryAttr.prepareAttributeForExport => OUT, no high fidelity and no archive");
        }
        return;
      }
      buildLifecycleHistoryMap(collection, exporter);
      buildLifecycleSignatureMap(collection);
      // The parent's preparation runs only after both maps are built.
      super.prepareAttributeForExport(collection, exporter);
      if (LogHelper.isDevLogEnabled()) {
        LogHelper.devLog("ExpImpForLifecycleHistoryAttr.prepareAttributeForExport => OUT");
      }
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Returns the actor name for a history element: the plain actorName value when present,
   * otherwise the name of the principal that the principal-reference handler imports from
   * actorPrincipal. An element with neither form, or a handler result that is not a
   * WTPrincipalReference, yields an empty string.
   */
  private String readActor(IxbElement element, Importer importer)
    throws WTException
  {
    ProfilePoint point = ProfilePoint.profileAction("ProfAction_ExpImpForLifecycleHistoryAttr_readActor");Throwable failure = null;
    try
    {
      String actorName = "";
      if (element.getElement("actorName") != null)
      {
        actorName = element.getValue("actorName");
      }
      else if (element.getElement("actorPrincipal") != null)
      {
        IxbElement principalElement = element
          .getElement("actorPrincipal").getElement("WTPrincipalReference");
        
        Object actor = IxbHndHelper.importAttribute(
          ExpImpForWTPrincipalReferenceAttr.class, null, principalElement, importer);
        
        if ((actor instanceof WTPrincipalReference)) {
          actorName = ((WTPrincipalReference)actor).getName();
        }
      }
      return actorName;
    }
    catch (Throwable thrown)
    {
      failure = thrown;throw thrown;
    }
    finally
    {
      if (point != null) {
        if (failure != null) {
          try
          {
            point.close();
          }
          catch (Throwable closeFailure)
          {
            failure.addSuppressed(closeFailure);
          }
        } else {
          point.close();
        }
      }
    }
  }
  
  /**
   * Drops both export caches, so the next export without a prepare step navigates per object and
   * never reuses an earlier batch's data.
   */
  @Override
  public void reset()
    throws WTException
  {
    if (LogHelper.isDevLogEnabled()) {
      LogHelper.devLog("ExpImpForLifecycleHistoryAttr.reset");
    }
    if (this.historyMap != null)
    {
      this.historyMap.clear();
      this.historyMap = null;
    }
    if (this.signatureMap != null)
    {
      this.signatureMap.clear();
      this.signatureMap = null;
    }
    super.reset();
  }
  
  /**
   * Adds no import preparation of its own and only delegates to the parent.
   */
  @Override
  public void prepareForImport(List<IxbElement> list, Importer importer)
    throws WTException
  {
    super.prepareForImport(list, importer);
  }
  
  // Importer used only to build display ids for conflict messages
  private ElementImporter _getElementImporter()
  {
    // Every ElementImporter method except getObjectDisplayID throws. A new instance is built on
    // each call, so its cached parent handler lasts for one checkPrincipalConflict run.
    return new ElementImporter()
    {
      @Override
      public String getObjectClassName()
      {
        throw new RuntimeException("Not Implemented.");
      }
      
      @Override
      public void checkConflicts(IxbElement element, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void checkConflicts(List<IxbElement> list, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public Object importElement(IxbElement element, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public List<IxbHndHelper.ElementObjectPair> importElements
        (List<IxbElement> list, Importer importer, String first, String second)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      // Parent import handler, looked up once from the first root tag seen and reused for every
      // later element passed to this instance.
      private ElementImporter parentImporter = null;
      
      @Override
      public String getObjectDisplayID(IxbElement element, Importer importer)
        throws WTException
      {
        // Walks up to the document root; the root's tag selects the import handler of the owning
        // object.
        IxbElement root = element;
        while (root.getParent() != null) {
          root = root.getParent();
        }
        StringBuffer displayId = new StringBuffer(element.getTag());
        // Example: a history element with action A, lifecycle name L and phase P gives
        // "lifeCycleHistory:A:L:P, " followed by the owner's display id. A signature element gives
        // its tag, then its phase and role. Any other tag gives only the tag name plus the owner
        // part.
        if ("lifeCycleHistory".equals(element.getTag()))
        {
          displayId.append(
            new StringBuilder().append(":").append(element
            .getValue("action")).toString());
          
          displayId.append(
            new StringBuilder().append(":").append(element
            .getValue("lifeCycleName")).toString());
          
          displayId.append(
            new StringBuilder().append(":").append(element
            .getValue("phaseName")).toString());
        }
        else if ("lifeCycleSignature".equals(element.getTag()))
        {
          displayId.append(
            new StringBuilder().append(":").append(element.getValue("phaseName")).toString());
          
          displayId.append(
            new StringBuilder().append(":").append(element.getValue("roleName")).toString());
        }
        if (this.parentImporter == null) {
          this.parentImporter = importer.getImportHandler(root.getTag());
        }
        if (this.parentImporter != null) {
          displayId.append(
            new StringBuilder().append(", ").append(this.parentImporter.getObjectDisplayID(root, importer)).toString());
        } else {
          // Without a handler for the root tag, the id has no owner part and an error is logged.
          LogHelper.devError(
            new StringBuilder().append("No import handler found for ").append(root.getTag()).toString());
        }
        return displayId.toString();
      }
      
      @Override
      public int getImportPriority()
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public int getAdditionalImportPriority(IxbElement element)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes
        (List<IxbHndHelper.ElementObjectPair> list, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore
        (List<IxbHndHelper.ElementObjectPair> list, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes
        (List<IxbHndHelper.ElementObjectPair> list, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void outputLog(Object object, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void finalizeImport(Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void prepareForImport(List<IxbElement> list, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void prepareForCheckConflicts(List<IxbElement> list, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void finalizeCheckConflicts(Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void previewElement(IxbElement element, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void _checkConflicts(IxbElement element, Importer importer)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
      
      @Override
      public void _checkConflicts(List<IxbElement> list, Importer importer, String first, String second)
        throws WTException
      {
        throw new WTException("Not Implemented.");
      }
    };
  }
}
