package wt.sandbox;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class specifies a single static method: <br/><br/>
 *
 * <code>
 * WTKeyedMap get(WTCollection input, WTContainerRef... containers)
 * </code><br/><br/>
 *
 * The input collection may be composed of object references or version references.
 * The containers argument is a varargs array of containers; when it is not empty,
 * only Interoperables in those containers are considered.<br/><br/>
 *
 * query:  <br/>
 * for each wt.sandbox.SandboxCheckoutLink object, link:
 * <ol>
 * <li>link.originalCopy is one of the identifiers in the input collection</li>
 * <li><strong>AND</strong> the branch of an Interoperable matches link.workingCopy</li>
 * </ol>
 */

 class GetSandboxToCheckedOutMap
 {
   private static final Logger logger;
 
   static 
   {
     try {
       // The logger is final and assigned only here, so a failure to obtain it aborts class
       // initialization instead of leaving it null.
       logger = LogR.getLogger(GetSandboxToCheckedOutMap.class.getName());
     } catch (Exception ex) {
       throw new ExceptionInInitializerError(ex);
     }
   }
 
   /**
    * @param input the identifiers of object instances, as object or version references
    * @param containers the containers to restrict the query to
    * @return WTKeyedMap a map whose keys are container references and whose values are the references found for them;
    *         the values hold version references if the input did.
    * @throws WTException
    */
   static WTKeyedMap get(WTCollection input, WTContainerRef... containers) throws WTException
   {
     logger.trace("Entering get => ");
     // Null or empty input returns an empty map without querying, so callers never get null.
     if ((input == null) || (input.size() == 0)) {
       return new WTKeyedHashMap();
     }
 
     int type = input.getKeyMask();
     int size = input.size();
     WTCollection actualInput;
     // Mask 2 marks version references; they are converted to object references (mask 1) so the
     // ids fed to the query match the original-copy column of the link.
     if (type == 2) {
       logger.debug("Input contains version refs, converting to object refs");
       actualInput = new WTHashSet(input, 1);
     } else {
       actualInput = input;
     }
     // The array is sized from the original input; the converted set is assumed to hold the same
     // number of ids.
     long[] oids = new long[size];
     actualInput.toArray(oids);
 
     // With no containers this array is empty and the query applies no container restriction.
     long[] containerOids = new long[containers.length];
     int i = 0;
     WTContainerRef[] containerArray = containers;
     int count = containerArray.length; for (int index = 0; index < count; index++) { WTContainerRef containerRef = containerArray[index];
       long l = ((ObjectIdentifier)containerRef.getKey()).getId();
       containerOids[(i++)] = l;
     }
 
     QuerySpec qs = constructQuery(oids, containerOids);
     QueryResult qr = PersistenceServerHelper.manager.query(qs);
     // The original mask is passed on so the values can be turned back into version references
     // when the input held them.
     WTKeyedMap result = processQueryResult(qr, type, size);
     return result;
   }
 
   private static QuerySpec constructQuery(long[] input, long[] containerIds)
     throws QueryException, WTException
   {
     logger.trace("Entering constructQuery => ");
 
     ClassViewExpression from = new ClassViewExpression(Interoperable.class);
     // The container IN criterion is attached to the Interoperable view only when at least one
     // container id is given.
     if (containerIds.length > 0)
       try {
         SearchCondition containerCriterion = new SearchCondition(QueryUtil.getCntrAttr(), "IN", new ArrayExpression(containerIds));
 
         from.setWhere(containerCriterion);
       } catch (WTPropertyVetoException wvx) {
         throw new QueryException(wvx);
       }
     QuerySpec qs = new QuerySpec();
     int join = qs.appendClassList(SandboxCheckoutLink.class, false);
     int fromLabel = qs.appendFrom(from);
 
     // Select order fixes the token layout read in processQueryResult: 0 class name, 1
     // original-copy id, 2 container class name, 3 container id.
     qs.appendSelect(QueryUtil.getOidClassAttr(), new int[] { fromLabel }, false);
     qs.appendSelect(QueryUtil.getSclOrigCopyRefAttr(), new int[] { join }, false);
     qs.appendSelect(QueryUtil.getCntrClassAttr(), new int[] { fromLabel }, false);
     qs.appendSelect(QueryUtil.getCntrAttr(), new int[] { fromLabel }, false);
 
     SearchCondition originalConstraint = new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "IN", new ArrayExpression(input));
 
     qs.appendWhere(originalConstraint, new int[] { join });
     qs.appendAnd();
     // Joins an Interoperable to the link by its branch id equal to the link's working copy, so
     // only working-copy versions match.
     SearchCondition checkOutConstraint = new SearchCondition(QueryUtil.getBranchIdAttr(), "=", QueryUtil.getSclWrkgCopyRefAttr());
 
     qs.appendWhere(checkOutConstraint, new int[] { fromLabel, join });
 
     if (logger.isDebugEnabled())
       logger.debug("Exiting constructQuery => " + qs.toString());
     return qs;
   }
 
   private static WTKeyedMap processQueryResult(QueryResult qr, int inputMask, int inputSize)
     throws WTException
   {
     WTKeyedMap result = new WTKeyedHashMap();
 
     while (qr.hasMoreElements()) {
       // Each row is an array in the select order of constructQuery.
       Object[] tokens = (Object[])(Object[])qr.nextElement();
 
       Class checkOutClass = null;
       Class checkInClass = null;
       try {
         checkOutClass = Class.forName((String)(String)tokens[0]);
         checkInClass = Class.forName((String)(String)tokens[2]);
       } catch (ClassNotFoundException x) {
         throw new WTException(x);
       }
       long checkOutId = ((BigDecimal)tokens[1]).longValue();
 
       // The key is the container reference, built from the container class and id columns.
       ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(checkInClass, ((BigDecimal)tokens[3]).longValue());
 
       ObjectReference checkInRef = ObjectReference.newObjectReference(oid);
 
       WTCollection checkOutColl = (WTCollection)result.get(checkInRef);
       if (checkOutColl == null) {
         // One set per container, sized to the input since a container can hold at most every
         // input object.
         checkOutColl = new WTHashSet(inputSize);
         result.put(checkInRef, checkOutColl);
       }
       ObjectIdentifier checkOutOid = ObjectIdentifier.newObjectIdentifier(checkOutClass, checkOutId);
 
       ObjectReference checkOutRef = ObjectReference.newObjectReference(checkOutOid);
 
       checkOutColl.add(checkOutRef);
     }
 
     // For version-reference input each value set is rebuilt with mask 2 so callers get the same
     // kind of reference they passed in.
     if (inputMask == 2) {
       WTKeyedMap resultVers = new WTKeyedHashMap();
       Set entries = result.entrySet();
       for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) { Object entry1 = iterator.next();
         WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)entry1;
         WTCollection checkOutColl = (WTCollection)entry.getValue();
         WTCollection checkOutCollVers = new WTHashSet(checkOutColl, 2);
 
         resultVers.put((Object)entry.getKey(), checkOutCollVers);
       }
       result = resultVers;
     }
     return result;
   }
 }
