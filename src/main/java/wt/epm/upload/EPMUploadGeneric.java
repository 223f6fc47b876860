/*
 * Drives the upload of a family-table generic together with its instances. It keeps the instances
 * in a map keyed by their neutral-data CAD name, filled through addInstance. For most upload
 * phases it first runs the inherited step on itself, then runs the same step on each instance
 * through InstanceIterator. That iterator gives each instance's conflict exception to the owning
 * upload and goes on with the next instance when the upload handles it. preUpload is the
 * exception: it first examines the cached document to extract instances, then pre-uploads them.
 * getProcessedColumnNames merges the column names of the generic and its instances.
 */
package wt.epm.upload;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDFamilyTable;
import wt.epm.ndi.EPMNDFamilyTableMember;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class EPMUploadGeneric extends EPMUploadInstance {
  /**
   * Null until the first addInstance, so readers must treat null as "no instances". Because it is
   * a HashMap, instances are visited in no fixed order.
   */
  private Map instances = null;

  public EPMUploadGeneric(
    EPMUpload upload, 
    EPMNDFamilyTable table, 
    EPMNDFamilyTableMember member, 
    EPMNDDocument document, 
    EPMUploadGeneric generic) 
    throws WTException {
    super(upload, 
      table, 
      member, 
      document, 
      generic);
  }

  public Map getInstances() {
    return this.instances;
  }

  public EPMUploadInstance getInstance(String cadName) {
    return (this.instances == null) ? 
      null : 
      (EPMUploadInstance)this.instances.get(cadName);
  }

  public void addInstance(EPMUploadInstance instance)
    throws WTException {
    if (this.instances == null)
      this.instances = new HashMap();
    // Keyed by the instance's neutral-data CAD name. Adding a second instance with the same name
    // replaces the first.
    this.instances.put(instance.getNDCADName(), 
      instance);
  }

  public void removeInstance(String cadName) {
    if (this.instances != null)
      this.instances.remove(cadName);
  }

  protected class InstanceIterator {
    protected InstanceIterator() {
    }

    /**
     * Takes a fresh view of the map on each call. If instances are added or removed from inside
     * processInstance, the iterator can fail.
     */
    public void execute() throws WTException {
      Map instanceMap = EPMUploadGeneric.this.getInstances();
      if (instanceMap != null) {
        Iterator iterator = instanceMap.values().iterator();
        while (iterator.hasNext())
          try {
            processInstance((EPMUploadInstance)iterator.next());
          }
          catch (EPMUploadConflictException conflictException)
          {
            // A false result means the upload did not absorb the conflict, so it propagates and
            // stops the loop. A true result skips to the next instance.
            if (!EPMUploadGeneric.this.getUpload().processConflictException(conflictException)) {
              throw conflictException;
            }
          }
      }
    }

    /**
     * No-op hook. Each phase below overrides it with the matching call on the instance.
     */
    protected void processInstance(EPMUploadInstance instance)
      throws WTException {
    }
  }

  public void preUpload() throws WTException {
    CacheDocument cachedDocument = getCachedDocument(true, true);
    if (cachedDocument != null) {
      boolean isInstance = cachedDocument.isInstance();
      boolean isGeneric = cachedDocument.isGeneric();
      if (EPMUpload.tracer != null)
        EPMUpload.tracer.log("nd=generic, cache=(" + (isInstance ? " ins" : "") + 
          (isGeneric ? " gen" : "") + ")").shift();
      // Only a cached document that is a generic has instances to extract into this object. A
      // cached document that is only an instance goes straight to extractUnless.
      if (isGeneric) {
        extractInstances(cachedDocument, this);
      }
      if ((isInstance) || (isGeneric))
        cachedDocument.extractUnless(getNDGenericCadName(), getNDTopGenericCadName());
    }
    else if (EPMUpload.tracer != null)
      EPMUpload.tracer.shift();

    // Runs even when no cached document exists, since instances may already have been added.
    preUploadInstances();

    if (EPMUpload.tracer != null)
      EPMUpload.tracer.back();
  }

  protected void preUploadInstances()
    throws WTException {
    EPMUploadGeneric.InstanceIterator iterator = new EPMUploadGeneric.InstanceIterator() {
      protected void processInstance(EPMUploadInstance instance) throws WTException {
        instance.preUpload();
      }
    };
    if (EPMUpload.tracer != null)
      EPMUpload.tracer.log("preUploadInstances:").shift();
    iterator.execute();
    if (EPMUpload.tracer != null)
      EPMUpload.tracer.back();
  }

  public CacheDocument resolveDocument() throws WTException {
    // Only the generic's own resolved document is returned. The instances resolve theirs as a side
    // effect.
    CacheDocument cacheDocument = super.resolveDocument();
    new EPMUploadGeneric.InstanceIterator() {
      protected void processInstance(EPMUploadInstance instance) throws WTException {
        instance.resolveDocument();
      }
    }
    .execute();
    return cacheDocument;
  }

  public void upload()
    throws WTException {
    super.upload();

    new EPMUploadGeneric.InstanceIterator() {
      protected void processInstance(EPMUploadInstance instance) throws WTException {
        instance.upload();
      }
    }
    .execute();
  }

  public void processDependencies()
    throws WTException {
    super.processDependencies();

    new EPMUploadGeneric.InstanceIterator() {
      protected void processInstance(EPMUploadInstance instance) throws WTException {
        instance.processDependencies();
      }
    }
    .execute();
  }

  public void processModelItemsAndModelItemLinks() throws WTException {
    super.processModelItemsAndModelItemLinks();

    new EPMUploadGeneric.InstanceIterator() {
      protected void processInstance(EPMUploadInstance instance) throws WTException {
        instance.processModelItemsAndModelItemLinks();
      }
    }
    .execute();
  }

  protected void processChoiceLinks() throws WTException {
    super.processChoiceLinks();

    new EPMUploadGeneric.InstanceIterator() {
      protected void processInstance(EPMUploadInstance instance) throws WTException {
        instance.processChoiceLinks();
      }
    }
    .execute();
  }

  protected void populateChoiceInfo(WTCollection choices, Map<String, Collection<List<String>>> type2NameList)
    throws WTException {
    super.populateChoiceInfo(choices, type2NameList);

    new EPMUploadGeneric.InstanceIterator() {
      protected void processInstance(EPMUploadInstance instance) throws WTException {
        // Every instance writes into the same choices collection and name map, so the caller
        // receives the generic's entries and all instances' entries together.
        instance.populateChoiceInfo(choices, type2NameList);
      }
    }
    .execute();
  }

  public void postUpload() throws WTException {
    super.postUpload();

    new EPMUploadGeneric.InstanceIterator() {
      protected void processInstance(EPMUploadInstance instance) throws WTException {
        instance.postUpload();
      }
    }
    .execute();
  }

  protected Map getProcessedColumnNames() {
    HashMap mergedColumnNames = null;
    Map ownColumnNames = super.getProcessedColumnNames();
    // Copies the inherited map instead of adding to it, so the map returned by the superclass is
    // left unchanged.
    if (ownColumnNames != null)
      mergedColumnNames = new HashMap(ownColumnNames);
    if (this.instances != null) {
      Iterator iterator = this.instances.values().iterator();
      while (iterator.hasNext()) {
        EPMUploadInstance instance = (EPMUploadInstance)iterator.next();
        Map instanceColumnNames = instance.getProcessedColumnNames();
        if (instanceColumnNames != null)
          if (mergedColumnNames == null)
            mergedColumnNames = new HashMap(instanceColumnNames);
          else
            mergedColumnNames.putAll(instanceColumnNames);
      }
    }
    return mergedColumnNames;
  }

  public void processFamilyTable()
    throws WTException {
    // Unlike the other phases, this does not iterate over instances. After the inherited step, it
    // processes the cells of this member's columns with the flag set to true.
    super.processFamilyTable();
    processFamilyTableCellDefinitions();
  }

  protected void processFamilyTableCellDefinitions() throws WTException {
    processFamilyTableCells(getNDFamilyTableMember().getColumns(), true);
  }
}
