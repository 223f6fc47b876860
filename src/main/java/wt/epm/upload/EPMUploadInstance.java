/*
 * Uploads one family table instance: it checks that the family table, the member row and the
 * generic's upload helper are all present, pulls stale cached data out before the upload, and
 * afterwards ties the cached instance to its generic and family table. postUpload then walks the
 * generic member's column list and builds one Column handler per column. Each handler brings the
 * cached column definition and this member's cell up to date with the ND data. Cell values come
 * from this member's row first and from the generic's row when the member has none. The handlers
 * share the instance's cached document and write attribute columns into its attributes map.
 */
package wt.epm.upload;

import com.ptc.core.meta.server.IBAModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.familytable.EPMFamilyTableAttribute;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFamilyTableFeature;
import wt.epm.familytable.EPMFamilyTableMember;
import wt.epm.familytable.EPMFamilyTableParameter;
import wt.epm.familytable.EPMFamilyTableReference;
import wt.epm.familytable.EPMFeatureDefinition;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.familytable.EPMParameterDefinition;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.ndi.EPMNDAttribute;
import wt.epm.ndi.EPMNDAttributeDefinition;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDFTValue;
import wt.epm.ndi.EPMNDFTValueDep;
import wt.epm.ndi.EPMNDFamilyTable;
import wt.epm.ndi.EPMNDFamilyTableAttribute;
import wt.epm.ndi.EPMNDFamilyTableColumn;
import wt.epm.ndi.EPMNDFamilyTableDepMember;
import wt.epm.ndi.EPMNDFamilyTableDepReference;
import wt.epm.ndi.EPMNDFamilyTableDependency;
import wt.epm.ndi.EPMNDFamilyTableFeature;
import wt.epm.ndi.EPMNDFamilyTableMember;
import wt.epm.ndi.EPMNDFamilyTableParameter;
import wt.epm.ndi.EPMNDFeatureDefinition;
import wt.epm.ndi.EPMNDParameterDefinition;
import wt.epm.ndi.EPMNDValue;
import wt.epm.util.EPMException;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMCacheTransactionListener;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The helper object for uploading family table instances as
 * <code>EPMDocument</code>-s in Neutral Data Interface.
 */
public class EPMUploadInstance extends EPMUploadStandalone
{
    /**
     * Shared logger for NDI warnings and trace output; it is obtained for EPMUpload.class rather
     * than for this class.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(EPMUpload.class);
    /**
     * Resource bundle name that is passed with message keys to WTException, as in resolveDocument.
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    /**
     * The ND family table this instance belongs to; checkNDFamilyTable rejects null at
     * construction.
     */
    private EPMNDFamilyTable ndFamilyTable = null;
    /**
     * This instance's own ND member row, the first place processCell looks for a cell value; it
     * must be non-null.
     */
    private EPMNDFamilyTableMember ndFamilyTableMember = null;
    /**
     * Upload helper of the generic, used for inherited cell values, for the generic's cached
     * document and CAD names, and for the family table when this instance's cache has none.
     */
    private EPMUploadGeneric uploadGeneric = null;

    /**
     * Builds an instance helper on top of the standalone upload of ndDocument, which may be null
     * for an instance, as checkNDDocument shows.
     */
    public EPMUploadInstance(EPMUpload upload, EPMNDFamilyTable ndFamilyTable,
            EPMNDFamilyTableMember ndFamilyTableMember, EPMNDDocument ndDocument,
            EPMUploadGeneric uploadGeneric) throws WTException
    {
        super(upload, ndDocument);
        this.ndFamilyTable = ndFamilyTable;
        this.ndFamilyTableMember = ndFamilyTableMember;
        this.uploadGeneric = uploadGeneric;
        // The checks run after the fields are assigned because they read them; each throws
        // EPMException on null, so construction fails without a table, a member and a generic
        // helper.
        checkNDFamilyTable();
        checkNDFamilyTableMember();
        checkNDGenericDocument();
    }

    /**
     * Rejects an instance that is neither cached nor backed by an ND document, then lets the
     * superclass resolve the rest.
     */
    public CacheDocument resolveDocument() throws WTException
    {
        // Only when nothing is cached does the missing ND document matter; with a cached document
        // the superclass path runs even without neutral data.
        if(getCachedDocument(true, true) == null)
        {
            String ndcadName = getNDCADName();
            // An empty or null CAD name skips the error and falls through to
            // super.resolveDocument().
            if(ndcadName != null && ndcadName.length() > 0 &&
                    getNDDocument() == null)
            {
                Object[] arguments =
                {
                    ndcadName
                };
                // Message key 290 from EPMRESOURCE, with the CAD name as its single argument.
                throw new WTException(EPMRESOURCE, "290", arguments);
            }
        }
        return super.resolveDocument();
    }

    /**
     * Only warns: an instance may arrive without its own ND document, and other code here branches
     * on getNDDocument() == null instead of failing.
     */
    protected void checkNDDocument() throws WTException
    {
        if(getNDDocument() == null)
            logger.warn("NDI WARNING: upload instance does not have neutral data.");
    }

    protected void checkNDFamilyTable() throws WTException
    {
        if(ndFamilyTable == null)
            throw new EPMException("NDI ERROR: upload family table member does not have family table neutral data.");
    }

    protected void checkNDFamilyTableMember() throws WTException
    {
        if(ndFamilyTableMember == null)
            throw new EPMException("NDI ERROR: upload object does not have family table member neutral data.");
    }

    protected void checkNDGenericDocument() throws WTException
    {
        if(uploadGeneric == null)
            throw new EPMException("NDI ERROR: upload instance does not have upload generic.");
    }

    /**
     * Prefers the CAD name known to the superclass and falls back to the member row's CAD name, so
     * an instance without an ND document still has a name for messages and lookups.
     */
    public String getNDCADName() throws WTException
    {
        String ndcadName = super.getNDCADName();
        if(ndcadName == null)
            ndcadName = getNDFamilyTableMember().getCadName();
        return ndcadName;
    }

    /**
     * The generic's CAD name, which preUpload excludes from extraction.
     */
    public String getNDGenericCadName() throws WTException
    {
        return getUploadGeneric().getNDCADName();
    }

    /**
     * Top of the generic chain as the generic helper reports it; it also ends the recursion in
     * collectGenericsToUpdateCounter.
     */
    public String getNDTopGenericCadName() throws WTException
    {
        return getUploadGeneric().getNDTopGenericCadName();
    }

    public EPMNDFamilyTable getNDFamilyTable()
    {
        return ndFamilyTable;
    }

    public EPMNDFamilyTableMember getNDFamilyTableMember()
    {
        return ndFamilyTableMember;
    }

    public EPMUploadGeneric getUploadGeneric() throws WTException
    {
        return(uploadGeneric);
    }

    /**
     * Runs before the upload; it acts only when this instance already has a cached document, and
     * does nothing otherwise.
     */
    public void preUpload() throws WTException
    {
        CacheDocument cacheDocument = getCachedDocument(true, true);
        if(cacheDocument != null)
        {
            boolean isInstance = cacheDocument.isInstance();
            boolean isGeneric = cacheDocument.isGeneric();

            // shift() here is paired with back() at the end so the tracer's nesting is restored
            // for later log lines.
            if(EPMUpload.tracer != null)
                EPMUpload.tracer.log("nd=instance, cache=(" + (isInstance ? " ins" : "") + (isGeneric ? " gen" : "") + ")").shift();

            if(isGeneric)
            {
                // A document cached as a generic also has its instances extracted, before the
                // general extraction below.
                extractInstances(cacheDocument);
            }

            // extract everything except what belongs to the generic and the top generic
            if(isInstance || isGeneric)
            {
                // A cached document that is neither instance nor generic is left untouched.
                cacheDocument.extractUnless(getNDGenericCadName(), getNDTopGenericCadName());
            }

            if(EPMUpload.tracer != null)
                EPMUpload.tracer.back();
        }
    }

    /**
     * The family table must be processed before super.postUpload(), so the generic link, the
     * contained-in link and the cell values are in the cache when the superclass finishes.
     */
    public void postUpload() throws WTException
    {
        processFamilyTable();
        super.postUpload();
    }

    /**
     * The order is required: processFamilyTableCellValues relies on the family table and
     * contained-in link that setFamilyTableAndGeneric creates, and Column.getCacheFamilyTable
     * asserts that the table is there.
     */
    public void processFamilyTable() throws WTException
    {
        setFamilyTableAndGeneric();
        processFamilyTableCellValues();
    }

    /**
     * Works in two halves. It creates or updates the variant link to the generic, then creates or
     * updates the contained-in link to the family table. Without a cached document it does
     * nothing.
     */
    protected void setFamilyTableAndGeneric() throws WTException
    {
        CacheDocument cacheDocument = getCachedDocument();
        if(cacheDocument != null)
        {
            CacheDocument cacheGeneric = cacheDocument.getCacheGeneric();
            // No generic in the cache means a new variant link; the generic must already be
            // cached, or the upload fails.
            if(cacheGeneric == null)
            {
                EPMUploadGeneric uploadGeneric = getUploadGeneric();
                CacheDocument genericDocument = uploadGeneric.getCachedDocument();
                if(genericDocument == null)
                {
                    throw new EPMException("NDI ERROR: No genric neutral data for instance: generic=" +
                                           uploadGeneric.getNDCADName());
                }
                // Both sides of the new link get their member marked as modified so each is saved.
                cacheDocument.setGeneric(genericDocument);
                cacheDocument.markFamilyTableMemberAsModified();
                genericDocument.markFamilyTableMemberAsModified();

                EPMDocument genericPO = (EPMDocument)genericDocument.getPersistableObject();
                if(genericPO != null)
                {
                    WTCollection objectsToUpateCounter = new WTHashSet();
                    objectsToUpateCounter.add(genericPO);
                    collectGenericsToUpdateCounter(genericDocument, genericPO, objectsToUpateCounter);
                    EPMCacheTransactionListener.getTransactionListener().toUpdate(objectsToUpateCounter);
                }
            }
            else
            {
                // Generic already linked: the existing variant link is refreshed against the
                // cached generic; a generic without a link breaks the stated invariant.
                CacheDocument.CacheVariantLink cacheVariantLink =
                    cacheDocument.getCacheVariantLink();
                assert cacheVariantLink != null : "Generic != null, but variantList == null";
                cacheDocument.updateVariantLink(cacheDocument, cacheVariantLink, cacheGeneric);
            }

            CacheFamilyTable cacheFamilyTable = cacheDocument.getCacheFamilyTable();
            // No family table yet: the instance joins the generic's table through a new
            // contained-in link carrying the member's as-stored name, verify status and lock flag.
            if(cacheFamilyTable == null)
            {
                // the family table is taken from the generic
                CacheFamilyTable familyTable = uploadGeneric.findCacheFamilyTable();
                // Without a table on the generic side, an instance cannot be placed, so the upload
                // stops here.
                if(familyTable == null)
                {
                    throw new EPMException("Generic does not have family table: name=" +
                                           uploadGeneric.getNDCADName());
                }

                EPMNDFamilyTableMember ndFamilyTableMember = getNDFamilyTableMember();
                cacheDocument.createNewContainedInLink(
                    familyTable,
                    ndFamilyTableMember.getAsStoredName(),
                    ndFamilyTableMember.getVerifyStatus(),
                    ndFamilyTableMember.isLocked());
                cacheDocument.markFamilyTableMemberAsModified();
            }
            else
            {
                // An existing table must come with a contained-in link; its name, status and lock
                // flag are refreshed from the member row.
                CacheDocument.CacheContainedInLink cacheContainedInLink =
                    cacheDocument.getCacheContainedInLink();
                assert cacheContainedInLink != null : "FamilyTable != null, but containedInList == null";

                EPMNDFamilyTableMember ndFamilyTableMember = getNDFamilyTableMember();
                cacheDocument.updateContainedInLink(
                    cacheDocument,
                    cacheContainedInLink,
                    cacheFamilyTable,
                    ndFamilyTableMember.getAsStoredName(),
                    ndFamilyTableMember.getVerifyStatus(),
                    ndFamilyTableMember.isLocked());
            }
        }
    }

    // collects the generics above the given document, up to the top generic
    private void collectGenericsToUpdateCounter(final CacheDocument cacheInstance,
            final EPMDocument instance,
            final WTCollection objectsToUpateCounter) throws WTException
    {
        // Recursion stops at the top generic's CAD name. At the call site the first two arguments
        // are the generic and its persisted object, so the caller adds that generic itself before
        // this method climbs higher.
        if(instance.getCADName().equals(getNDTopGenericCadName()))
            return;

        // The climb also stops at the first level with no cached generic or no persistable object,
        // so the collection holds only persisted documents.
        final CacheDocument cacheGeneric = cacheInstance.getCacheGeneric();
        if(cacheGeneric != null)
        {
            final EPMDocument generic = (EPMDocument)cacheGeneric.getPersistableObject();
            if(generic != null)
            {
                objectsToUpateCounter.add(generic);
                if(logger.isTraceEnabled())
                    logger.trace("add Generic to update counter=" + generic.getName());
                // Example: called for G1, whose cached generic is T, it adds T and recurses; T's
                // CAD name equals the top generic's, so it returns.
                collectGenericsToUpdateCounter(cacheGeneric, generic, objectsToUpateCounter);
            }
        }
    }

    /**
     * Looks in this instance's cached document first and otherwise asks the generic helper. It
     * returns null when neither has a table or when nothing is cached and there is no generic
     * helper.
     */
    protected CacheFamilyTable findCacheFamilyTable() throws WTException
    {
        CacheFamilyTable familyTable = null;
        CacheDocument cacheDocument = getCachedDocument();
        if(cacheDocument != null)
            familyTable = cacheDocument.getCacheFamilyTable();
        if(familyTable == null)
        {
            EPMUploadGeneric uploadGeneric = getUploadGeneric();
            if(uploadGeneric != null)
                familyTable = uploadGeneric.findCacheFamilyTable();
        }
        return(familyTable);
    }

    /**
     * Iterates the generic member's column list, not this member's, with definedHere false.
     * processCell still takes this member's own value first and falls back to the generic's.
     */
    protected void processFamilyTableCellValues() throws WTException
    {
        processFamilyTableCells(getUploadGeneric().getNDFamilyTableMember().getColumns(), false);
    }

    /**
     * For each column it checks the name and rejects duplicates, picks a handler by the column's
     * ND class and runs it. Without columns or a cached document it returns without work.
     */
    protected void processFamilyTableCells(List columns, boolean definedHere) throws WTException
    {
        if(columns == null || getCachedDocument() == null)
            return;

        for(Iterator iterator = columns.iterator(); iterator.hasNext();)
        {
            EPMNDFamilyTableColumn column = (EPMNDFamilyTableColumn)iterator.next();
            String name = column.getName();
            // A null or empty name would break every name-keyed lookup below, so it is fatal.
            if(name == null || name.length() == 0)
                throw new WTException("NDI ERROR: Invalid column name.");
            Boolean processedDefinedHere;
            // A non-null result is treated as the definedHere flag of an earlier column with this
            // name.
            if((processedDefinedHere = addProcessedColumn(name, definedHere)) != null)
            {
                // The same name twice with the same flag is a duplicate. Example: two columns
                // named d1 both with definedHere false fail here.
                if(processedDefinedHere.booleanValue() == definedHere)
                {
                    throw new WTException("NDI ERROR: Column name duplication: name=" +
                                          name);
                }
                // A column seen before with the opposite flag is skipped when this pass is the
                // inherited one, and processed again when this pass defines it.
                if(!definedHere)
                    continue;
            }

            // Attribute, parameter and feature columns get their own handlers; member and
            // reference columns share the dependency logic. Any other ND column class leaves the
            // handler null and fails below.
            Column columnHandler = null;
            if(column instanceof EPMNDFamilyTableAttribute)
                columnHandler = new ColumnAttribute(this, column);
            else
            if(column instanceof EPMNDFamilyTableParameter)
                columnHandler = new ColumnParameter(this, column);
            else
            if(column instanceof EPMNDFamilyTableFeature)
                columnHandler = new ColumnFeature(this, column);
            else
            if(column instanceof EPMNDFamilyTableDepMember)
                columnHandler = new ColumnMember(this, column);
            else
            if(column instanceof EPMNDFamilyTableDepReference)
                columnHandler = new ColumnReference(this, column);

            if(columnHandler != null)
            {
                columnHandler.process(definedHere);
            }
            else
                throw new WTException("NDI ERROR: Invalid column class: name=" +
                                      name + ", class=" + column.getClass().getName());
        }
    }

    /**
     * Per-column handler: process() runs processDefinition only when definedHere, then
     * processValue. Subclasses supply the column kind, how it is created and how the cell value is
     * stored.
     */
    public abstract static class Column
    {
        /**
         * Owning instance, whose cached document and member row every step reads.
         */
        protected EPMUploadInstance uploadInstance;
        /**
         * ND column being applied; its name keys the cached column, cell and value lookups.
         */
        protected EPMNDFamilyTableColumn ndColumn;

        public Column(EPMUploadInstance uploadInstance, EPMNDFamilyTableColumn ndColumn)
        {
            this.uploadInstance = uploadInstance;
            this.ndColumn = ndColumn;
        }

        /**
         * Returns at once when nothing is cached, so subclasses may assume a cached document in
         * the steps that follow.
         */
        public void process(boolean definedHere) throws WTException
        {
            if(uploadInstance.getCachedDocument() == null)
                return;

            // Only a column defined here updates the shared column definition; an inherited column
            // just gets its cell and value.
            if(definedHere)
                processDefinition();
            processValue(definedHere);
        }

        /**
         * Callers rely on a cached document being present; the assert only checks this when
         * assertions are enabled.
         */
        public CacheDocument getCacheDocument() throws WTException
        {
            CacheDocument cacheDocument = uploadInstance.getCachedDocument();
            assert cacheDocument != null : "cacheDocument == null";
            return(cacheDocument);
        }

        public CacheFamilyTable getCacheFamilyTable() throws WTException
        {
            CacheFamilyTable cacheFamilyTable = getCacheDocument().getCacheFamilyTable();
            assert cacheFamilyTable != null : "cacheFamilyTable == null";
            return(cacheFamilyTable);
        }

        public abstract void processDefinition() throws WTException;

        /**
         * Finds the cached column by name. A column of the right class is updated in place; one of
         * another class is marked for deletion and replaced by a new one. A missing column is
         * created.
         */
        public CacheFamilyTable.CacheFamilyTableColumn processColumn() throws WTException
        {
            CacheFamilyTable.CacheFamilyTableColumn cacheColumn = null;
            CacheFamilyTable cacheFamilyTable = getCacheFamilyTable();
            cacheColumn = cacheFamilyTable.getCacheFamilyTableColumn(ndColumn.getName());
            if(cacheColumn != null)
            {
                // The class check lets a name change kind, for example from a member column to a
                // reference column, without reusing the old row.
                if(isCorrectColumnClass(cacheColumn))
                    cacheColumn = updateColumn(cacheColumn);
                else
                {
                    // a column of another class is replaced by a new one
                    cacheColumn.markForDeletion();
                    cacheColumn = null;
                }
            }

            if(cacheColumn == null)
                cacheColumn = createColumn(cacheFamilyTable);
            return(cacheColumn);
        }

        /**
         * Copies type, attribute and title from the ND column, marking the column modified only
         * when a value differs, so an unchanged column is not written again.
         */
        protected CacheFamilyTable.CacheFamilyTableColumn
            updateColumn(CacheFamilyTable.CacheFamilyTableColumn cacheColumn) throws WTException
        {
            EPMNDFamilyTableColumn ndColumn = this.ndColumn;
            try
            {
                EPMFamilyTableColumn familyTableColumn = cacheColumn.getFamilyTableColumn();
                uploadInstance.getCachedDocument();
                if(familyTableColumn.getColumnType() != ndColumn.getType())
                {
                    familyTableColumn.setColumnType(ndColumn.getType());
                    cacheColumn.markAsModified();
                }
                if(familyTableColumn.getAttribute() != ndColumn.getAttribute())
                {
                    familyTableColumn.setAttribute(ndColumn.getAttribute());
                    cacheColumn.markAsModified();
                }
                // Titles are compared with EPMUpload.equal rather than !=, because they are
                // objects and an identity check would see equal titles as different.
                if(!EPMUpload.equal(familyTableColumn.getTitle(), ndColumn.getTitle()))
                {
                    familyTableColumn.setTitle(ndColumn.getTitle());
                    cacheColumn.markAsModified();
                }
                return(cacheColumn);
            }
            catch(WTPropertyVetoException e)
            {
                // A veto from a setter is rethrown as WTException so callers handle a single
                // exception type.
                throw new WTException(e);
            }
        }

        /**
         * Creates the kind of cached column that matches the subclass.
         */
        protected abstract CacheFamilyTable.CacheFamilyTableColumn createColumn(CacheFamilyTable
            cacheFamilyTable) throws WTException;

        /**
         * Tells processColumn whether an existing cached column can be reused or must be replaced.
         */
        protected abstract boolean isCorrectColumnClass(CacheFamilyTable.CacheFamilyTableColumn
            cacheColumn) throws WTException;

        /**
         * Applies this member's cell, and for some kinds a typed value, after the column
         * definition exists.
         */
        public abstract void processValue(boolean definedHere) throws WTException;

        /**
         * Resolves the ND cell value, then creates or updates the cached cell. It returns the ND
         * value for processValue to store. The inherited flag is true only when the value came
         * from the generic's row.
         */
        public EPMNDFTValue processCell(boolean definedHere) throws WTException
        {
            String name = ndColumn.getName();
            CacheDocument cacheDocument = getCacheDocument();
            EPMNDFTValue ndFTValue = null;

            if(cacheDocument != null)
            {
                EPMFamilyTableColumn ftColumn = getCacheFamilyTable().getFamilyTableColumn(name);
                assert ftColumn != null : "No column definition";

                boolean inherited = false;
                EPMNDFamilyTableMember ndMember = uploadInstance.getNDFamilyTableMember();
                Map cellValues = ndMember.getCellValues();
                // A missing value map is treated the same as a missing entry.
                ndFTValue = cellValues == null ? null : (EPMNDFTValue)cellValues.get(name);
                if(ndFTValue == null)
                {
                    // A column defined on this member must carry its own value; the generic cannot
                    // supply it.
                    if(definedHere)
                    {
                        throw new EPMException(createMessage("NDI ERROR: Generic does not have value for defined column."));
                    }

                    // the value is inherited from the generic
                    inherited = true;
                    EPMUploadGeneric uploadGeneric = uploadInstance.getUploadGeneric();
                    assert uploadGeneric != null : "No generic";
                    // Fallback to the generic's member row; the lookup is by the same column name.
                    ndMember = uploadGeneric.getNDFamilyTableMember();
                    cellValues = ndMember.getCellValues();
                    ndFTValue = cellValues == null ? null : (EPMNDFTValue)cellValues.get(name);
                    if(ndFTValue == null)
                    {
                        throw new EPMException(createMessage("NDI ERROR: Generic does not have value for inheritance"));
                    }
                }

                // FamilyTable value
                CacheDocument.CacheFamilyTableCell cacheFTCell =
                    cacheDocument.getCacheFamilyTableCell(name);
                // A new cell is needed when none is cached, when the column is not yet persisted,
                // or when a persisted cell points at a different column object, for example after
                // processColumn replaced the column.
                if(cacheFTCell == null || ftColumn.getPersistInfo() == null ||
                        (cacheFTCell.isPersisted() && !cacheFTCell.getFamilyTableCell().
                        getColumnReference().getKey().equals(ftColumn.getPersistInfo().
                        getObjectIdentifier())))
                {
                    // Only a persisted old cell needs deletion; an unpersisted one is simply
                    // dropped by replacing the reference.
                    if(cacheFTCell != null && cacheFTCell.isPersisted())
                        cacheFTCell.markForDeletion();
                    cacheFTCell = createCell(
                        cacheDocument, name, inherited, definedHere, ftColumn, ndFTValue);
                    cacheDocument.markFamilyTableMemberAsModified();
                }
                else
                if(cacheDocument.getCacheContainedInLink().isCreated() && ndFTValue != null)
                {
                    // a newly created contained-in link gets new cells
                    cacheFTCell.markForDeletion();
                    cacheFTCell = createCell(
                        cacheDocument, name, inherited, definedHere, ftColumn, ndFTValue);
                    cacheDocument.markFamilyTableMemberAsModified();
                }
                else
                {
                    // Otherwise the cell is kept and only its definedHere and inherited flags are
                    // brought up to date.
                    cacheFTCell = updateCell(
                        cacheDocument, inherited, definedHere, ftColumn, ndFTValue, cacheFTCell);
                }
            }

            return(ndFTValue);
        }

        /**
         * Checks first that the member may be modified, then creates a plain cell;
         * ColumnDependency overrides this to create dependency cells.
         */
        protected CacheDocument.CacheFamilyTableCell createCell(CacheDocument cacheDocument, String name,
                boolean inherited, boolean definedHere, EPMFamilyTableColumn column, EPMNDFTValue ndFTValue) throws WTException
        {
            cacheDocument.checkFamilyTableMemberModifiability();
            return cacheDocument.createNewFamilyTableCell(name, inherited, definedHere, column);
        }

        /**
         * Each flag is written only when it differs, and each write checks modifiability and marks
         * both the cell and the member modified.
         */
        protected CacheDocument.CacheFamilyTableCell updateCell(CacheDocument cacheDocument, boolean inherited, boolean definedHere,
                EPMFamilyTableColumn column, EPMNDFTValue ndFTValue, CacheDocument.CacheFamilyTableCell cacheFTCell) throws WTException
        {
            EPMFamilyTableCell ftCell = cacheFTCell.getFamilyTableCell();
            if(ftCell.isDefinedHere() != definedHere)
            {
                cacheDocument.checkFamilyTableMemberModifiability();
                try
                {
                    ftCell.setDefinedHere(definedHere);
                }
                catch(WTPropertyVetoException e)
                {
                    throw new EPMException(e);
                }
                cacheFTCell.markAsModified();
                cacheDocument.markFamilyTableMemberAsModified();
            }
            if(ftCell.isInherited() != inherited)
            {
                cacheDocument.checkFamilyTableMemberModifiability();
                try
                {
                    ftCell.setInherited(inherited);
                }
                catch(WTPropertyVetoException e)
                {
                    throw new EPMException(e);
                }
                cacheFTCell.markAsModified();
                cacheDocument.markFamilyTableMemberAsModified();
            }
            return(cacheFTCell);
        }

        /**
         * Appends the instance's CAD name and the column name. Example: "Invalid feature
         * definition.: document=a.prt, column(item)=d1".
         */
        protected String createMessage(String message) throws WTException
        {
            message = message + ": document=" + uploadInstance.getNDCADName() +
                      ", column(item)=" + ndColumn.getName();
            return(message);
        }
    }

    /**
     * Attribute column: its value is not stored as a family table value but becomes an ND
     * attribute in the instance's attributes map.
     */
    public static class ColumnAttribute extends Column
    {
        public ColumnAttribute(EPMUploadInstance uploadInstance, EPMNDFamilyTableColumn ndColumn)
        {
            super(uploadInstance, ndColumn);
        }

        public EPMNDFamilyTableAttribute getNDColumn()
        {
            return (EPMNDFamilyTableAttribute)ndColumn;
        }

        public void processDefinition() throws WTException
        {
            processColumn();
        }

        /**
         * Attribute columns are created with a null definition, unlike parameter and feature
         * columns.
         */
        protected CacheFamilyTable.CacheFamilyTableColumn createColumn(CacheFamilyTable cacheFamilyTable)
                throws WTException
        {
            EPMNDFamilyTableAttribute ndColumn = getNDColumn();
            return(cacheFamilyTable.createNewAttributeColumn(
                    ndColumn.getName(), ndColumn.getTitle(), ndColumn.getType(), ndColumn.getAttribute(), null));
        }

        protected boolean isCorrectColumnClass(CacheFamilyTable.CacheFamilyTableColumn cacheColumn)
        {
            return(cacheColumn.getFamilyTableColumn() instanceof EPMFamilyTableAttribute);
        }

        /**
         * Applies the cell first, then resolves the attribute name under which the value is stored
         * and registers a wrapper attribute for it.
         */
        public void processValue(boolean definedHere) throws WTException
        {
            EPMNDFTValue ndValue = processCell(definedHere);

            CacheDocument cacheDocument = getCacheDocument();
            final String paramName = ndColumn.getName();
            final String name;
            EPMParameterMap parameterMap = null;
            // With an ND document the instance maps the column name itself; without one, a cached
            // parameter map supplies the definition's external name, or the column name is used
            // unchanged.
            if(uploadInstance.getNDDocument() != null)
            {
                name = uploadInstance.mapNDAttributeName(paramName);
            }
            else
            {
                parameterMap = cacheDocument.getParameterMap(paramName);
                name = parameterMap == null ? paramName :
                        IBAModel.getExternalHid(parameterMap.getDefinitionReference());
            }
            // the name must exist in the document as an IBA definition
            if(!cacheDocument.isHasAttributeDefinition(name))
            {
                // The resolved name must have an IBA definition on the document, otherwise the
                // value has nowhere to go.
                throw new WTException(createMessage("Document does not have IBA definition."));
            }

            // Wraps the cell value as an ND attribute whose definition reports the resolved name,
            // the column name, the value's type and the column definition's base unit.
            EPMNDAttribute ndAttribute = new EPMNDAttribute()
            {
                public EPMNDValue getAttributeValue() throws WTException
                {
                    return ndValue;
                }
                public EPMNDAttributeDefinition getDefinition() throws WTException
                {
                    return new EPMNDAttributeDefinition()
                    {
                        public String getDefName() throws WTException
                        {
                            return name;
                        }
                        public String getParamName() throws WTException
                        {
                            return paramName;
                        }
                        public int getValueType() throws WTException
                        {
                            return ndValue.getType();
                        }
                        public String getBaseUnit() throws WTException
                        {
                            return getNDColumn().getDefinition().getBaseUnit();
                        }
                        public Collection getAccessList() throws WTException
                        {
                            // No access list is supplied for these attributes.
                            return null;
                        }
                    };
                }
            };
            // The map is created lazily. Keys are resolved names, so a second column that maps to
            // the same name replaces the first entry.
            if(uploadInstance.attributes == null)
                uploadInstance.attributes = new HashMap();
            uploadInstance.attributes.put(name, ndAttribute);
        }
    }

    /**
     * Parameter column: it keeps a shared parameter definition in the family table and a
     * per-instance parameter value.
     */
    public static class ColumnParameter extends Column
    {
        /**
         * Set by processDefinition and read by updateColumn and createColumn through
         * processColumn, so it is only valid when the definition step ran first.
         */
        CacheFamilyTable.CacheParameterDefinition cacheColumnDefinition = null;

        public ColumnParameter(EPMUploadInstance uploadInstance, EPMNDFamilyTableColumn ndColumn)
        {
            super(uploadInstance, ndColumn);
        }

        public EPMNDFamilyTableParameter getNDColumn()
        {
            return (EPMNDFamilyTableParameter)ndColumn;
        }

        /**
         * Looks up the definition by name and creates it when absent. An existing definition must
         * agree on internal id and type, then the column is created or updated.
         */
        public void processDefinition() throws WTException
        {
            EPMNDParameterDefinition ndDefinition = getNDColumn().getDefinition();
            String name = ndDefinition.getDefName();
            CacheFamilyTable cacheFamilyTable = getCacheFamilyTable();
            cacheColumnDefinition = cacheFamilyTable.getCacheParameterDefinition(name);

            uploadInstance.getCachedDocument();
            if(cacheColumnDefinition == null)
            {
                cacheColumnDefinition = cacheFamilyTable.createNewParameterDefinition(
                    ndDefinition.getDefName(), ndDefinition.getInternalId(),
                    ndDefinition.getValueType(), ndDefinition.getType());
            }
            else
            {
                EPMParameterDefinition parameterDefinition = cacheColumnDefinition.getParameterDefinition();
                // Internal id and parameter type identify the definition; a mismatch under the
                // same name is rejected instead of overwritten.
                if(ndDefinition.getInternalId() != parameterDefinition.getInternalId() ||
                        ndDefinition.getType() != parameterDefinition.getParameterType())
                {
                    throw new EPMException(createMessage("Invalid parameter column definition"));
                }
            }

            // Runs last because updateColumn and createColumn read cacheColumnDefinition set
            // above.
            processColumn();
        }

        /**
         * Besides the base fields, it points the column at the current parameter definition when
         * it differs.
         */
        protected CacheFamilyTable.CacheFamilyTableColumn
            updateColumn(CacheFamilyTable.CacheFamilyTableColumn cacheColumn) throws WTException
        {
            cacheColumn = super.updateColumn(cacheColumn);
            EPMFamilyTableParameter familyTableColumn =
                    (EPMFamilyTableParameter)cacheColumn.getFamilyTableColumn();
            try
            {
                if(!EPMUpload.equal(familyTableColumn.getDefinition(), cacheColumnDefinition.
                        getParameterDefinition()))
                {
                    familyTableColumn.setDefinition(cacheColumnDefinition.getParameterDefinition());
                    cacheColumn.markAsModified();
                }
                return(cacheColumn);
            }
            catch(WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
        }

        protected CacheFamilyTable.CacheFamilyTableColumn createColumn(CacheFamilyTable cacheFamilyTable)
                throws WTException
        {
            EPMNDFamilyTableParameter ndColumn = getNDColumn();
            return(cacheFamilyTable.createNewParameterColumn(
                    ndColumn.getName(), ndColumn.getTitle(), ndColumn.getType(),
                    ndColumn.getAttribute(), cacheColumnDefinition));
        }

        protected boolean isCorrectColumnClass(CacheFamilyTable.CacheFamilyTableColumn cacheColumn)
        {
            return(cacheColumn.getFamilyTableColumn() instanceof EPMFamilyTableParameter);
        }

        /**
         * Applies the cell, then creates or updates this instance's parameter value under the
         * column name.
         */
        public void processValue(boolean definedHere) throws WTException
        {
            String name = ndColumn.getName();
            EPMNDFTValue ndValue = processCell(definedHere);

            // parameter value
            CacheDocument cacheDocument = getCacheDocument();
            if(cacheDocument != null)
            {
                CacheDocument.CacheParameterValue cacheParameterValue =
                    cacheDocument.getCacheParameterValue(name);
                // A new value is created only after the modifiability check.
                if(cacheParameterValue == null)
                {
                    cacheDocument.checkFamilyTableMemberModifiability();
                    cacheDocument.createNewParameterValue(name, ndValue.getValue());
                }
                else
                {
                    // A value still carried by the upload is no longer marked for deletion.
                    cacheParameterValue.setMarkedForDeletion(false);
                    EPMParameterValue parameterValue = (EPMParameterValue)cacheParameterValue.
                        getParameterValue();
                    // update value
                    Object ndParameterValue = ndValue.getValue();
                    Object dbParameterValue = parameterValue.getValue();
                    // The != check compares references, so two separately boxed Doubles holding
                    // 2.5 pass it and are then compared by value below.
                    if(ndParameterValue != dbParameterValue)
                    {
                        boolean isModified = false;
                        if(ndParameterValue instanceof Double &&
                                dbParameterValue instanceof Double)
                        {
                            // doubles are compared with a tolerance
                            isModified = !EPMUpload.valuesEqual((Double)ndParameterValue,
                                    (Double)dbParameterValue, Double.valueOf(1.0E-12));
                        }
                        else
                            isModified = !EPMUpload.valuesEqual(
                                    ndParameterValue, dbParameterValue);

                        // Only a real change writes the value and marks it modified, after the
                        // member is checked to be modifiable.
                        if(isModified)
                        {
                            cacheDocument.checkFamilyTableMemberModifiability();
                            parameterValue.setValue(ndParameterValue);
                            cacheParameterValue.markAsModified();
                        }
                    }
                }
            }
        }
    }

    /**
     * Feature column: like the parameter column, but with a feature definition and a feature value
     * that is compared without tolerance.
     */
    public static class ColumnFeature extends Column
    {
        /**
         * Set in processDefinition and read by updateColumn and createColumn, which is why
         * processColumn is called only after it.
         */
        CacheFamilyTable.CacheFeatureDefinition cacheColumnDefinition = null;

        public ColumnFeature(EPMUploadInstance uploadInstance, EPMNDFamilyTableColumn ndColumn)
        {
            super(uploadInstance, ndColumn);
        }

        public EPMNDFamilyTableFeature getNDColumn()
        {
            return (EPMNDFamilyTableFeature)ndColumn;
        }

        /**
         * Finds or creates the feature definition by name; an existing one must match on internal
         * id and feature type.
         */
        public void processDefinition() throws WTException
        {
            EPMNDFeatureDefinition ndDefinition = getNDColumn().getDefinition();

            CacheFamilyTable cacheFamilyTable = getCacheFamilyTable();
            cacheColumnDefinition = cacheFamilyTable.getCacheFeatureDefinition(ndDefinition.getDefName());

            getCacheDocument();
            if(cacheColumnDefinition == null)
            {
                cacheColumnDefinition = cacheFamilyTable.createNewFeatureDefinition(
                    ndDefinition.getDefName(), ndDefinition.getInternalId(),
                    1, ndDefinition.getType());
            }
            else
            {
                EPMFeatureDefinition featureDefinition = cacheColumnDefinition.getFeatureDefinition();
                if(ndDefinition.getInternalId() != featureDefinition.getInternalId() ||
                        ndDefinition.getType() != featureDefinition.getFeatureType())
                {
                    throw new EPMException(createMessage("Invalid feature definition."));
                }
            }

            // Called after the definition is settled, because column creation and update both read
            // cacheColumnDefinition.
            processColumn();
        }

        protected CacheFamilyTable.CacheFamilyTableColumn
            updateColumn(CacheFamilyTable.CacheFamilyTableColumn cacheColumn) throws WTException
        {
            // Refreshes the base fields, then the feature definition reference when it differs.
            cacheColumn = super.updateColumn(cacheColumn);
            EPMFamilyTableFeature familyTableColumn =
                (EPMFamilyTableFeature)cacheColumn.getFamilyTableColumn();
            try
            {
                if(!EPMUpload.equal(familyTableColumn.getDefinition(), cacheColumnDefinition.
                        getFeatureDefinition()))
                {
                    familyTableColumn.setDefinition(cacheColumnDefinition.getFeatureDefinition());
                    cacheColumn.markAsModified();
                }
                return(cacheColumn);
            }
            catch(WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
        }

        protected CacheFamilyTable.CacheFamilyTableColumn createColumn(CacheFamilyTable cacheFamilyTable)
                throws WTException
        {
            EPMNDFamilyTableFeature ndColumn = getNDColumn();
            return(cacheFamilyTable.createNewFeatureColumn(
                    ndColumn.getName(), ndColumn.getTitle(), ndColumn.getType(),
                    ndColumn.getAttribute(), cacheColumnDefinition));
        }

        protected boolean isCorrectColumnClass(CacheFamilyTable.CacheFamilyTableColumn cacheColumn)
        {
            return(cacheColumn.getFamilyTableColumn() instanceof EPMFamilyTableFeature);
        }

        /**
         * Applies the cell, then creates the feature value or updates it when the ND value
         * differs.
         */
        public void processValue(boolean definedHere) throws WTException
        {
            String name = ndColumn.getName();
            EPMNDFTValue ndValue = processCell(definedHere);

            CacheDocument cacheDocument = getCacheDocument();
            if(cacheDocument != null)
            {
                CacheDocument.CacheFeatureValue cacheFeatureValue = cacheDocument.getCacheFeatureValue(name);
                if(cacheFeatureValue == null)
                {
                    cacheDocument.checkFamilyTableMemberModifiability();
                    cacheDocument.createNewFeatureValue(name, ndValue.getValue());
                }
                else
                {
                    // The value is kept: any earlier mark for deletion is cleared because the
                    // upload still carries it.
                    cacheFeatureValue.setMarkedForDeletion(false);
                    EPMFeatureValue featureValue = (EPMFeatureValue)cacheFeatureValue.
                        getFeatureValue();
                    // update value
                    Object ndFeatureValue = ndValue.getValue();
                    Object dbFeatureValue = featureValue.getValue();
                    // A write happens only when the references differ and EPMUpload.valuesEqual
                    // also reports a difference.
                    if(ndFeatureValue != dbFeatureValue &&
                            !EPMUpload.valuesEqual(ndFeatureValue, dbFeatureValue))
                    {
                        cacheDocument.checkFamilyTableMemberModifiability();
                        featureValue.setValue(ndFeatureValue);
                        cacheFeatureValue.markAsModified();
                    }
                }
            }
        }
    }

    /**
     * Shared logic for member and reference columns, whose cells store a dependency: a uniqueId, a
     * suppressed flag and a child name.
     */
    public abstract static class ColumnDependency extends Column
    {
        public ColumnDependency(EPMUploadInstance uploadInstance, EPMNDFamilyTableColumn ndColumn)
        {
            super(uploadInstance, ndColumn);
        }

        public EPMNDFamilyTableDependency getNDColumn()
        {
            return (EPMNDFamilyTableDependency)ndColumn;
        }

        /**
         * Dependency columns have no separate definition object; only the column itself is created
         * or updated.
         */
        public void processDefinition() throws WTException
        {
            processColumn();
        }

        /**
         * Applies the cell, then copies the dependency fields from the ND value into the cached
         * dependency cell.
         */
        public void processValue(boolean definedHere) throws WTException
        {
            CacheDocument cacheDocument = getCacheDocument();
            EPMNDFamilyTableDependency ndDependencyColumn = getNDColumn();
            String name = ndDependencyColumn.getName();
            // Read before the cell is processed and reused below; the uniqueId is only written
            // when the document is modifiable.
            boolean modifiable = cacheDocument.isModifiable();

            EPMNDFTValue ndFTValue = processCell(definedHere);
            // The cast below fails with ClassCastException if the cell value is not a dependency
            // value and assertions are off.
            assert ndFTValue instanceof EPMNDFTValueDep :
                    "NDI ERROR: Invalid cell value class, EPMNDFTValueDep is expected";
            EPMNDFTValueDep ndFTValueDep = (EPMNDFTValueDep)ndFTValue;
            int valueType = ndFTValueDep.getType();
            Object value = ndFTValueDep.getValue();

            // An empty uniqueId only causes a warning, so processing goes on with it.
            String uniqueId = ndFTValueDep.getUniqueId();
            if(uniqueId == null || uniqueId.length() == 0)
            {
                logger.warn("NDI WARNING: Dependency cell has empty uniqueId, " +
                            "column=\"" + name + "\"");
            }
            if(modifiable)
            {
                // dependency link of the cell
                CacheDocument.CacheDependencyLink cacheDependencyLink =
                    cacheDocument.getCacheDependencyLink(uniqueId);
                assert cacheDependencyLink != null : "NDI ERROR: No dependency for dependency column, " +
                        "uniqueId=\"" + uniqueId + "\"";
            }

            // update family table value
            if(value != null)
            {
                // The cell exists at this point because processCell created or kept it under the
                // same name.
                CacheDocument.CacheFamilyTableCell cacheFamilyTableCell =
                    cacheDocument.getCacheFamilyTableCell(name);
                EPMFamilyTableCellDependency cellDependency =
                    (EPMFamilyTableCellDependency)cacheFamilyTableCell.getFamilyTableCell();
                try
                {
                    boolean isSuppressed = false;
                    String childName = null;
                    // Type 1 carries a Boolean and is read as suppressed when false; type 4
                    // carries the child name as a String. Example: type 1 with FALSE gives
                    // suppressed true and child name null, which clears any stored child name.
                    if(valueType == 1)
                    {
                        isSuppressed = !((Boolean)value).booleanValue();
                    }
                    else
                    if(valueType == 4)
                    {
                        childName = (String)value;
                    }
                    else
                    {
                        throw new WTException(createMessage("Invalid feature type value."));
                    }

                    // The uniqueId is only changed on a modifiable document; the suppressed flag
                    // and child name below are compared regardless.
                    if(modifiable && !EPMUpload.equal(
                            cellDependency.getUniqueId(), uniqueId))
                    {
                        cacheDocument.checkFamilyTableMemberModifiability();
                        cellDependency.setUniqueId(uniqueId);
                        cacheFamilyTableCell.markAsModified();
                    }
                    // Each field is written only on change, after the modifiability check, and the
                    // cell is marked modified.
                    if(cellDependency.isSuppressed() != isSuppressed)
                    {
                        cacheDocument.checkFamilyTableMemberModifiability();
                        cellDependency.setSuppressed(isSuppressed);
                        cacheFamilyTableCell.markAsModified();
                    }
                    if(!EPMUpload.equal(cellDependency.getChildName(), childName))
                    {
                        cacheDocument.checkFamilyTableMemberModifiability();
                        cellDependency.setChildName(childName);
                        cacheFamilyTableCell.markAsModified();
                    }
                }
                catch(WTPropertyVetoException e)
                {
                    throw new EPMException(e);
                }
            }
        }

        /**
         * Creates a dependency cell instead of a plain one, so processValue can cast the cached
         * cell to EPMFamilyTableCellDependency.
         */
        protected CacheDocument.CacheFamilyTableCell createCell(CacheDocument cacheDocument, String name,
                boolean inherited, boolean definedHere, EPMFamilyTableColumn column,
                EPMNDFTValue ndFTValue) throws WTException
        {
            uploadInstance.getCachedDocument().checkFamilyTableMemberModifiability();
            return(cacheDocument.createNewFamilyTableDependencyCell(name, inherited, definedHere, column));
        }
    }

    /**
     * Member dependency column; it differs from ColumnReference only in the kind of column it
     * creates and accepts.
     */
    public static class ColumnMember extends ColumnDependency
    {
        public ColumnMember(EPMUploadInstance uploadInstance, EPMNDFamilyTableColumn ndColumn)
        {
            super(uploadInstance, ndColumn);
        }

        protected CacheFamilyTable.CacheFamilyTableColumn createColumn(CacheFamilyTable cacheFamilyTable)
                throws WTException
        {
            EPMNDFamilyTableDependency ndColumn = getNDColumn();
            return(cacheFamilyTable.createNewMemberColumn(
                    ndColumn.getName(), ndColumn.getTitle(), ndColumn.getType(), ndColumn.getAttribute()));
        }

        /**
         * A cached reference column under the same name fails this check and is replaced by
         * processColumn.
         */
        protected boolean isCorrectColumnClass(CacheFamilyTable.CacheFamilyTableColumn cacheColumn)
                throws WTException
        {
            return(cacheColumn.getFamilyTableColumn() instanceof EPMFamilyTableMember);
        }
    }

    /**
     * Reference dependency column; it shares its value handling with ColumnMember through
     * ColumnDependency.
     */
    public static class ColumnReference extends ColumnDependency
    {
        public ColumnReference(EPMUploadInstance uploadInstance, EPMNDFamilyTableColumn ndColumn)
        {
            super(uploadInstance, ndColumn);
        }

        protected CacheFamilyTable.CacheFamilyTableColumn createColumn(CacheFamilyTable cacheFamilyTable)
                throws WTException
        {
            EPMNDFamilyTableDependency ndColumn = getNDColumn();
            return(cacheFamilyTable.createNewReferenceColumn(
                    ndColumn.getName(), ndColumn.getTitle(), ndColumn.getType(), ndColumn.getAttribute()));
        }

        /**
         * Accepts only reference columns, so a cached member column with this name is marked for
         * deletion and recreated.
         */
        protected boolean isCorrectColumnClass(CacheFamilyTable.CacheFamilyTableColumn cacheColumn)
                throws WTException
        {
            return(cacheColumn.getFamilyTableColumn() instanceof EPMFamilyTableReference);
        }
    }
}
