package wt.epm.download;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.vecmath.Matrix4d;

import com.ptc.windchill.option.model.Choice;
import com.ptc.windchill.option.model.Option;

import wt.epm.EPMBoxExtents;
import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.EPMGhostResolver;
import wt.epm.download.cache.document.AlternateRepresentationCacheHandler;
import wt.epm.download.cache.document.AttributeCacheHandler;
import wt.epm.download.cache.document.ConfigurableAssemblyCacheHandler;
import wt.epm.download.cache.document.DependencyCacheHandler;
import wt.epm.download.cache.document.ModelItemCacheHandler;
import wt.epm.download.cache.document.ModelItemLinkCacheHandler;
import wt.epm.download.cache.familytable.CellCacheHandler;
import wt.epm.download.cache.familytable.FamilyTableCacheHandler;
import wt.epm.download.cache.familytable.MemberCacheHandler;
import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemBomDesignation;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemRelationshipType;
import wt.epm.modelitems.ModelItemStatus;
import wt.epm.modelitems.ModelItemSubType;
import wt.epm.modelitems.ModelItemType;
import wt.epm.ndi.EPMDerivedRepNeutralData;
import wt.epm.ndi.EPMDocumentNeutralData;
import wt.epm.ndi.EPMNDAttribute;
import wt.epm.ndi.EPMNDAttributeDefinition;
import wt.epm.ndi.EPMNDBoxExtents;
import wt.epm.ndi.EPMNDChoice;
import wt.epm.ndi.EPMNDChoiceAssignment;
import wt.epm.ndi.EPMNDComponent;
import wt.epm.ndi.EPMNDDependency;
import wt.epm.ndi.EPMNDDerivedRepSet;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDFamilyTable;
import wt.epm.ndi.EPMNDFamilyTableMember;
import wt.epm.ndi.EPMNDId;
import wt.epm.ndi.EPMNDMemberLink;
import wt.epm.ndi.EPMNDModelItem;
import wt.epm.ndi.EPMNDModelItemLink;
import wt.epm.ndi.EPMNDOption;
import wt.epm.ndi.EPMNDParameterUnitInfo;
import wt.epm.ndi.EPMNDReferenceControl;
import wt.epm.ndi.EPMNDReferenceLink;
import wt.epm.ndi.EPMNDSoftType;
import wt.epm.ndi.EPMNDStructureAnnotation;
import wt.epm.ndi.EPMNDTransform;
import wt.epm.ndi.EPMNDValue;
import wt.epm.ndi.EPMNeutralData;
import wt.epm.ndi.impl.NDIAttributeHelper;
import wt.epm.ndi.impl.NDICacheProfiler;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.collections.WTCollection;
import wt.generic.GenericType;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.option.ChoiceMappable;
import wt.org.WTOrganization;
import wt.part.Quantity;
import wt.type.Typed;
import wt.util.WTException;

/**
 * One download: the neutral data of the EPM documents of a collection, read through the download
 * cache handlers, which load each kind of stored object once for all documents.
 */
public class EPMDownload {
   private final WorkspaceDocumentCacheHandler cache;
   private final NDICacheProfiler profiler = new NDICacheProfiler();

   EPMDownload(EPMWorkspace workspace, WTCollection objects) {
      cache = new WorkspaceDocumentCacheHandler(workspace, objects);
   }

   public NDICacheProfiler getProfiler() {
      return profiler;
   }

   public EPMNeutralData getNeutralData() throws WTException {
      return new NeutralData();
   }

   /** A member link gives an EPMNDMemberLink, a reference link an EPMNDReferenceLink. */
   public EPMNDDependency getEPMNDDependencyLink(EPMDependencyLink link) throws WTException {
      return link instanceof EPMMemberLink ? new NDMemberLink((EPMMemberLink) link) : new NDReferenceLink((EPMReferenceLink) link);
   }

   /** Null when the document is no member of the table in this download. */
   public EPMNDFamilyTableMember getEPMNDFamilyTableMember(EPMFamilyTable table, EPMDocument document) throws WTException {
      EPMContainedIn member = cache.getCacheHandler(MemberCacheHandler.class).getMember(
            PersistenceHelper.getObjectIdentifier(table), PersistenceHelper.getObjectIdentifier(document));
      return member == null ? null : new NDFamilyTableMember(member);
   }

   /** The holder's IBA values, its attribute container read first where it was not. */
   private Collection<EPMNDAttribute> attributes(IBAHolder holder, ObjectIdentifier docId) throws WTException {
      if (holder.getAttributeContainer() == null) {
         try {
            holder = IBAValueHelper.service.refreshAttributeContainer(holder, null, null, null);
         } catch (RemoteException e) {
            throw new WTException(e);
         }
      }
      List<EPMNDAttribute> result = new ArrayList<EPMNDAttribute>();
      DefaultAttributeContainer container = (DefaultAttributeContainer) holder.getAttributeContainer();
      if (container != null) {
         for (AbstractValueView value : container.getAttributeValues()) {
            result.add(new NDAttribute(docId, value));
         }
      }
      return result;
   }

   private static double[] coordinates(Vector xyz) {
      return new double[] { (Double) xyz.get(0), (Double) xyz.get(1), (Double) xyz.get(2) };
   }

   private Collection<EPMNDModelItemLink> modelItemLinks(Collection<ModelItemLink> links) {
      List<EPMNDModelItemLink> result = new ArrayList<EPMNDModelItemLink>();
      if (links != null) {
         for (ModelItemLink link : links) {
            result.add(new NDModelItemLink(link));
         }
      }
      return result;
   }

   private class NDModelItem extends NDPersistable implements EPMNDModelItem {
      private final ModelItem item;

      NDModelItem(ModelItem item) {
         this.item = item;
         init(item, cache);
      }

      public Collection getAttributes() throws WTException { return attributes(item, null); }
      public ModelItemBomDesignation getBomDesignation() { return item.getBomDesignation(); }
      public Boolean getControlCharacteristic() { return item.getControlCharacteristic(); }

      public Collection getDependencies() throws WTException {
         return modelItemLinks(getCacheHandler(ModelItemLinkCacheHandler.class).getModelItemLinks(item));
      }

      public String getDescription() { return item.getDescription(); }
      public String getInternalName() { return item.getInternalName(); }
      public String getName() { return item.getName(); }
      public long getOwnerId() { return item.getOwnerId(); }
      public Integer getRevisionNumber() { return item.getRevisionNumber(); }
      public EPMNDSoftType getSoftType() { return item::getTypeDefinitionReference; }
      public ModelItemStatus getStatus() { return item.getStatus(); }
      public ModelItemSubType getSubType() { return item.getItemSubType(); }
      public ModelItemType getType() { return item.getItemType(); }
      public String getUniqueId() { return item.getUniqueId(); }
      public boolean isFilebased() { return item.isFilebased(); }
   }

   private class NDModelItemLink implements EPMNDModelItemLink {
      private final ModelItemLink link;

      NDModelItemLink(ModelItemLink link) {
         this.link = link;
      }

      public Collection getAttributes() throws WTException { return attributes(link, null); }

      /** The unique id of the child master's model item in this download. */
      public String getChildUniqueId() throws WTException {
         return cache.getCacheHandler(ModelItemCacheHandler.class).getModelUniqueIdFromMasterKey(
               (QueryKey) link.getRoleBObjectRef().getKey());
      }

      public String getItemName() { return link.getItemName(); }
      public Integer getItemNumber() { return link.getItemNumber(); }
      public ModelItemRelationshipType getLinkType() { return link.getRelationshipType(); }
      public EPMNDTransform getOrientation() { return null; }
      public Quantity getQuantity() { return link.getQuantity(); }
      public String getReferenceDesignator() { return link.getReferenceDesignator(); }
      public EPMNDSoftType getSoftType() { return link::getTypeDefinitionReference; }
      public String getUniqueId() { return link.getUniqueId(); }
   }

   /** The choices the configurable assemblies of the download assign to the document or link. */
   private Collection<EPMNDChoiceAssignment> choiceAssignments(ChoiceMappable mappable) throws WTException {
      ConfigurableAssemblyCacheHandler handler = cache.getCacheHandler(ConfigurableAssemblyCacheHandler.class);
      Collection<NDChoiceAssignment> assignments = handler.getChoiceAssignments(mappable);
      List<EPMNDChoiceAssignment> result = new ArrayList<EPMNDChoiceAssignment>();
      if (assignments != null) {
         for (NDChoiceAssignment assignment : assignments) {
            Choice choice = assignment.getAssignedChoice();
            EPMNDChoice ndChoice = new EPMNDChoice() {
               public String getName() { return choice.getName(); }
               public ObjectIdentifier getObjectId() { return PersistenceHelper.getObjectIdentifier(choice); }
               public EPMNDOption getOption() throws WTException {
                  Option option = handler.getOptionForChoice(choice);
                  return option == null ? null : option::getName;
               }
            };
            result.add(new EPMNDChoiceAssignment() {
               public EPMNDChoice getChoice() { return ndChoice; }
               public boolean isExcluded() { return assignment.isExcluded(); }
            });
         }
      }
      return result;
   }

   /** An IBA value of a document with its definition; a float's unit info is the document's. */
   private class NDAttribute implements EPMNDAttribute, EPMNDAttributeDefinition, EPMNDValue {
      private final ObjectIdentifier docId;
      private final AbstractValueView value;

      NDAttribute(ObjectIdentifier docId, AbstractValueView value) {
         this.docId = docId;
         this.value = value;
      }

      public EPMNDValue getAttributeValue() { return this; }
      public EPMNDAttributeDefinition getDefinition() { return this; }
      public String getDefName() { return value.getDefinition().getName(); }
      public String getParamName() { return getDefName(); }
      public int getValueType() { return NDIAttributeHelper.getAttributeType(value.getClass()); }
      public String getBaseUnit() { return NDIAttributeHelper.getValueUnit(value); }
      public Collection getAccessList() { return Collections.emptyList(); }
      public Object getValue() throws WTException { return NDIAttributeHelper.getValue(value); }
      public String getDescription() { return NDIAttributeHelper.getDescription(value); }
      public String getValueUnit() { return NDIAttributeHelper.getValueUnit(value); }

      public EPMNDParameterUnitInfo getValueUnitInfo() throws WTException {
         if (docId == null || !(value.getDefinition() instanceof FloatDefView)) {
            return null;
         }
         return NDIAttributeHelper.convertToNDParameterUnitInfo(
               cache.getCacheHandler(AttributeCacheHandler.class).getParameterUnitInfo(docId, getDefName()));
      }
   }

   private class NeutralData implements EPMDocumentNeutralData, EPMDerivedRepNeutralData {
      public Collection getDocuments() throws WTException {
         long start = profiler.start();
         List<NDDocument> result = new ArrayList<NDDocument>();
         for (EPMDocument doc : cache.getDocuments()) {
            result.add(new NDDocument(doc));
         }
         profiler.stop("documents", start);
         return result;
      }

      public Collection<EPMNDFamilyTable> getFamilyTables() throws WTException {
         long start = profiler.start();
         List<EPMNDFamilyTable> result = new ArrayList<EPMNDFamilyTable>();
         for (EPMSepFamilyTable table : cache.getCacheHandler(FamilyTableCacheHandler.class).getFamilyTables()) {
            result.add(new NDFamilyTable(table));
         }
         profiler.stop("family tables", start);
         return result;
      }

      /** A download resolves no ghosts. */
      public EPMGhostResolver.EPMGhostResolverDelegate getGhostResolverDelegate() {
         return null;
      }

      /** The stored documents carry no derived representations of their own. */
      public Collection<EPMNDDerivedRepSet> getDerivedRepresentationSets() {
         return Collections.emptyList();
      }
   }

   private class NDDocument extends NDPersistable implements EPMNDDocument {
      private final EPMDocument doc;

      NDDocument(EPMDocument doc) {
         this.doc = doc;
         init(doc, cache);
      }

      public Collection getAlternateRepresentations() throws WTException {
         List<NDAlternateRepresentation> result = new ArrayList<NDAlternateRepresentation>();
         for (AlternateRepresentation rep : getCacheHandler(AlternateRepresentationCacheHandler.class).getAlternateRepresentations(doc)) {
            NDAlternateRepresentation ndRep = new NDAlternateRepresentation();
            ndRep.init(rep, cache);
            result.add(ndRep);
         }
         return result;
      }
      public Collection getAttributes() throws WTException { return attributes(doc, getObjectId()); }
      public EPMNDBoxExtents getBoxExtents() {
         EPMBoxExtents box = doc.getBoxExtents();
         if (box == null) {
            return null;
         }
         double[] a = coordinates(box.getAxyz());
         double[] b = coordinates(box.getBxyz());
         return new EPMNDBoxExtents() {
            public double getAx() { return a[0]; }
            public double getAy() { return a[1]; }
            public double getAz() { return a[2]; }
            public double getBx() { return b[0]; }
            public double getBy() { return b[1]; }
            public double getBz() { return b[2]; }
         };
      }
      public String getCadName() { return doc.getCADName(); }
      public Collection<EPMNDChoiceAssignment> getChoiceAssignments() throws WTException { return choiceAssignments(doc); }
      public int getDbKeySize() { return doc.getDbKeySize(); }

      public Collection getDependencies() throws WTException {
         List<EPMNDDependency> result = new ArrayList<EPMNDDependency>();
         for (EPMDependencyLink link : getCacheHandler(DependencyCacheHandler.class).getDependencies(getObjectId())) {
            result.add(getEPMNDDependencyLink(link));
         }
         return result;
      }

      public GenericType getGenericType() { return ((EPMDocumentMaster) doc.getMaster()).getGenericType(); }
      public String getGlobalId() { return null; }
      public Double getLengthScale() { return doc.getLengthScale(); }
      public ObjectIdentifier getMasterObjectId() { return (ObjectIdentifier) doc.getMasterReference().getKey(); }
      public Integer getMaximumAllowed() { return doc.getMaximumAllowed(); }
      public Integer getMinimumRequired() { return doc.getMinimumRequired(); }
      public Collection getModelItemDependencies() throws WTException {
         return modelItemLinks(getCacheHandler(ModelItemLinkCacheHandler.class).getModelItemLinks(doc));
      }

      public Collection getModelItems() throws WTException {
         List<EPMNDModelItem> result = new ArrayList<EPMNDModelItem>();
         Collection<ModelItem> items = getCacheHandler(ModelItemCacheHandler.class).getModelItems(doc);
         if (items != null) {
            for (ModelItem item : items) {
               result.add(new NDModelItem(item));
            }
         }
         return result;
      }
      public String getName() { return doc.getName(); }
      public String getNumber() { return doc.getNumber(); }
      public ObjectIdentifier getObjectId() { return PersistenceHelper.getObjectIdentifier(doc); }
      public WTOrganization getOrganization() { return doc.getOrganization(); }
      public EPMNDReferenceControl getReferenceControl() { return doc.getReferenceControl(); }
      public EPMNDSoftType getSoftType() { return doc::getTypeDefinitionReference; }
      public EPMDocSubType getSubType() { return doc.getDocSubType(); }
      public EPMDocumentType getType() { return doc.getDocType(); }
      public String getVersion() { return doc.getVersionIdentifier().getValue(); }
      public boolean isCollapsible() { return ((EPMDocumentMaster) doc.getMaster()).isCollapsible(); }
      public boolean isDerived() { return doc.isDerived(); }
      public boolean isPlaceHolder() { return doc.isPlaceHolder(); }
   }

   /** What both kinds of link tell of the document they point to. */
   private abstract class NDDependency implements EPMNDDependency {
      private final EPMDependencyLink link;

      NDDependency(EPMDependencyLink link) {
         this.link = link;
      }

      private EPMDocumentMaster to() {
         Persistable b = link.getRoleBObject();
         return b instanceof EPMDocumentMaster ? (EPMDocumentMaster) b : null;
      }

      public Collection getAttributes() throws WTException { return attributes(link, null); }
      public String getToAsStoredName() { return link.getAsStoredChildName(); }
      public String getToCadName() { return to() == null ? null : to().getCADName(); }
      public ObjectIdentifier getToMasterId() { return (ObjectIdentifier) link.getRoleBObjectRef().getKey(); }
      public EPMDocSubType getToSubType() { return to() == null ? null : to().getDocSubType(); }
      public EPMDocumentType getToType() { return to() == null ? null : to().getDocType(); }
      public int getType() { return link.getDepType(); }
      public String getUniqueId() { return link.getUniqueNDId(); }
      public boolean isRequired() { return link.isRequired(); }
      public EPMNDSoftType getSoftType() { return ((Typed) link)::getTypeDefinitionReference; }
   }

   private class NDMemberLink extends NDDependency implements EPMNDMemberLink {
      private final EPMMemberLink link;

      NDMemberLink(EPMMemberLink link) {
         super(link);
         this.link = link;
      }

      public Collection<EPMNDChoiceAssignment> getChoiceAssignments() throws WTException { return choiceAssignments(link); }
      public EPMNDComponent getComponent() {
         return new EPMNDComponent() {
            public EPMNDId getId() { return () -> link.getIdentifier(); }
            public int getLayerIdx() { return link.getCompLayerIdx(); }
            public String getName() { return link.getAsStoredChildName(); }
            public int getNumber() { return link.getCompNumber(); }
            public int getRevNumber() { return link.getCompRevNumber(); }
         };
      }
      public Collection getOtherSpaceIds() { return Collections.emptyList(); }
      public Quantity getQuantity() { return link.getQuantity(); }
      public EPMNDReferenceControl getReferenceControl() { return link.getReferenceControl(); }
      public EPMNDStructureAnnotation[] getStructureAnnotations() { return null; }

      /** The rows of the link's rotation and its translation column. */
      public EPMNDTransform getTransform() {
         if (link.getTransform() == null) {
            return null;
         }
         Matrix4d m = link.getTransform().toMatrix4d();
         return new EPMNDTransform() {
            public double[] getRotation1() { return new double[] { m.m00, m.m01, m.m02 }; }
            public double[] getRotation2() { return new double[] { m.m10, m.m11, m.m12 }; }
            public double[] getRotation3() { return new double[] { m.m20, m.m21, m.m22 }; }
            public double[] getTranslation() { return new double[] { m.m03, m.m13, m.m23 }; }
         };
      }
      public boolean isFixed() { return link.isFixed(); }
      public boolean isSubstitute() { return link.isSubstitute(); }
      public boolean isSuppressed() { return link.isSuppressed(); }
      public boolean isUnPlaced() { return !link.isPlaced(); }
   }

   private class NDReferenceLink extends NDDependency implements EPMNDReferenceLink {
      private final EPMReferenceLink link;

      NDReferenceLink(EPMReferenceLink link) {
         super(link);
         this.link = link;
      }

      public EPMReferenceType getReferenceType() { return link.getReferenceType(); }
   }

   private class NDFamilyTable implements EPMNDFamilyTable {
      private final EPMSepFamilyTable table;

      NDFamilyTable(EPMSepFamilyTable table) {
         this.table = table;
      }

      public String getName() { return table.getName(); }

      public EPMNDFamilyTableMember getTopMember() throws WTException {
         EPMContainedIn top = cache.getCacheHandler(MemberCacheHandler.class).getTopMember(PersistenceHelper.getObjectIdentifier(table));
         return top == null ? null : new NDFamilyTableMember(top);
      }
   }

   private class NDFamilyTableMember implements EPMNDFamilyTableMember {
      private final EPMContainedIn member;

      NDFamilyTableMember(EPMContainedIn member) {
         this.member = member;
      }

      private MemberCacheHandler members() throws WTException {
         return cache.getCacheHandler(MemberCacheHandler.class);
      }

      public String getAsStoredName() throws WTException {
         EPMDocument doc = members().getDocument(PersistenceHelper.getObjectIdentifier(member));
         return doc == null ? null : doc.getCADName();
      }

      public String getCadName() throws WTException { return members().getMemberCadName(member); }
      public Map getCellValues() throws WTException { return cache.getCacheHandler(CellCacheHandler.class).getCellValues(member); }
      public List getColumns() throws WTException { return cache.getCacheHandler(CellCacheHandler.class).getColumns(member); }

      public List getInstances() throws WTException {
         List<EPMNDFamilyTableMember> result = new ArrayList<EPMNDFamilyTableMember>();
         for (EPMContainedIn instance : members().getInstances(PersistenceHelper.getObjectIdentifier(member))) {
            result.add(new NDFamilyTableMember(instance));
         }
         return result;
      }

      public int getVerifyStatus() { return member.getVerifyStatus(); }
      public boolean isLocked() { return member.isLocked(); }
   }
}
