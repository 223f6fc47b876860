/*
 * Puts a TRANSACTIONALITY tag on new objects during import so that they are spread over
 * transaction units. isTaggerEnable decides whether tagging runs and, the first time, fills the
 * unit list held by the tagging context. applyTag then clears any old tag on each object and skips
 * objects that are not new or whose root tag is excluded. Each remaining object is mapped by its
 * masterUfid, or failing that by its import priority, to a unit: the unit already holding that
 * key, or else the next one chosen round robin. The unit list is shared through the context and
 * locked while it is read or grown, and the round-robin counter is static.
 */
package wt.ixb.tag;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.tag.DefaultIxTag;
import wt.facade.ixb.tag.IxSingleObjectTaggerIfc;
import wt.facade.ixb.tag.IxTag;
import wt.facade.ixb.tag.IxTagType;
import wt.facade.ixb.tag.IxTaggable;
import wt.facade.ixb.tag.IxTaggerType;
import wt.facade.ixb.tag.IxTaggingStatus;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHandlersManager;
import wt.util.WTException;
import wt.util.WTProperties;

public class IxbTransactionTagger extends IxbAbstractTagger implements IxSingleObjectTaggerIfc {

    /**
     * Transaction tags this transaction tagger supports.
     */
    private static IxTagType[] transactionSupportedTagTypes = { IxTagType.TRANSACTIONALITY };

    /**
     * Transaction tagger name
     */
    private static final String transactionTaggerName = "IxbTransactionTagger";

    /**
     * Transaction tagger priority
     */
    private static final int transactionTaggerPriority = 50;

    /**
     * Local field to store tagging context.
     */
    private IxTaggerContext localTaggingContext;

    /**
     * Local field to store Transaction list
     */
    private List<IxbTransactionUnit> localTransactionList;

    /**
     * Property key whose comma-separated value lists the root element tags that never get a
     * transaction tag.
     */
    private final String WT_PROPERTIES_TRANSACTION_EXCLUSION_LIST = "wt.ixb.tag.transactionTag.exclude";

    /**
     * List of tags for which the transactionality tag should not be applied.
     */
    private HashSet<String> exclusionList = null;
    private IxbHandlersManager ixbHandlersManager = new IxbHandlersManager();
    /**
     * Static, so every tagger instance advances one shared round-robin position; it moves on each
     * time a new key is placed in a unit.
     */
    private static int currentTransactionUnit = 0;

    /**
     * The exclusion property is split on commas without trimming, so surrounding spaces stay part
     * of each tag name; if the property is absent, exclusionList stays null and nothing is
     * excluded.
     */
    public IxbTransactionTagger(IxTaggerContext taggingContext) throws WTException {
        super(transactionSupportedTagTypes, transactionTaggerName, transactionTaggerPriority, taggingContext);
        localTaggingContext = taggingContext;
        try {
            String propValue = WTProperties.getLocalProperties().getProperty(WT_PROPERTIES_TRANSACTION_EXCLUSION_LIST);

            if (propValue != null) {
                String[] exclTagList = propValue.split(",");
                exclusionList = new HashSet<String>(Arrays.asList(exclTagList));
            }

        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    @Override
    public IxTagType[] getDependentOnTags() {
        return new IxTagType[] { IxTagType.NEW_EXISTING };
    }

    @Override
    public IxTaggerType getTaggerType() {
        return IxTaggerType.SINGLE_OBJECT;
    }

    @Override
    public Boolean isTaggerEnable() {

        // The unit count is the ceiling of file count divided by batch size; for example, with 250
        // files and a batch size of 100, 250 / 100 gives 2 and the remainder 50 adds 1, giving 3
        // units.
        if (localTaggingContext.getImportFileCount() >= localTaggingContext.getIslandEnableFileCount()) {

            int transactionUnitsRequired =
                (int)(localTaggingContext.getImportFileCount() / Importer.IMPORT_BATCH_SIZE);

            if (localTaggingContext.getImportFileCount() % Importer.IMPORT_BATCH_SIZE > 0) {
                transactionUnitsRequired += 1;
            }

            localTransactionList = localTaggingContext.getTransactionUnitList();

            // The lock plus the empty check mean only the first tagger to get here fills the
            // shared list; each unit receives its list position as its number.
            synchronized (localTransactionList) {

                if (localTransactionList.isEmpty()) {

                    for (int units = 0; units < transactionUnitsRequired; units++) {
                        IxbTransactionUnit aTransactionUnit = new IxbTransactionUnit(localTransactionList.size());
                        localTransactionList.add(aTransactionUnit);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public IxTaggingStatus applyTag(IxTaggable taggable) throws WTException {

        // 1. Remove existing transaction tag from object
        removeExistingTransactionTag(taggable);

        // This threshold uses the new-object count, not the file count used in isTaggerEnable, so
        // the old tag is removed and no new one is applied.
        if (localTaggingContext.getNewObjectCount() < localTaggingContext.getIslandEnableFileCount()) {
            return IxTaggingStatus.TAGGING_SUCCESS;
        }

        // 2. Get object identifier
        IxTag aTag = taggable.getTag(IxTagType.NEW_EXISTING);
        // Only objects tagged "New", or with no NEW_EXISTING tag at all, continue.
        if (aTag != null && !"New".equals(aTag.getValue())) {
            return IxTaggingStatus.TAGGING_SUCCESS;
        }

        // check import priority
        IxbDocument document = getDocument(taggable);
        IxbElement root = document.getRootElement();
        String docTag = "";
        int tagImportPriority = -1;
        if (root != null) {
            docTag = root.getTag();
            // An object whose root tag has a registered importer but no NEW_EXISTING tag is left
            // untagged. Priorities above this tagger's own priority of 50 are reset to -1, so only
            // priorities up to 50 can be used as a grouping key.
            ElementImporter elementImporter = ixbHandlersManager.getElementImporter(docTag, IxbHelper.STANDARD_DTD);
            if (elementImporter != null) {
                if (aTag == null) {
                    return IxTaggingStatus.TAGGING_SUCCESS;
                }
                tagImportPriority = elementImporter.getImportPriority();
            }
            // if priority is more than transactionality then make it default -1
            if (tagImportPriority > transactionTaggerPriority) {
                tagImportPriority = -1;
            }
        }
        if (exclusionList != null && exclusionList.contains(docTag)) {
            // tag is excluded, nothing to do
            return IxTaggingStatus.TAGGING_SUCCESS;
        }
        String objectIdentifier = document.getValue("masterUfid");

        localTransactionList = localTaggingContext.getTransactionUnitList();
        // 3. Find or assign the transaction unit for the object identifier, or else for the import priority
        IxbTransactionUnit aTransactionUnit;
        // Objects with the same masterUfid value always land in the same unit. Without an
        // identifier, the priority number as a string is the key, so all objects of one priority
        // share a unit.
        if (objectIdentifier != null) {
            aTransactionUnit = updateTransactionUnit(objectIdentifier);
            applyTag(aTransactionUnit, taggable);

            // The unit's count is raised only after the tag has been applied.
            aTransactionUnit.incrementCount();
        } else if (tagImportPriority != -1) {
            aTransactionUnit = updateTransactionUnit(String.valueOf(tagImportPriority));
            applyTag(aTransactionUnit, taggable);

            aTransactionUnit.incrementCount();
        }
        return IxTaggingStatus.TAGGING_SUCCESS;
    }

    private void removeExistingTransactionTag(IxTaggable taggable) throws WTException {
        IxTagType transactionTagType = IxTagType.TRANSACTIONALITY;
        IxTag existingTransactionTag = taggable.getTag(transactionTagType);
        if (existingTransactionTag != null) {
            taggable.removeTagOfType(transactionTagType);
        }
    }

    /**
     * The method synchronizes on this tagger and also on the list, because other taggers reach the
     * same list through the shared context.
     */
    private synchronized IxbTransactionUnit updateTransactionUnit(String objectIdentifier) {

        IxbTransactionUnit aTransaction = null;

        synchronized (localTransactionList) {
            // Search according to object identifier in the Transaction list
            aTransaction = contains(localTransactionList, objectIdentifier);

            // If not found, put the object identifier into the next unit as per round robin
            if (aTransaction == null) {

                // If round robin yields no unit, a new unit numbered by the current list size is
                // appended and receives the key.
                aTransaction = getNextEligibleTU(localTransactionList);
                if (aTransaction == null) {
                    aTransaction = new IxbTransactionUnit(localTransactionList.size());
                    localTransactionList.add(aTransaction);
                }
                aTransaction.add(objectIdentifier);
            }

            return aTransaction;
        }
    }

    private IxbTransactionUnit contains(List<IxbTransactionUnit> tuList, String objectIdentifier) {

        IxbTransactionUnit aTransactionUnit = null;

        for (IxbTransactionUnit transactionUnit : tuList) {
            if (transactionUnit.contains(objectIdentifier)) {
                aTransactionUnit = transactionUnit;
                break;
            }
        }

        return aTransactionUnit;
    }

    private IxbTransactionUnit getNextEligibleTU(List<IxbTransactionUnit> tuList) {

        IxbTransactionUnit nextEligibleTU;

        // The modulus is the ceiling of new-object count divided by batch size. For example, 250
        // new objects with a batch size of 100 give 3; when the counter is 7, 7 % 3 = 1 picks the
        // second unit.
        int transactionUnitsRequired = (int)(localTaggingContext.getNewObjectCount() / Importer.IMPORT_BATCH_SIZE);

        if (localTaggingContext.getNewObjectCount() % Importer.IMPORT_BATCH_SIZE > 0) {
            transactionUnitsRequired += 1;
        }

        // Round Robin
        nextEligibleTU = tuList.get(currentTransactionUnit++ % transactionUnitsRequired);

        return nextEligibleTU;
    }

    private void applyTag(IxbTransactionUnit transactionUnit, IxTaggable taggable) throws WTException {
        // The tag value is the unit's transaction tag name; checkAndApplyTag from the base tagger
        // attaches the tag to the object.
        String transactionTagName = transactionUnit.getTransactionTagName();
        IxTag transactionTagNew = new DefaultIxTag(IxTagType.TRANSACTIONALITY, transactionTagName);
        checkAndApplyTag(taggable, transactionTagNew);
    }

}
