/*
 * Finds, for each part in a collection, the documents tied to the part's ERP material and returns
 * them as a map from part to a set of documents. Each part's material is resolved first, and parts
 * are grouped by material id so that one material's documents reach every part that shares it.
 * Described-by documents come from navigateDescribedBys. Referenced documents come from two
 * queries: one for linked document masters and one for latest released iterations. Masters not
 * satisfied by the second query are then resolved to their latest iteration. Every document goes
 * through addToPartDocsMap, which keeps at most one document per master for a part unless
 * PartDocHelper.isWcPDMMethod is on.
 */
package wt.esi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.associativity.NCServerHolder;
import wt.doc.DocumentVersion;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.structure.EPMDescribeLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTUser;
import wt.part.PartDocHelper;
import wt.part.WTPart;
import wt.preference.PreferenceHelper;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.RelationalConfigSpecBridge;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardERPMaterialDocService extends StandardManager implements ERPMaterialDocService {

  private static final String RESOURCE = "wt.esi.ERPResource";

  /**
   * Shared by every call to processQRForReferenceDocuments, where it reduces each part's list of
   * documents to their latest iterations.
   */
  private static final LatestConfigSpec LATEST_CONFIG_SPEC = new LatestConfigSpec();

  /**
   * The constructor is private, so instances come only from here, and each one has initialize()
   * from StandardManager called on it before it is returned.
   */
  public static StandardERPMaterialDocService newStandardERPMaterialDocService() throws WTException {
    StandardERPMaterialDocService instance = new StandardERPMaterialDocService();
    instance.initialize();
    return instance;
  }

  private StandardERPMaterialDocService() {
  }

  /**
   * Returns a map whose keys are parts and whose values are WTSets of described-by documents. The
   * capacity is twice the input size. A part with no material or no documents gets no entry.
   */
  public WTKeyedMap getAssociatedDescribeDocuments(WTCollection objects, NCServerHolder holder) throws WTException {
    WTKeyedMap docParts = new WTKeyedHashMap(objects.size() * 2);
    navigateDescribeLinks(objects, docParts, holder);
    return docParts;
  }

  public WTKeyedMap getAssociatedReferenceDocuments(WTCollection objects, NCServerHolder holder)
      throws WTException {
    WTKeyedMap docParts = new WTKeyedHashMap(objects.size() * 2);
    navigateReferenceLinks(objects, docParts, holder);
    return docParts;
  }

  /**
   * Every member of the collection is cast to WTPart. An empty collection leaves docMap untouched.
   */
  protected void navigateDescribeLinks(WTCollection collection, WTKeyedMap docMap, NCServerHolder holder)
      throws WTException {

    if (collection.size() == 0)
      return;

    Map<Long, WTPart> partMap = new HashMap<Long, WTPart>(collection.size());
    // Several parts can share one material. For example, parts 10 and 11 with material 5 give 5 →
    // [10, 11], and both parts are kept in partMap under their own ids.
    Map<Long, List<Long>> materialIdToPartIdMap = new HashMap<Long, List<Long>>(collection.size());

    for (Iterator iterator = collection.persistableIterator(); iterator.hasNext();) {
      WTPart part = (WTPart) iterator.next();
      ERPMaterial material = ERPMaterialHelper.service.navigateERPMaterialLink(part, holder);
      // A part without a material never enters either lookup map, so no documents can be attached
      // to it.
      if (material == null)
        continue;
      Long partId = new Long(part.getPersistInfo().getObjectIdentifier().getId());
      Long materialId = new Long(material.getPersistInfo().getObjectIdentifier().getId());

      // Each material maps to every part that has it.
      List<Long> partIds = materialIdToPartIdMap.get(materialId);
      if (partIds == null) {
        partIds = new ArrayList<Long>();
        materialIdToPartIdMap.put(materialId, partIds);
      }
      partIds.add(partId);
      partMap.put(partId, part);
    }

    // The whole collection is passed again. The result is keyed by material, and its values are
    // collections of describe links.
    WTKeyedMap describedByMap = ERPMaterialHelper.service.navigateDescribedBys(collection, holder);

    // Add the described by to the document map
    for (Iterator entryItr = describedByMap.entrySet().iterator(); entryItr.hasNext();) {
      WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entryItr.next();
      ERPMaterial material = (ERPMaterial) entry.getKeyAsPersistable();
      WTCollection documents = (WTCollection) entry.getValue();

      for (Iterator docItr = documents.persistableIterator(); docItr.hasNext();) {
        ERPMaterialDocumentDescribeLink link = (ERPMaterialDocumentDescribeLink) docItr.next();
        // The primitive id is autoboxed to Long so that it matches the keys stored above.
        for (Long partId : materialIdToPartIdMap.get(material.getPersistInfo()
            .getObjectIdentifier().getId())) {
          WTPart part = (WTPart) partMap.get(partId);

          // The link's describedBy document is added once for every part that shares the material.
          addToPartDocsMap(docMap, part, link.getDescribedBy());
        }
      }
    }
  }

  private void navigateReferenceLinks(WTCollection collection, WTKeyedMap docMap, NCServerHolder holder)
      throws WTException {

    if (collection.size() == 0)
      return;

    Map<Long, WTPart> partMap = new HashMap<Long, WTPart>(collection.size());
    Map<Long, List<Long>> materialIdToPartIdMap = new HashMap<Long, List<Long>>(collection.size());

    // count is incremented before the null-material check, so each index matches the part's
    // position in the collection and not the number of materials found.
    long[] materialIds = new long[collection.size()];
    int count = -1;

    for (Iterator iterator = collection.persistableIterator(); iterator.hasNext();) {
      count++;
      WTPart part = (WTPart) iterator.next();
      ERPMaterial material = ERPMaterialHelper.service.navigateERPMaterialLink(part, holder);
      if (material == null)
        continue;
      Long partId = new Long(part.getPersistInfo().getObjectIdentifier().getId());
      Long materialId = new Long(material.getPersistInfo().getObjectIdentifier().getId());

      List<Long> partIds = materialIdToPartIdMap.get(materialId);
      if (partIds == null) {
        partIds = new ArrayList<Long>();
        materialIdToPartIdMap.put(materialId, partIds);
      }
      partIds.add(partId);
      materialIds[count] = materialId.longValue();
      partMap.put(partId, part);
    }

    // The first query returns {link, document master} rows. They are grouped per part into
    // partDocMasters, which holds the masters still to be resolved.
    QuerySpec qs = getQSForReferenceDocMasters(materialIds);
    QueryResult qr = PersistenceHelper.manager.find(qs);
    // the parts and their corresponding document masters for whom we need to resolve latest iterations
    // for related document masters
    WTKeyedHashMap partDocMasters = new WTKeyedHashMap();
    generatePartDocMapFromQR(qr, partMap, materialIdToPartIdMap, partDocMasters);

    // The second query returns latest released documents. Processing them adds them to docMap and
    // removes their masters from partDocMasters.
    qs = getQSForReferenceDocuments(materialIds);
    qr = PersistenceHelper.manager.find(qs);
    processQRForReferenceDocuments(qr, partMap, materialIdToPartIdMap, docMap, partDocMasters);

    // Every master was satisfied by the second query, so there is nothing left to resolve.
    if (partDocMasters.isEmpty())
      return;
 
    // now lets resolve latest iterations for the document masters that are still unresolved.

    // collect the document masters for latest iterations...
    Vector docMasters = new Vector();
    // Builds the distinct set of pending masters across all parts. The contains check means two
    // parts sharing master M add M only once.
    for (Iterator<WTKeyedMap.WTEntry> itr = partDocMasters.entrySet().iterator(); itr.hasNext();) {
      WTKeyedMap.WTEntry uEntry = itr.next();
      WTPart part = (WTPart) uEntry.getKeyAsPersistable();
      List mastersVect = (List) uEntry.getValue();
      for (int i = 0; i < mastersVect.size(); i++) {
        WTDocumentMaster dm = (WTDocumentMaster) mastersVect.get(i);
        if (!docMasters.contains(dm)) {
          docMasters.add(dm);
        }
      }
    }

    QueryResult qrDocs = new QueryResult(new ObjectVector(docMasters));

    // Wraps a LatestConfigSpec and adds a hidden-object filter on the query's first class. Both
    // externalization methods throw, so this spec can only be used in-process.
    qrDocs = ConfigHelper.service.filteredIterationsOf(qrDocs, new ConfigSpec() {
      
      LatestConfigSpec latestConfigSpec = new LatestConfigSpec();

      @Override
      public QuerySpec appendSearchCriteria(QuerySpec qs) throws WTException, QueryException {
        QuerySpec qs_ = latestConfigSpec.appendSearchCriteria(qs);
        // exclude hidden objects
        SandboxHelper.addHiddenObjectFilter(qs_, qs_.getClassAt(0), 0, LogicalOperator.AND);
        return qs_;
      }

      @Override
      public QueryResult process(QueryResult queryresult) throws WTException {
        return latestConfigSpec.process(queryresult);
      }

      @Override
      public RelationalConfigSpecBridge getRelationalConfigSpec() throws WTException {
        return new RelationalConfigSpecBridge(this);
      }

      @Override
      public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException {
        throw new UnsupportedOperationException("This class is not to be serialized");
      }

      @Override
      public void writeExternal(ObjectOutput objectoutput) throws IOException {
        throw new UnsupportedOperationException("This class is not to be serialized");
      }
    });

    // Maps each master to the document returned for it. If several documents share a master, the
    // last one read wins.
    Map<WTDocumentMaster, WTDocument> docMastersToDocsMap = new HashMap<WTDocumentMaster, WTDocument>();
    while (qrDocs.hasMoreElements()) {
      WTDocument doc = (WTDocument) qrDocs.nextElement();
      docMastersToDocsMap.put((WTDocumentMaster) doc.getMaster(), doc);
    }

    for (Iterator<WTKeyedMap.WTEntry> itr = partDocMasters.entrySet().iterator(); itr.hasNext();) {
      WTKeyedMap.WTEntry uEntry = itr.next();
      WTPart part = (WTPart) uEntry.getKeyAsPersistable();
      List mastersVect = (List) uEntry.getValue(); 

      for (int i = 0; i < mastersVect.size(); i++) {
        // A master with no resolved document yields null, which addToPartDocsMap ignores.
        WTDocument doc = (WTDocument) docMastersToDocsMap.get((WTDocumentMaster) mastersVect.get(i));
        addToPartDocsMap(docMap, part, doc);
      }
    }
  }

  /**
   * given the material ids get the document masters related.
   */
  private QuerySpec getQSForReferenceDocMasters(long[] materialIds) throws WTException {
    // Joins reference links to WTDocumentMaster where role A's id is in materialIds and role B's
    // id equals the master's id. Both classes are selected, so each row is an Object[] of {link,
    // master}.
    QuerySpec qs = new QuerySpec();

    int materialdocLinkIdx = qs.appendClassList(ERPMaterialDocumentReferenceLink.class, true);
    int docMasterIdx = qs.appendClassList(WTDocumentMaster.class, true);

    qs.appendWhere(new SearchCondition(ERPMaterialDocumentReferenceLink.class,
        "roleAObjectRef.key.id", materialIds), new int[] { materialdocLinkIdx });
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ERPMaterialDocumentReferenceLink.class,
        "roleBObjectRef.key.id", WTDocumentMaster.class,
        "thePersistInfo.theObjectIdentifier.id"), new int[] { materialdocLinkIdx, docMasterIdx });

    return qs;
  }

  /**
   * Groups the second element of each {link, row} result row under every part whose material is the
   * link's role A. The same document can be listed twice for one part.
   */
  private void generatePartDocMapFromQR(QueryResult qr, Map<Long, WTPart> partMap,
      Map<Long, List<Long>> materialIdToPartIdMap, WTKeyedMap partdMap) {
    while (qr.hasMoreElements()) {
      Object[] link = (Object[]) qr.nextElement();
      ERPMaterialDocumentReferenceLink l = (ERPMaterialDocumentReferenceLink) link[0];
      Object doc = link[1];
      for (Long partId : materialIdToPartIdMap.get(new Long(((ObjectIdentifier) l
          .getRoleAObjectId()).getId()))) {
        WTPart part = (WTPart) partMap.get(partId);
        Vector docs = (Vector) partdMap.get(part);
        if (docs==null){
          docs = new Vector();
          partdMap.put(part, docs);
        }
        docs.add(doc);
      }
    }
  }
  /**
   * Has the same link join as the master query, but it joins to WTDocument through masterReference
   * and keeps only latest iterations. Each row is {link, document}.
   */
  private QuerySpec getQSForReferenceDocuments(long[] materialIds) throws WTException {
    QuerySpec qs = new QuerySpec();

    int materialdocLinkIdx = qs.appendClassList(ERPMaterialDocumentReferenceLink.class, true);
    int docIdx = qs.appendClassList(WTDocument.class, true);

    qs.appendWhere(new SearchCondition(ERPMaterialDocumentReferenceLink.class,
        "roleAObjectRef.key.id", materialIds),
        new int[] { materialdocLinkIdx });
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ERPMaterialDocumentReferenceLink.class,
        "roleBObjectRef.key.id", WTDocument.class,
        "masterReference.key.id"), new int[] { materialdocLinkIdx, docIdx });
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(WTDocument.class, "iterationInfo.latest", "TRUE"), new int[] { docIdx });

    // filter by released states only.
    Set states = getReleasedDocumentStates();
    if (!states.isEmpty()) {
      qs.appendAnd();
      qs.appendOpenParen();

      for (Iterator iterator = states.iterator(); iterator.hasNext();) {
        String state = (String) iterator.next();
        qs.appendWhere(new SearchCondition(WTDocument.class, "state.state", "=", state),
            new int[] { docIdx });
        if (iterator.hasNext())
          qs.appendOr();
      }
      qs.appendCloseParen();
    }

    return qs;
  }

  /**
   * Get value of the released document lifecycle state preference, which is of format "state1, state2, state3".
   * 
   * @return Set of the state names.
   */
  protected Set getReleasedDocumentStates() throws WTException {
    Set states = new HashSet();
    // The session principal is cast to WTUser. Its organization's container is used, and the
    // exchange container is the fallback when the organization has none.
    WTContainerRef ref = WTContainerHelper.service.getOrgContainerRef(((WTUser) SessionHelper.getPrincipal())
        .getOrganization());
    if (ref == null)
      ref = WTContainerHelper.getExchangeRef();
    WTContainer container = ref.getReferencedContainer();
    String s = (String) PreferenceHelper.service.getValue("/pdmlink/relatedDocument/releasedStateList",
        container, (wt.org.WTUser) SessionHelper.getPrincipal());
    // Tokens are trimmed and empty ones are dropped, so "A, ,B" yields {A, B}.
    StringTokenizer tokenizer = new StringTokenizer(s, ",");
    String item;
    while (tokenizer.hasMoreTokens()) {
      item = tokenizer.nextToken().trim();
      if (!item.equals(""))
        states.add(item);
    }
    return states;
  }

  /**
   * given the query result get the latest iterations of the documents that are attached to the parts and add
   * them to the doc map
   */
  private void processQRForReferenceDocuments(QueryResult qr, Map<Long, WTPart> partMap,
      Map<Long, List<Long>> materialIdToPartIdMap, WTKeyedMap docMap, WTKeyedHashMap partDocMasters)
      throws WTException {

    // Rows are grouped per part first, so each part's documents are reduced to latest iterations
    // separately.
    WTKeyedHashMap partDocMap = new WTKeyedHashMap();
    generatePartDocMapFromQR(qr, partMap, materialIdToPartIdMap, partDocMap);

    for (Iterator itr = partDocMap.entrySet().iterator(); itr.hasNext();) {
      WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) itr.next();
      WTPart part = (WTPart) entry.getKeyAsPersistable();
      Vector docs = (Vector) entry.getValue();
      QueryResult latestIters = LATEST_CONFIG_SPEC.process(new QueryResult(new ObjectVector(docs)));
      while (latestIters.hasMoreElements()) {
        WTDocument doc = (WTDocument) latestIters.nextElement();
        addToPartDocsMap(docMap, part, doc);
        // this doc is found, let's not look for it again
        Vector theDocMastersVector = (Vector) partDocMasters.get(part);
        theDocMastersVector.remove(doc.getMaster());
      }
    }
  }

  /**
   * add the doc to the doc map if there is no previous entry for the part, otherwise choose between it and a
   * previous document with the same master
   */
  private void addToPartDocsMap(WTKeyedMap docMap, WTPart part, DocumentVersion doc) throws WTException {

    // A null document is ignored. The first document seen for a part creates that part's set.
    // After that, the set entry with the same master is pulled out unless the alternate
    // working-copy method is on. getTheRightDocToTheMap then decides which of the two goes back
    // in.
    if (doc == null)
      return;
    WTSet associatedDocsForPart = (WTSet) docMap.get(part);
    if (associatedDocsForPart == null) {
      // we have not seen this part yet
      associatedDocsForPart = new WTHashSet();
      docMap.put(part, associatedDocsForPart);
      associatedDocsForPart.add((Persistable) doc);
    } else {
      // we have seen this part before, look for a doc with the same master as the new doc
      long masterIdAddedDoc = ((WTDocument) doc).getMasterReference().getObjectId().getId();
      Persistable oldDoc = null;
      boolean altWCMethod = PartDocHelper.isWcPDMMethod();
      // In the alternate mode oldDoc stays null, so the new document is always added and the set
      // can hold several documents with one master.
      if (!altWCMethod) {
        oldDoc = removeDocFromTheMap(masterIdAddedDoc, associatedDocsForPart);
      }
      associatedDocsForPart.add(getTheRightDocToTheMap(part, (Persistable) doc, oldDoc));
    }
  }

  /**
   * Compares masterIdAddedDoc with the master of each entry in the set. An EPMDocument's own
   * master is used, an EPMDescribeLink's described-by master is used, and any other entry is
   * treated as a WTDocument. Only the first match is removed, through the iterator, and returned.
   * If nothing matches, null is returned.
   */
  protected Persistable removeDocFromTheMap(long masterIdAddedDoc, WTSet associatedDocsForPart)
      throws WTException {
    Persistable oldDoc = null;
    // go thru the existing docs to find the doc with the same masterIdAddedDoc
    for (Iterator iterator = associatedDocsForPart.persistableIterator(); iterator.hasNext();) {
      Persistable persistable = (Persistable) iterator.next();
      boolean foundIt = false;
      ObjectReference diObjRef = null;
      // use the master or the describedBy of the EpmDescribeLink, based on the type of the persistable
      if (persistable instanceof EPMDocument) {
        diObjRef = ((EPMDocument) persistable).getMasterReference();
      } else if (persistable instanceof EPMDescribeLink) {
        diObjRef = ((EPMDescribeLink) persistable).getDescribedBy().getMasterReference();
      } else {
        diObjRef = ((WTDocument) persistable).getMasterReference();
      }
      if (diObjRef.getObjectId().getId() == masterIdAddedDoc) {
        foundIt = true;
      }
      if (foundIt) {
        iterator.remove();
        oldDoc = persistable;
        break;
      }
    }
    return oldDoc;
  }

  /**
   * With no old document, the new one wins. Otherwise the new document is judged on its
   * work-in-progress state, using a describe link's describedBy when the new document is a link.
   */
  protected Object getTheRightDocToTheMap(WTPart part, Persistable newdoc, Persistable oldDoc)
      throws WTException {
    Persistable returnDoc = newdoc;
    Workable theDoc = null;
    if (oldDoc != null) {
      // look at the WIP status to get the doc to add
      if (newdoc instanceof EPMDescribeLink) {
        theDoc = ((EPMDescribeLink) newdoc).getDescribedBy();
      } else {
        theDoc = (Workable) newdoc;
      }
      boolean isCheckedOut = WorkInProgressHelper.isCheckedOut(theDoc);

      // When the current user holds the checkout, only the working copy beats the old document.
      // When the new document is an original whose copy the user has checked out, the old one is
      // kept.
      if (isCheckedOut && WorkInProgressHelper.isCheckedOut(theDoc, SessionHelper.manager.getPrincipal())) {
        // working copy if the current user is the checkout user,choose it
        if (!WorkInProgressHelper.isWorkingCopy(theDoc)) {
          // if the doc is not wc,keep the doc from the map
          returnDoc = oldDoc;
        }
      } else {
        // the doc is not checked out by the current user
        if (WorkInProgressHelper.isWorkingCopy(theDoc)) {
          // it is a wc of another checkout, keep the doc from the map
          returnDoc = oldDoc;
        } else {
          // avoid using library docs
          if (!part.getContainerReference().equals(((WTContained) theDoc).getContainerReference())) {
            returnDoc = oldDoc;
          }
        }
      }
    }

    return returnDoc;
  }
}
