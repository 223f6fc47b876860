/*
 * Builds persistence queries and in-memory checks over family tables. Instances are related to
 * their generic through EPMContainedIn links, and checkout state is read through CheckoutLink.
 * wasMadeStandalone assembles one query from three joined tables plus two correlated subselects,
 * built by isCheckedOut and fromWorkingCopy. Each subselect gets its own alias prefix from
 * newSubSelect. checkFamilyFolders rejects an instance left outside a personal cabinet when its
 * generic is inside one, and the private helpers sort instance lists by containment in a generic's
 * master or by container solution.
 */
package wt.epm.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.epm.EPMDocument;
import wt.epm.EPMFamily;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMStructureHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.query.ClassAttribute;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressHelper;

/** Query and validation helpers for family tables: generics, their instances and
 *  the checkout state of both. <br>
 *
 *
 * @see EPMContainedIn
 */

public class FamilyUtility {

    /**
     * Resource bundle name; constructException pairs it with message key "112".
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    /**
     * The four role constants name only two columns. INSTANCE_ROLE and ORIGINAL_COPY_ROLE both
     * hold the role A id, and GENERIC_ROLE and WORKING_COPY_ROLE the role B id. So for
     * EPMContainedIn role A is the instance and role B the generic, while for CheckoutLink role A
     * is the original and role B the working copy.
     */
    private static final String INSTANCE_ROLE = "roleAObjectRef.key.id";
    private static final String GENERIC_ROLE = "roleBObjectRef.key.id";
    private static final String ORIGINAL_COPY_ROLE = "roleAObjectRef.key.id";
    private static final String WORKING_COPY_ROLE = "roleBObjectRef.key.id";
    /**
     * Selects the whole role B reference key rather than only its id, so each result row carries
     * usable working-copy references.
     */
    private static final String WORKING_COPY_KEY = "roleBObjectRef.key";
    /**
     * Column holding an object's own database id, matched against a CheckoutLink original in
     * isCheckedOut.
     */
    private static final String DATABASE_ID = "thePersistInfo.theObjectIdentifier.id";

    /**
     *Returns an OID for the Persistable.<br>
     * @param obj the Persistable
     * @return the OID for the Persistable
     **/
    public static ObjectIdentifier getOID(Persistable obj) {
        return PersistenceHelper.getObjectIdentifier(obj);
    }

    /**
     *Finds the family instances among the input working copies whose generic is checked out as well,
     *but whose working copy is no longer contained in that generic (neither its original nor its working copy).
     * @param instances the working copies of the family instances
     * @return the working copy keys of the instance and generic CheckoutLinks<br>
     *
     * @exception WTException
     **/
    public static QueryResult wasMadeStandalone(List instances) throws WTException {
        // An empty list returns an empty result without running any query.
        if (instances.size() == 0) {
            return new QueryResult();
        }
        QuerySpec filterSubSelect = new QuerySpec();
        filterSubSelect.setAdvancedQueryEnabled(true);
        //search only for those CheckoutLinks that have specific EPMDocument (workingCopy)
        
        int idxLink1 = filterSubSelect.appendClassList(CheckoutLink.class, false);
        
        // The table indexes fix the meaning of each table: link1 is the instance's checkout, the
        // containment link sits between the two, and link2 is the generic's checkout. The
        // subselect builders refer back to link1 and link2 by these indexes.
        int idxContainedIn = filterSubSelect.addClassList(EPMContainedIn.class, false);
        
        int idxLink2 = filterSubSelect.appendClassList(CheckoutLink.class, false);
        // Each row yields the instance's working copy first, then the generic's working copy.
        filterSubSelect.appendSelectReference(WORKING_COPY_KEY, idxLink1, true);
        filterSubSelect.appendSelectReference(WORKING_COPY_KEY, idxLink2, true);
        //Constrain to the list of input instances from the family
        WhereExpression instanceIdSelect = EPMQueryHelper.buildExpression(CheckoutLink.class, WORKING_COPY_ROLE, EPMQueryHelper.extractIds(instances));
        filterSubSelect.appendWhere(instanceIdSelect, idxLink1);
        filterSubSelect.appendAnd();
        //make the other tables in the class list join
        filterSubSelect.appendWhere(new SearchCondition(new ClassAttribute(CheckoutLink.class, ORIGINAL_COPY_ROLE), SearchCondition.EQUAL, new ClassAttribute(EPMContainedIn.class, INSTANCE_ROLE)), idxLink1, idxContainedIn);
        filterSubSelect.appendAnd();
        // Joins link2's original to the generic side of that same containment link, which ties
        // link2 to that family's generic.
        filterSubSelect.appendWhere(new SearchCondition(new ClassAttribute(CheckoutLink.class, ORIGINAL_COPY_ROLE), SearchCondition.EQUAL, new ClassAttribute(EPMContainedIn.class, GENERIC_ROLE)), idxLink2, idxContainedIn);
        filterSubSelect.appendAnd();
        
        
        // Keeps only rows whose generic original satisfies the checked-out subselect.
        WhereExpression exists = isCheckedOut(filterSubSelect, idxLink2);
        filterSubSelect.appendWhere(exists);
        filterSubSelect.appendAnd();
        // Drops rows where the instance's working copy is contained in the generic's original or
        // in its working copy. What remains are instance working copies detached from both.
        filterSubSelect.appendWhere(new NegatedExpression(fromWorkingCopy(filterSubSelect, idxLink1, idxLink2)));
        
        
        QueryResult qs = PersistenceHelper.manager.find(filterSubSelect);
        return qs;
        
    }
    
    
    
    
    /**
     * For each family found among the selected objects, enforces that instances of a generic
     * stored in a personal cabinet are stored in a personal cabinet too.
     */
    public static void checkFamilyFolders(Vector selectObjects) throws WTException {
        ObjectVector ov = new ObjectVector(selectObjects);
        QueryResult families = EPMFamily.findFamilies(new QueryResult(ov));
        //families is now a list of EPMFamily objects...
        while (families.hasMoreElements()) {
            EPMFamily epmf = (EPMFamily)families.nextElement();
            List l = epmf.getInstances();
            EPMDocument genericFromObject = (EPMDocument)epmf.getGeneric();
            // With no generic on the family, one is looked up from the first instance in that
            // instance's container, so this path needs a non-empty instance list.
            if (genericFromObject == null) {
                genericFromObject = (EPMDocument)l.get(0);
                genericFromObject = EPMFamily.getGeneric(genericFromObject,
                                                         genericFromObject.getContainerReference());
            }
            // The check runs only when the generic sits in a personal cabinet; a generic stored
            // elsewhere places no limit on its instances.
            boolean inPersonal = FolderHelper.inPersonalCabinet(genericFromObject);
            for (Iterator i = l.iterator(); i.hasNext(); ) {
                EPMDocument e = (EPMDocument)i.next();
                // The first instance outside a personal cabinet ends the whole scan with an
                // exception naming the instance, then the generic. Families after it are not
                // checked.
                if (inPersonal && !FolderHelper.inPersonalCabinet(e)) {
                    Object[] messageArgs = new Object[2];
                    messageArgs[0] = e.getDisplayIdentity();
                    messageArgs[1] = genericFromObject.getDisplayIdentity();
                    throw new WTException("wt.epm.util.EPMResource", EPMResource.INSTANCE_NOT_WITH_GENERIC_IN_PERSONAL_CABINET, messageArgs);
                }
            }
        }
    }



    //returns ExistsExpression containing the not exists clause
    private static ExistsExpression fromWorkingCopy(QuerySpec filterSubSelect, int idx1, int idx2) throws wt.query.QueryException {
        // define a subselect
        QuerySpec subSelect = newSubSelect("K");
        //create single table from table list in subselect
        int contained = subSelect.appendClassList(EPMContainedIn.class, false);
        //instance of the link is the working copy of the first CheckoutLink
        subSelect.appendSelectAttribute(INSTANCE_ROLE, contained, false);
        // Correlates with the outer query: the subselect's containment link must have the instance
        // working copy (link1 role B) as its instance. Passing the outer table expression and
        // alias is what lets the subselect refer to the outer row.
        subSelect.appendWhere(new SearchCondition(new ClassAttribute(EPMContainedIn.class, INSTANCE_ROLE), SearchCondition.EQUAL, new ClassAttribute(CheckoutLink.class, GENERIC_ROLE)),
                              new TableExpression[] { subSelect.getFromClause().getTableExpressionAt(contained), filterSubSelect.getFromClause().getTableExpressionAt(idx1) },
                              new String[] { subSelect.getFromClause().getAliasAt(contained), filterSubSelect.getFromClause().getAliasAt(idx1) });
        subSelect.appendAnd();
        // The parentheses keep the OR between the two generic alternatives from binding with the
        // preceding AND.
        subSelect.appendOpenParen();
        // First alternative: the generic side is the generic's original (link2 role A). The second
        // alternative below uses its working copy (link2 role B).
        subSelect.appendWhere(new SearchCondition(new ClassAttribute(EPMContainedIn.class, GENERIC_ROLE), SearchCondition.EQUAL, new ClassAttribute(CheckoutLink.class, INSTANCE_ROLE)),
                              new TableExpression[] { subSelect.getFromClause().getTableExpressionAt(contained), filterSubSelect.getFromClause().getTableExpressionAt(idx2) },
                              new String[] { subSelect.getFromClause().getAliasAt(contained), filterSubSelect.getFromClause().getAliasAt(idx2) });
        subSelect.appendOr();
        subSelect.appendWhere(new SearchCondition(new ClassAttribute(EPMContainedIn.class, GENERIC_ROLE), SearchCondition.EQUAL, new ClassAttribute(CheckoutLink.class, WORKING_COPY_ROLE)),
                              new TableExpression[] { subSelect.getFromClause().getTableExpressionAt(contained), filterSubSelect.getFromClause().getTableExpressionAt(idx2) },
                              new String[] { subSelect.getFromClause().getAliasAt(contained), filterSubSelect.getFromClause().getAliasAt(idx2) });
        subSelect.appendCloseParen();
        //execute EXISTS for subselect
        ExistsExpression exists = new ExistsExpression(subSelect);
        return exists;
    }
    
    /**
     * Returns an EXISTS over EPMDocument correlated with the CheckoutLink at the given index. It
     * holds when that link's original document also meets WorkInProgressHelper's condition built
     * with true.
     */
    private static ExistsExpression isCheckedOut(QuerySpec filterSubSelect, int checkouts) throws WTException {
        //deselect non checked-out instances
        QuerySpec subSelect = newSubSelect("M");
        int document = subSelect.appendClassList(EPMDocument.class, false);
        subSelect.appendSelectAttribute(DATABASE_ID, document, false);
        subSelect.appendWhere(new SearchCondition(new ClassAttribute(EPMDocument.class, DATABASE_ID), SearchCondition.EQUAL, new ClassAttribute(CheckoutLink.class, ORIGINAL_COPY_ROLE)),
                              new TableExpression[] { subSelect.getFromClause().getTableExpressionAt(document), filterSubSelect.getFromClause().getTableExpressionAt(checkouts) },
                              new String[] { subSelect.getFromClause().getAliasAt(document), filterSubSelect.getFromClause().getAliasAt(checkouts) });
        subSelect.appendAnd();
        subSelect.appendWhere(WorkInProgressHelper.getSearchCondition(EPMDocument.class, true));
        ExistsExpression exists = new ExistsExpression(subSelect);
        return exists;
    }
    
    /**
     * Builds an empty QuerySpec whose table aliases start with the given prefix, so subselect
     * tables get names apart from the outer query's. A vetoed prefix is rethrown as a
     * QueryException.
     */
    private static QuerySpec newSubSelect(String prefix) throws wt.query.QueryException {
        // define a subselect
        QuerySpec subSelect = new QuerySpec();
        try {
            subSelect.getFromClause().setAliasPrefix(prefix);
        } catch (wt.util.WTPropertyVetoException wpve) {
            throw new wt.query.QueryException(wpve);
        }
        return subSelect;
    }
    
    
    /**
     *  Throws the resource exception "112" for the given instance and generic.
          
      *  @exception WTException
     **/
    private static void constructException(EPMDocument instance, EPMDocument generic) throws WTException {
        // Arguments go instance first, generic second, and the method never returns normally.
        Object [] messageArgs = new Object[2];
        messageArgs[0] = instance.getDisplayIdentity();
        messageArgs[1] = generic.getDisplayIdentity();
        throw new WTException(EPMRESOURCE,"112",messageArgs);
    }
    
    
    //////// Sort family instances into bins ///////
    
    
    /**Returns the instances that are no longer contained in the master of the given checked-out generic.
     *
      * @throws WTException */
    @SuppressWarnings("rawtypes")
	private static ArrayList SBmadeStandaloneFrom(EPMDocument checkedOutGeneric, List selectInstancesEPMdocs) throws WTException {
        EPMDocument nextSource = null;
        ArrayList alToCheckout = new ArrayList();
        // An empty list returns an empty result without any navigation.
        if (selectInstancesEPMdocs.size() == 0)
            return alToCheckout;
        
        // Comparing masters rather than documents means containment in any iteration of the
        // generic counts as still contained.
        ObjectReference checkedOutGenericsMasterRef = checkedOutGeneric.getMasterReference();
        boolean deepEnough = true;
        for (Iterator i = selectInstancesEPMdocs.iterator(); i.hasNext(); ) {
            // Reset for each instance. It turns false once a containing document shares the
            // generic's master, which also stops reading that instance's results.
            deepEnough = true;
            //destination param is null so all structural destinations are collected.
            QueryResult qr = EPMStructureHelper.service.navigateContainedIn(nextSource = (EPMDocument)i.next(), null, true);
            while (qr.hasMoreElements() && deepEnough)
                if (((EPMDocument)qr.nextElement()).getMasterReference().equals(checkedOutGenericsMasterRef)) {
                    deepEnough = false;
                }
            // Example: an instance contained in the generic's current iteration is skipped. An
            // instance whose containing documents all have other masters, or that has none, is
            // added.
            if (deepEnough)
                alToCheckout.add(nextSource);
        }     
        return alToCheckout; 
      }
   //////// Sort family instances into bins ///////
    /**Returns the keys of the map (instances) that are no longer contained in the master of their mapped value (generic).
     *
      */
    @SuppressWarnings("rawtypes")
	private static ArrayList SBmadeStandalone(Map filteredTargetFiltered) throws WTException {
        EPMDocument nextSource = null;
        EPMDocument genericsClone = null;
        ArrayList alToCheckout = new ArrayList();
        if (filteredTargetFiltered.size() == 0)
            return alToCheckout;
          boolean isStandalone = false;
          
          // Each entry pairs an instance (key) with the generic to test against (value), so unlike
          // SBmadeStandaloneFrom each instance may have a different generic.
          for (Iterator i2 = filteredTargetFiltered.entrySet().iterator(); i2.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i2.next();
            nextSource = (EPMDocument)entry.getKey();
            genericsClone =   (EPMDocument)entry.getValue();
            ObjectReference targetCloneRef = genericsClone.getMasterReference();
            // Same rule as SBmadeStandaloneFrom: a match on the value's master marks the key as
            // still contained and ends its scan.
            isStandalone = true;
            QueryResult qr = EPMStructureHelper.service.navigateContainedIn(nextSource, null, true);
            while (qr.hasMoreElements() && isStandalone)
                if (((EPMDocument)qr.nextElement()).getMasterReference().equals(targetCloneRef)) {
                    isStandalone = false;
                }
            // Result order follows the map's iteration order.
            if (isStandalone)
                alToCheckout.add(nextSource);
        }
        return alToCheckout;
    }
    /**Returns the instances whose container is in the same solution as the given generic's container.
     *
      * @throws WTException */
    @SuppressWarnings("rawtypes")
	private static ArrayList filterForContainer(List selectInstances, WTContainerRef selectedGenericContainerRef)
        throws WTException { 
        // Keeps input order, and an empty input gives an empty list. An instance stays only when
        // EPMContainerHelper.isSameSolution accepts its container together with the generic's
        // container.
        ArrayList sameContext = new ArrayList();
        
        for (Iterator i = selectInstances.iterator(); i.hasNext(); ) {
        	EPMDocument pair = (EPMDocument)i.next();//document instances
            if (EPMContainerHelper.isSameSolution(selectedGenericContainerRef,
                                                (pair.getContainerReference()))){
                sameContext.add(pair);
            }
        }
        return sameContext;
    }
    @SuppressWarnings("unused")
	private static class ContainerPair{
        
        /**
         * Links one document to a family table.
         */
        public EPMDocument containedObj;
        public EPMFamilyTable container;
        
        public ContainerPair (EPMDocument obj, EPMFamilyTable familyTable){
            containedObj = obj;
            container = familyTable;
        }
      }
    private static class ContainedObjectList{
            /**
             * A container document with the documents found inside it.
             */
            public EPMDocument container;
            public ArrayList containedObjs;
            public ContainedObjectList( EPMDocument container ) {
                this.container = container;
                // The list starts empty, so entries can be added without a null check.
                this.containedObjs = new ArrayList();
            }
        }
}
