/*
 * Command-line utility that moves ad hoc access entries on Cabinets from the WNC_CONTAINER key to
 * the WNC_ACCESS_CONTROL key. main runs Server.start inside the method server through
 * RemoteMethodServer and turns the outcome into exit status 0 or 1. start queries every matching
 * WTAclEntry. Then, within one transaction, it removes each entry's permission set under the old
 * key, adds the same set under the new key, and updates the affected cabinets. Any exception rolls
 * the transaction back and reaches main as a failure.
 */
package wt.inf.team;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlServerHelper;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.WTAclEntry;
import wt.auth.Authentication;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.Cabinet;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class RemoveAdHocRulesWithContainerKey {

    /**
     * The nested class name is in binary form with "$", as the remote invoke call needs.
     */
    protected static final String SERVER_CLASSNAME = RemoveAdHocRulesWithContainerKey.class.getName() + "$Server";

    private static final int ERROR_STATUS = 1;
    private static final int OK_STATUS = 0;

    /**
     * Main method to invoke utility
     * @param args Extraneous arguments not used
     */
    public static void main(String[] args){

        int flg=OK_STATUS;
        try {
            Class[] argClasses = new Class[0];
            Object[] argValues = new Object[0];
            // Called before the remote call, and its return value is not used.
            Authentication.getUserName();
            RemoteMethodServer rms = RemoteMethodServer.getDefault();
            // Calls the static no-argument start method on the server side. Any exception it
            // throws is caught below and sets the error status.
            rms.invoke("start", SERVER_CLASSNAME, null, argClasses, argValues);
        }catch(Exception e){
            e.printStackTrace();
            flg= ERROR_STATUS;
        }finally{
            if (flg==OK_STATUS) {
                System.out.println();
                System.out.println("Successful!!! The utility has successfully removed all ad hoc acls against Cabinet with WNC_CONTAINER key");
                System.exit(0);
            }else{
                System.out.println();
                System.out.println("Failure!!! The utility encountered errors during execution. Please see method server log for more details");
                System.exit(1); //get a failure code by returning a non-zero result
            }
        }
    }

    /**
     * Class whose start method gets executed on the server
     */
    public static class Server implements RemoteAccess {

        private static final Logger logger = LogR.getLogger("wt.inf.team.RemoveAdHocRulesWithContainerKey");

        public static void start()throws WTException {

            QuerySpec qs_aclentry_candidate = new QuerySpec();
            qs_aclentry_candidate.appendClassList(WTAclEntry.class,  true);

            // The index array {0} ties each condition to the first and only class in the query's
            // class list.
            qs_aclentry_candidate.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.classname", "=",
                Cabinet.class.getName()), new int[]{0});

            qs_aclentry_candidate.appendAnd();

            qs_aclentry_candidate.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=",AdHocAccessKey.WNC_CONTAINER.toString()), new int[]{0});

            WTCollection wtc_aclEntry_candidates = new WTArrayList ();

            WTSet wts_cab = new WTHashSet();

            // The query runs before the transaction starts, so the candidate list is fixed before
            // any change is made.
            PersistenceServerHelper.manager.query(qs_aclentry_candidate, (ResultProcessor)wtc_aclEntry_candidates);

            Transaction trx = new Transaction();
            boolean fg_innerTrx=true;

            try{

                trx.start();

                Iterator wtitr_candidates = wtc_aclEntry_candidates.persistableIterator();

                while (wtitr_candidates.hasNext()) {

                    WTAclEntry wta_singleEntry = (WTAclEntry)wtitr_candidates.next();

                    if(logger.isInfoEnabled()) {
                        logger.info("Modifiying ACL Entry: " +wta_singleEntry);
                    }

                    AccessPermissionSet apm_existingpermissions = wta_singleEntry.getPermissionSet();

                    Cabinet cabinetThatNeedsToBeModified = (Cabinet) wta_singleEntry.getAclReference().getObject();

                    // The set holds each cabinet once, so a cabinet with several matching entries
                    // is updated only once below.
                    wts_cab.add(cabinetThatNeedsToBeModified);

                    AccessControlServerHelper.manager.removePermissions(cabinetThatNeedsToBeModified, wta_singleEntry.getPrincipalReference(), apm_existingpermissions, AdHocAccessKey.WNC_CONTAINER);
                    // The same principal and permission set are moved from the WNC_CONTAINER key
                    // to the WNC_ACCESS_CONTROL key on the same cabinet.
                    AccessControlServerHelper.manager.addPermissions(cabinetThatNeedsToBeModified, wta_singleEntry.getPrincipalReference(), apm_existingpermissions, AdHocAccessKey.WNC_ACCESS_CONTROL);
                }

                // The update is skipped when no entries matched, so an empty run commits without
                // an update.
                if(wts_cab.size()>0)
                    PersistenceServerHelper.manager.update(wts_cab, false);

                trx.commit();
                trx = null;
                // The flag is cleared only after commit succeeds, so the finally block rolls back
                // whenever start leaves by an exception.
                fg_innerTrx = false;

            }finally{
                if(fg_innerTrx){
                    trx.rollback();
                    trx=null;
                }
            }
        }
    }
}
