/*
 * Checks, when a transaction finishes, that the members of each affected family table carry
 * compatible authoring application version names. getValidator supplies one validator per
 * transaction and registers it as a commit listener. processStoreModify gathers the ids of stored
 * or modified generic and instance documents, and the setter flags tell finishTransaction which
 * operations skip the check. The check first narrows the affected family tables to those whose
 * distinct version names disagree. It then compares every member of those tables with the top
 * generic and throws one exception covering all conflicts.
 */
package wt.epm.familytable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMAuthoringAppVersion;
import wt.epm.EPMDocument;
import wt.epm.query.Query;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMNonoverridableConflictsRB;
import wt.epm.util.log.EPMLogger;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class AuthoringAppVersionValidator
        implements TransactionCommitListener
{
    /**
     * Identity key under which the per-transaction validator is kept in the transaction's global
     * map.
     */
    private static Object AUTHORING_APP_VERSION_VALIDATOR = new Object();

    private static final EPMLogger logger = EPMLogger.getLogger(AuthoringAppVersionValidator.class);
    
    private static final String PROPERTY = "wt.epm.familytable.validate.mandatory";

    /**
     * Read from the local properties once, when the class loads; stays true if they cannot be
     * read.
     */
    private static boolean mandatory = true;

    /**
     * Maps a version name to the set of names it is compatible with. All names in one set map to
     * that same set, so compatibility works by group and in both directions. A name that is not a
     * key is compatible with nothing.
     */
    private static Map<String, Set<String>> compatibleVersionNames;

    /**
     * Stands in for a missing authoring app version, both in the SQL null_value and in
     * getVersionName.
     */
    private static final String DEFAULT_PROE_VERSION = "J-01";

    private static final EPMAuthoringAppType PROE = EPMAuthoringAppType.toEPMAuthoringAppType("PROE");

    static {
        try {
            mandatory = WTProperties.getLocalProperties().getProperty(PROPERTY, true);
        }
        catch (IOException ignore) {
        }
        compatibleVersionNames = new HashMap<String, Set<String>>();
        compatibleVersionNames.put("J-01", new HashSet<String>(Arrays.asList("J-01")));
        compatibleVersionNames.put("J-03", new HashSet<String>(Arrays.asList("J-03", "L-01")));
        compatibleVersionNames.put("L-01", new HashSet<String>(Arrays.asList("J-03", "L-01")));
        compatibleVersionNames.put("L-03", new HashSet<String>(Arrays.asList("L-03", "L-05", "Creo-2")));
        compatibleVersionNames.put("L-05", new HashSet<String>(Arrays.asList("L-03", "L-05", "Creo-2")));
        compatibleVersionNames.put("Creo-2", new HashSet<String>(Arrays.asList("L-03", "L-05", "Creo-2")));
    }

    private boolean undoingCheckout = false;

    private boolean checkingOut = false;

    private boolean doNotValidate = false;

    private boolean merging = false;

    /**
     * Object identifiers collected over the whole transaction. Because it is a set, a document
     * stored more than once is checked once.
     */
    private WTSet familyMembers;

    public AuthoringAppVersionValidator()
    {
        familyMembers = new WTHashSet();
    }
    
    public void setCheckoutInProgress()
    {
        checkingOut = true;
    }

    public void setUndoCheckoutInProgress()
    {
        undoingCheckout = true;
    }

    public void setDoNotValidate()
    {
        doNotValidate = true;
    }
    
    public void setMerging()
    {
        merging = true;
    }


    /**
     * Keeps only EPMDocuments that are generic or instance and whose authoring application equals
     * PROE.
     */
    public void processStoreModify(WTCollection oids) throws WTException
    {
        for (Iterator i=oids.subCollection(EPMDocument.class).persistableIterator(); i.hasNext();) {
            EPMDocument document = (EPMDocument)i.next();
            if ((document.isGeneric() || document.isInstance()) && PROE.equals(document.getAuthoringApplication())) { 
                familyMembers.add(PersistenceHelper.getObjectIdentifier(document));
            }
        }
    }

    /**
     * For each conflicting family table, every member, the top generic included, is compared with
     * the top generic's version name. One error per table is attached to the first member in its
     * list, carrying the display names of the incompatible members and of the top generic. All
     * errors are raised together in a single exception.
     */
    private void checkAuthoringAppVersion() throws WTException
    {
        Set<Number> conflictFamilyTables = findFamiliesWithConflicts(familyMembers);
        if (conflictFamilyTables.isEmpty()) return;
        EPMNonoverridableConflicts conflicts =
            new EPMNonoverridableConflicts(EPMNonoverridableConflicts.ValidationException.class);
        for (Iterator i=getFamilyMembers(conflictFamilyTables).entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            List members = (List) entry.getValue();
            EPMDocument topGeneric = getTopGeneric(members);
            boolean conflictFound = false;
            Collection versionNames = new ArrayList();
            for (Iterator j=members.iterator(); j.hasNext();) {
                EPMDocument instance = (EPMDocument)j.next();
                if (!isCompatibleAuthoringAppVersionName(topGeneric, instance)) {
                    String instanceName = IdentityFactory.getDisplayIdentity(instance).toString();
                    versionNames.add(instanceName);
                    if (!conflictFound) {
                        logger.error("Neutral data version conflict. Top Generic is: "+
                            IdentityFactory.getDisplayIdentity(topGeneric).toString()+
                            " ("+topGeneric.getAuthoringAppVersion()+")");
                        conflictFound = true;
                    }
                    logger.error("Neutral data version conflict. Instance is: "+
                        IdentityFactory.getDisplayIdentity(instance).toString()+
                        " ("+instance.getAuthoringAppVersion()+")");
                }
            }
            if (conflictFound) {
                Object [] conflictingVersionNames = {versionNames, IdentityFactory.getDisplayIdentity(topGeneric).toString()};
                WTMessage wtm = new WTMessage(EPMNonoverridableConflictsRB.class.getName(),
                    "951", conflictingVersionNames);
                conflicts.addError((Persistable)members.get(0), wtm);
            }
        }
        if (conflicts.isConflicts()) {
            conflicts.throwException();
        }
    }

    /**
     * Runs two queries: first the family tables holding the collected documents, then the distinct
     * version names of all members of those tables, with a null version read as the default name.
     */
    private Set<Number> findFamiliesWithConflicts(WTSet familyMembers) throws WTException
    {
        if (familyMembers.isEmpty()) return Collections.emptySet();
        Query query = new Query(
            "SELECT distinct ft_ci.bid FROM wt.epm.structure.EPMContainedIn ft_ci " +
            "WHERE ft_ci.aid IN (:docs) ");
        query.setUseAuthorization(false);
        query.setParam("docs", familyMembers);
        List familyTables = query.executeList("ft_ci.bid");
        if (familyTables.isEmpty()) return Collections.emptySet(); 
        query = new Query(
            "SELECT distinct ci.bid, null_value(auth.versionName, '"+DEFAULT_PROE_VERSION+"') versionName " +
            "FROM ( wt.epm.EPMDocument doc , wt.epm.structure.EPMContainedIn ci, ), wt.epm.EPMAuthoringAppVersion auth, " +
            "left outer join auth.id = doc.authoringAppVersionReference.key.id " +
            "WHERE ci.bid IN ( :ft_ids ) ");
        query.setUseAuthorization(false);
        query.setParam("ft_ids", familyTables);
        // Groups the rows into family table id mapped to the collection of its version names.
        Map result = query.executeNoDistinct(Number.class, String.class, "ci.bid", "versionName");
        Set<Number> toValidate = new HashSet<Number>();
        for (Iterator i=result.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (!isCompatible((Collection<String>) entry.getValue())) {
                toValidate.add((Number) entry.getKey());
            }
        }
        return toValidate;
    }

    private Map<Number, Collection<EPMDocument>> getFamilyMembers(Set<Number> familyTableIds) throws WTException
    {
        Query query = new Query(
            "SELECT ci.bid, doc " +
            "FROM ( "+
            " wt.epm.EPMDocument doc , "+
            "wt.epm.structure.EPMContainedIn ci, "+
            ") " +
            "WHERE ci.bid IN (:fts) ");
        query.setUseAuthorization(false);
        query.setParam("fts", familyTableIds);
        return query.executeNoDistinct(Number.class, EPMDocument.class, "ci.bid", "doc");
    }

    private EPMDocument getTopGeneric(Collection<EPMDocument> familyMembers)
    {
        for (EPMDocument instance : familyMembers) {
            if (instance.isTopGeneric()) {
                return instance;
            }
        }
        return null;
    }

    /**
     * False when the top generic's version name is not in the table, so every member of such a
     * family is reported.
     */
    private static boolean isCompatibleAuthoringAppVersionName(EPMDocument topGeneric, EPMDocument member)
    {
        Set<String> compatibleNames = compatibleVersionNames.get(getVersionName(topGeneric));
        return compatibleNames != null && compatibleNames.contains(getVersionName(member));
    }

    private static String getVersionName(EPMDocument document)
    {
        EPMAuthoringAppVersion version = document.getAuthoringAppVersion();
        return version != null ? version.getVersionName() : DEFAULT_PROE_VERSION;
    }

    /**
     * A single distinct name always passes, even if it is not in the table. Otherwise the first
     * name's group must contain all the others. Example: {J-03, L-01} passes because J-03's group
     * holds both; {J-01, J-03} fails because J-01's group holds only J-01.
     */
    private static boolean isCompatible(Collection<String> versionNames)
    {
        if (1 == versionNames.size()) return true;
        Set<String> compatibleNames = compatibleVersionNames.get(versionNames.iterator().next());
        return compatibleNames != null && compatibleNames.containsAll(versionNames);
    }

    /**
     * Reuses the validator already stored for the current transaction. Otherwise it creates one,
     * registers it as a listener and stores it, so all calls in one transaction share the
     * collected documents and flags.
     */
    public static AuthoringAppVersionValidator getValidator() throws WTException
    {
        Map globalMap = Transaction.getGlobalMap();
        AuthoringAppVersionValidator validator = (AuthoringAppVersionValidator)globalMap.get(AUTHORING_APP_VERSION_VALIDATOR);
        if (null == validator) {
            validator = new AuthoringAppVersionValidator();
            Transaction.addTransactionListener(validator);
            globalMap.put(AUTHORING_APP_VERSION_VALIDATOR, validator);
        }
        return validator;
    }

    /* (non-Javadoc)
     * @see wt.pom.TransactionCommitListener#finishTransaction()
     */
    public void finishTransaction() throws WTException
    {
        // Runs only when the property enables it and the transaction is neither an undo checkout
        // nor marked to skip; a checkout skips it unless it is also a merge.
        if (mandatory && !undoingCheckout && !doNotValidate && (!checkingOut || merging)) {
            checkAuthoringAppVersion();
        }
    }


    /**
     * Nothing is done at commit, at rollback or before completion; the check runs in
     * finishTransaction.
     */
    public void notifyCommit()
    {}

    public void notifyRollback()
    {}

    public void beforeCompletion() throws WTException
    {}
}
