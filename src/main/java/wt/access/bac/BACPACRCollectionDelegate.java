/*
 * Collects the identifiers of each WTAclEntry whose acl reference matches an AccessPolicyRule, by
 * running one server-side query that joins the two classes and selects only the entry id. The
 * inner processor turns each result row into an ObjectIdentifier and adds it to a hash set, which
 * collect returns directly. Counts and timing are logged when the matching loggers are enabled.
 */
package wt.access.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.delegates.BACCollectionDelegate;

import org.apache.log4j.Logger;

import wt.access.AccessPolicyRule;
import wt.access.WTAclEntry;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * This class reads from PACR WTAclEntry and produces the collection of Object identifiers
 * (serializable)
 * @see com.ptc.windchill.bac.delegates.BACCollectionDelegate#collect(BACCollectionSpec)
 * 
 */
public class BACPACRCollectionDelegate implements BACCollectionDelegate {

    private static final String CLASSNAME = BACPACRCollectionDelegate.class.getName();
    
    private static final Logger log = LogR.getLogger(CLASSNAME);
    private static final Logger PERFORMANCE_LOGGER = LogR.getLogger(CLASSNAME + ".performance");

    @Override
    public WTCollection collect(BACCollectionSpec bacSpec) throws WTException {
        long startTime =System.currentTimeMillis();
        QuerySpec qs = new QuerySpec();
        qs.setQueryLimit(-1);
        int aclEntryIndex = qs.addClassList(WTAclEntry.class, false);
        qs.addClassList(AccessPolicyRule.class, false);
        // Only the entry's id is selected, so each result row holds a single column.
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", aclEntryIndex, false);
        String accessPolicyRuleClassAttrib = "aclReference.key.id";    
        // These are the class-list positions of WTAclEntry (0) and AccessPolicyRule (1), in the
        // order of the addClassList calls, and the join condition refers to them.
        int andIdx[] = {0, 1};
        // The join keeps only entries whose aclReference key id equals a rule's object id, so
        // entries without a matching rule are left out.
        qs.appendWhere(new SearchCondition(new ClassAttribute(WTAclEntry.class, accessPolicyRuleClassAttrib), "=",new ClassAttribute(AccessPolicyRule.class,"thePersistInfo.theObjectIdentifier.id")), andIdx);
        
        if (log.isDebugEnabled()) {
            log.debug("Query spec: "+qs.toString());
        }
        WTAclEntryOidProcessor resultProcessor = new WTAclEntryOidProcessor();
        // The processor receives the rows, and its set becomes the method's result.
        PersistenceServerHelper.manager.query(qs, resultProcessor);
        
        if (log.isInfoEnabled()) {
            log.info("Number of OIDs collected = "+resultProcessor.getAclEntrys().size());
        }
        
        if (PERFORMANCE_LOGGER.isDebugEnabled()) {
            // Elapsed milliseconds since the query was started.
            long endTime = System.currentTimeMillis() - startTime;
            StringBuilder perfMsg = new StringBuilder();
            perfMsg.append("collect: Time spent to collect "+resultProcessor.getAclEntrys().size()+" objects =");
            perfMsg.append(String.valueOf(endTime));
            perfMsg.append(" ms");
            PERFORMANCE_LOGGER.debug(perfMsg.toString());
        }
        
        return resultProcessor.getAclEntrys();

    }
    
    private class WTAclEntryOidProcessor implements ResultProcessor {
        private final WTHashSet aclEntrys = new WTHashSet();

        @Override
        public void addElement(Object element) throws WTException {
            // Column 0 of the row holds the entry id. Going through toString lets any numeric type
            // the query returns be parsed, while a non-numeric value throws NumberFormatException.
            long oid = Long.parseLong(((Object[])element)[0].toString());
            ObjectIdentifier identifier = ObjectIdentifier.newObjectIdentifier(WTAclEntry.class, oid);    
            // The set is a hash set, so an id seen twice is kept once.
            aclEntrys.add(identifier);
            if (log.isDebugEnabled()) {
                // Logs the first nine additions and then every hundredth set size, which keeps
                // debug output bounded on large results.
                if (aclEntrys.size()<10||(aclEntrys.size()%100)==0) {
                    log.debug(" Adding ObjectIdentifier: "+identifier+", set size = "+aclEntrys.size());
                }
            }
        }

        @Override
        public int size() {
            
            return 0;
        }

        /**
         * @return Returns the collected WTAclEntry identifiers.
         */
        public WTHashSet getAclEntrys() {
            return aclEntrys;
        }
    }

}
