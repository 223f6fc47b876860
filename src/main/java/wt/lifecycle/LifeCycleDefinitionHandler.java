/*
 * Applies a batch of add, replace and remove assertions that build or edit a life cycle template
 * tree inside one database transaction. The tree holds the template, its phase templates, ad hoc
 * ACL specs, criteria and the links among them. processLifeCycleTemplateTransaction reads the
 * batch's assertions twice. The first pass rejects unsupported operations and sends each
 * assertion, by the code from getTypeOfObject, to a process method that stores, modifies or
 * deletes objects or links. The second pass refreshes each persistent target and checks each
 * distinct one once for its link structure. Any exception becomes a TransactionResult, and the
 * finally block rolls back whenever commit was not reached.
 */
package wt.lifecycle;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AdHocAclSpec;
import wt.container.batch.AddAssertion;
import wt.container.batch.Assertion;
import wt.container.batch.AttributedRoleBatchContainer;
import wt.container.batch.RemoveAssertion;
import wt.container.batch.ReplaceAssertion;
import wt.container.batch.RoleBatchContainer;
import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Helper class that decodes a TransactionContainer.
 * 
 * processLifeCycleTemplateTransaction() iterates through the assertions,
 * identifies the kind of object or role batch container each one holds,
 * and calls the matching helper method to store, modify or delete the
 * corresponding objects and links.
 * 
 * After all assertions are processed, processLifeCycleTemplateTransaction()
 * calls validateAssertion() once for each persistent target object of the
 * same TransactionContainer instance. Everything runs in one transaction
 * which is rolled back on any failure.
 */

public final class LifeCycleDefinitionHandler {

   /**
    * Resource bundle name passed with a lifecycleResource key to every WTException this class
    * builds, so messages come from that bundle.
    */
   private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
   /**
    * Type codes returned by getTypeOfObject and switched on in processAssertion. Object codes and
    * link codes share one numbering. The two negative codes mark a target or association outside
    * the template tree, and processAssertion answers both with an exception.
    */
   private static final int LIFE_CYCLE_TEMPLATE=1;
   private static final int PHASE_TEMPLATE=2;
   private static final int AD_HOC_ACL_SPEC=4;
   private static final int CRITERION=5;
   private static final int PHASE_LINK=6;
   private static final int INITIAL_PHASE_LINK=7;
   private static final int PHASE_SUCCESSION_LINK=8;
   private static final int AD_HOC_ACL_LINK=10;
   private static final int DEFAULT_CRITERION_LINK=11;
   private static final int OTHER_BC_OBJECT=-1;
   private static final int OTHER_RBC_OBJECT=-2;

   /**
    * Trace output follows each assertion through classification and processing. Debug output
    * records each exception before it is thrown or returned.
    */
   private static final Logger logger = LogR.getLogger("wt.lifecycle");
   
   private static final String SERVICE_NAME = "LifeCycleService";

   // the name of the association that links the Initial Phase to the 
   // LifeCycleTemplate
   private static final String INITIAL_PHASE =
       "wt.lifecycle.InitialPhase";
  
   static {
      //ensure that properties are loaded
      try {
         // Loading local properties when the class loads means a failure here surfaces as
         // ExceptionInInitializerError, so the class cannot be initialized and none of its methods
         // run.
         WTProperties.getLocalProperties();
      } catch (Throwable t) {
         if (logger.isDebugEnabled()){
           logger.debug(t.getLocalizedMessage(),t);
           System.err.println(SERVICE_NAME + ": Error reading wt.lifecycle.* properties");
         }  
         throw new ExceptionInInitializerError(t);

      }
   }

   protected static boolean debug = false;


   /**
    * Runs the whole batch in one Transaction: first every assertion is pre-checked and applied,
    * then every persistent target is validated, then the transaction commits. The result is null
    * after a commit. On any exception it is a TransactionResult holding the count of assertions
    * finished in the current pass and the exception, wrapped in a WTException if it was of another
    * type.
    */
   protected static TransactionResult processLifeCycleTemplateTransaction(TransactionContainer batch) {

       Transaction trx = new Transaction();
       
       int numFailed = 0;
       
       try {
           // The transaction starts before the first write, so all stores, modifies and deletes
           // below commit or roll back together.
           trx.start();
           
           // processing all assertions first
           Enumeration enum1 = batch.getAssertions();
           // Counts assertions completed in this pass. If the third assertion throws, the count is
           // 2, and that number goes into the TransactionResult.
           numFailed = 0;
           while (enum1.hasMoreElements()) {
               Assertion assertion = (Assertion)enum1.nextElement();
               if (logger.isTraceEnabled()) {                  
                   logger.trace("----------------Assertion number " + numFailed + " is named: " + assertion);
                   logger.trace("Assertion type: " + Assertion.class.getName());
                   if (assertion.getContainer() instanceof RoleBatchContainer) {
                       logger.trace("RoleBatchContainer name: " + ((RoleBatchContainer)assertion.getContainer()).getAssociationName() );
                   } else {
                       logger.trace("Target class name: " + assertion.getTarget().getClass());
                   }
               }
               // preValidateAssertion runs before processAssertion so an unsupported replace or
               // remove is rejected before that assertion writes anything.
               LifeCycleDefinitionHandler.preValidateAssertion(assertion);
               LifeCycleDefinitionHandler.processAssertion(assertion);
               // Reached only when both calls returned, so a throwing assertion is not counted.
               numFailed++;
           }

           // Validation waits until every assertion is applied because a phase template is only
           // complete once all its links exist. A phase added before its succession link would
           // otherwise fail the successor check.
           if (logger.isTraceEnabled()) {
               logger.trace("--------------------------------------------------");
               logger.trace("----Starting to validate what was built-----------");
               logger.trace("--------------------------------------------------");
           }

           // now verifying all objects previously added
           Hashtable verifiedObjects = new Hashtable();
           // A fresh enumeration is taken because the first pass used up the earlier one. The
           // counter restarts so a failure here reports how far validation got.
           enum1 = batch.getAssertions();
           numFailed = 0;
           while (enum1.hasMoreElements()) {
               Assertion a = (Assertion)enum1.nextElement();
               Object target = a.getTarget();
               // Refreshing reloads the object from the database, so validation sees the state
               // left by this transaction's writes rather than the in-memory copy from the batch.
               if (PersistenceHelper.isPersistent(target))
                   target = PersistenceHelper.manager.refresh((Persistable)target);

               if (logger.isTraceEnabled()) {
                   logger.trace("----------------Assertion number " + numFailed + " is named: " + a);
                   logger.trace("Assertion type: " + Assertion.class.getName());
                   if (a.getContainer() instanceof RoleBatchContainer) {
                       logger.trace("RoleBatchContainer name: " + ((RoleBatchContainer)a.getContainer()).getAssociationName() );
                   } else {
                       logger.trace("Target class name: " + a.getTarget().getClass());
                   }
                   logger.trace("Is persistent?:  " + PersistenceHelper.isPersistent(target));
               }
               // Only persistent targets are validated. A target that is not persistent at this
               // point is skipped.
               if (PersistenceHelper.isPersistent(target)) {
                   if (verifiedObjects.get(target) == null) {
                       LifeCycleDefinitionHandler.validateAssertion(target);
                       verifiedObjects.put(target,target);
                   }
               }
               numFailed++;
           }

           // Setting trx to null after commit stops the finally block from rolling back a
           // committed transaction.
           trx.commit();
           trx = null;
           
       } catch (WTException e) {
           if (logger.isDebugEnabled()){
             logger.debug("Found an exception:" + e);
             logger.debug(e.getLocalizedMessage(),e);
           }  
          // A WTException goes back unchanged with the count. The finally block still rolls back
          // because trx is not null here.
          return new TransactionResult(numFailed,e);
       } catch (Exception ex) {
           if (logger.isDebugEnabled()){
             logger.debug("Found an exception:" + ex);
             logger.debug(ex.getLocalizedMessage(),ex);
           }  
          // Any other exception is wrapped in a WTException, so callers receive one exception type
          // in the TransactionResult.
          return new TransactionResult(numFailed,new WTException(ex));
       } finally {
           // Runs on every exit. It rolls back whenever commit was not reached, including the two
           // early returns above.
           if (trx != null) trx.rollback();
       }

       return null;
   }

   /**
    * Helper method that will validate the new assertion's semantics
    */
   private static void  preValidateAssertion(Assertion a) throws WTException {

       Persistable p = null;

       // For a link assertion the container is a RoleBatchContainer and the rule depends on the
       // association name. Replace is rejected for every association, and remove is rejected for
       // the InitialPhase association. For a plain object assertion, only removing a
       // LifeCycleTemplate is rejected. Every other combination passes through.
       if (a.getContainer() instanceof RoleBatchContainer) {
           String roleName = ((RoleBatchContainer)a.getContainer()).getAssociationName();
           if (a instanceof ReplaceAssertion) {
               WTException we = new WTException(RESOURCE,lifecycleResource.REPLACE_LINK_NOT_SUPPORTED,null);  // replace operation is not supported
               if (logger.isDebugEnabled()){
                 logger.debug(we.getLocalizedMessage(),we);
               }  
               throw we;
           } else if (a instanceof RemoveAssertion && roleName.equals(INITIAL_PHASE)) {
               WTException we = new WTException(RESOURCE,lifecycleResource.REPLACE_LINK_NOT_SUPPORTED,null);  // remove operation is not supported on this type
               if (logger.isDebugEnabled()){
                 logger.debug(we.getLocalizedMessage(),we);
               }  
               throw we;
           }
       } else if (a.getTarget() instanceof LifeCycleTemplate &&
                  a instanceof RemoveAssertion) {
           WTException we = new WTException(RESOURCE,lifecycleResource.REMOVE_TEMPLATE_NOT_SUPPORTED,null);  // remove operation is not supported on the Template
           if (logger.isDebugEnabled()){
             logger.debug(we.getLocalizedMessage(),we);
           }  
           throw we;
       }
   }
 
   /**
    * Unmarshalls object by object or RoleBatchContainer from Assertion and
    * calls appropriate processing method. Throws an exception if either unknown 
    * BatchContainer class is submitted or if RoleBatchContainer of unknown
    * type is specified in Assertion.
    */
   private static void processAssertion(Assertion a) throws WTException {

       // Link codes come from the container's association name and object codes from the target's
       // class. Each code returned by getTypeOfObject has its own case. The two outside-the-tree
       // codes throw, which aborts the batch through the caller's catch.
       switch (LifeCycleDefinitionHandler.getTypeOfObject(a)) {
           case PHASE_LINK:
               LifeCycleDefinitionHandler.processPhaseLink(a);
               break;
           case INITIAL_PHASE_LINK:
               LifeCycleDefinitionHandler.processInitialPhaseLink(a);
               break;
           case PHASE_SUCCESSION_LINK:
               LifeCycleDefinitionHandler.processPhaseSuccessionLink(a);
               break;
           case AD_HOC_ACL_LINK:
               LifeCycleDefinitionHandler.processAdHocAclLink(a);
               break;
           case DEFAULT_CRITERION_LINK:
               LifeCycleDefinitionHandler.processDefaultCriterionLink(a);
               break;
           case LIFE_CYCLE_TEMPLATE:
               LifeCycleDefinitionHandler.processLifeCycleTemplate(a);
               break;
           case PHASE_TEMPLATE:
               LifeCycleDefinitionHandler.processPhaseTemplate(a);
               break;
           case AD_HOC_ACL_SPEC:
               LifeCycleDefinitionHandler.processAdHocAclSpec(a);
               break;
           case CRITERION:
               LifeCycleDefinitionHandler.processCriterion(a);
               break;
           case OTHER_RBC_OBJECT:
               throw new WTException(RESOURCE,lifecycleResource.NOT_A_TEMPLATE_LINK,null);  // this LC object is not
               // part of LifeCycleTemplate object tree. 
               // Can't update another object group assertion 
           case OTHER_BC_OBJECT:
               throw new WTException(RESOURCE,lifecycleResource.NOT_A_TEMPLATE_OBJECT,null);  // this LC object is not
               // part of LifeCycleTemplate object tree. 
               // Can't update other objects using assertions
           default:
               break;
       }
   }

   /**
    * Determines the type of the object represented by the assertion argument
    * All allowed object types must be listed in the switch statement
    */
   private static int getTypeOfObject(Assertion a) {

       // The container is checked before the target, so a link assertion is classified by its
       // association even when its target is a phase template. A PhaseLink add whose target is a
       // PhaseTemplate yields PHASE_LINK, not PHASE_TEMPLATE.
       if (a.getContainer() instanceof RoleBatchContainer) {
           if (logger.isTraceEnabled()) {
              logger.trace("Found a RoleBatchContainer");
           }
           String roleName = ((RoleBatchContainer)a.getContainer()).getAssociationName();
           // Most associations are matched by their link class name. The initial phase association
           // has no link class here and is matched by the INITIAL_PHASE string.
           if (roleName.equals(PhaseLink.class.getName())) {
               return LifeCycleDefinitionHandler.PHASE_LINK;
           } else if (roleName.equals(INITIAL_PHASE)) {
               return LifeCycleDefinitionHandler.INITIAL_PHASE_LINK;
           } else if (roleName.equals(PhaseSuccession.class.getName())) {
               return LifeCycleDefinitionHandler.PHASE_SUCCESSION_LINK;
           } else if (roleName.equals(AdHocAclLink.class.getName())) {
               return LifeCycleDefinitionHandler.AD_HOC_ACL_LINK;
           } else if (roleName.equals(DefaultCriterion.class.getName())) {
               return LifeCycleDefinitionHandler.DEFAULT_CRITERION_LINK;
           } else {
               return LifeCycleDefinitionHandler.OTHER_RBC_OBJECT;
           }
       } else {
           if (logger.isTraceEnabled()) {
              logger.trace("Found a BatchContainer");
           }
           // The instanceof tests run in order, and the first match decides the code. Any other
           // target class gets OTHER_BC_OBJECT.
           if (a.getTarget() instanceof LifeCycleTemplate) {
               return LifeCycleDefinitionHandler.LIFE_CYCLE_TEMPLATE;
           } else if (a.getTarget() instanceof PhaseTemplate) {
               return LifeCycleDefinitionHandler.PHASE_TEMPLATE;
           } else if (a.getTarget() instanceof AdHocAclSpec) {
               return LifeCycleDefinitionHandler.AD_HOC_ACL_SPEC;
           } else if (a.getTarget() instanceof Criterion) {
               return LifeCycleDefinitionHandler.CRITERION;
           } else {
               return LifeCycleDefinitionHandler.OTHER_BC_OBJECT;
           }
       }
   }

   /**
    * Marks the template and its master verified before persisting. An add stores only the
    * template. A replace modifies the template and then the master. A remove never gets here
    * because preValidateAssertion rejects it first.
    */
   private static void processLifeCycleTemplate(Assertion a) throws WTException {
       LifeCycleTemplate tc = (LifeCycleTemplate)a.getTarget();
       LifeCycleTemplateMaster tm = (LifeCycleTemplateMaster)tc.getMaster();

       try {
           if (logger.isTraceEnabled()) {
               logger.trace("Verifing Lifecycle master, Lifecycletemplate");
           }
           PersistenceHelper.setVerified(tm,true);
           PersistenceHelper.setVerified(tc,true);
       } catch (WTPropertyVetoException e) {
           if (logger.isDebugEnabled()){
             logger.debug(e.getLocalizedMessage(),e);
           }  
           throw new WTException(e);
       }

       if (a instanceof AddAssertion) {
           if (logger.isTraceEnabled()) {
              logger.trace("Storing LifeCycleTemplate");
           }
           LifeCycleTemplate tc1 = (LifeCycleTemplate) PersistenceHelper.manager.store(tc);
       } else if (a instanceof ReplaceAssertion) {
           LifeCycleTemplate tc1 = (LifeCycleTemplate) PersistenceHelper.manager.modify(tc);
           LifeCycleTemplateMaster tm1 = (LifeCycleTemplateMaster) PersistenceHelper.manager.modify(tm);
       }
   }

   /**
    * Add stores and replace modifies the phase template. Remove goes through deletePhaseTemplate,
    * which also deletes the ACL specs and criteria attached to it.
    */
   private static void processPhaseTemplate(Assertion a) throws WTException {
       PhaseTemplate pt = (PhaseTemplate)a.getTarget();

       try {
           if (logger.isTraceEnabled()) {
             logger.trace("Verifing Phase Template");
           }
           PersistenceHelper.setVerified(pt,true);
       } catch (WTPropertyVetoException e) {
           if (logger.isDebugEnabled()){
             logger.debug(e.getLocalizedMessage(),e);
           }  
           throw new WTException(e);
       }

       if (a instanceof AddAssertion) {
           PersistenceHelper.manager.store(pt);
       } else if (a instanceof ReplaceAssertion) {
           PersistenceHelper.manager.modify(pt);
       } else if (a instanceof RemoveAssertion) {
           LifeCycleDefinitionHandler.deletePhaseTemplate(pt);
       }
   }

   /**
    * Whether the spec has any roles decides its fate. On add, a spec without roles is not stored.
    * On replace, a spec without roles is deleted instead of modified. On remove, it is deleted
    * only if it was persisted, so removing a never-stored spec does nothing.
    */
   private static void processAdHocAclSpec(Assertion a) throws WTException {
       AdHocAclSpec sp = (AdHocAclSpec)a.getTarget();

       try {
           if (logger.isTraceEnabled()) {
               logger.trace("Verifying AdHocAclSpec");
           }
           PersistenceHelper.setVerified(sp, true);
       } catch (WTPropertyVetoException e) {
           if (logger.isDebugEnabled()){
             logger.debug(e.getLocalizedMessage(),e);
           }  
           throw new WTException(e);
       }

       // getRoles returns an enumeration, and one hasMoreElements call is enough to tell empty
       // from non-empty.
       boolean hasRoles = sp.getRoles().hasMoreElements();
       if (a instanceof AddAssertion) {
           if (hasRoles) {
               AdHocAclSpec sp1 = (AdHocAclSpec) PersistenceHelper.manager.store(sp);
           }
       } else if (a instanceof ReplaceAssertion) {
           if (hasRoles) {
               AdHocAclSpec sp1 = (AdHocAclSpec) PersistenceHelper.manager.modify(sp);
           } else {
               PersistenceHelper.manager.delete(sp);
           }
       } else if (a instanceof RemoveAssertion) {
           if (sp.getPersistInfo() != null && sp.getPersistInfo().isPersisted()) {
               PersistenceHelper.manager.delete(sp);
           }
       }
   }

   /**
    * Maps add, replace and remove straight onto store, modify and delete of the criterion after
    * marking it verified.
    */
   private static void processCriterion(Assertion a) throws WTException {
       Criterion cr = (Criterion)a.getTarget();

       try {
           if (logger.isTraceEnabled()) {
             logger.trace("Verifying Criterion");
           }
           PersistenceHelper.setVerified(cr,true);
       } catch (WTPropertyVetoException e) {
           if (logger.isDebugEnabled()){
             logger.debug(e.getLocalizedMessage(),e);
           }  
           throw new WTException(e);
       }

       if (a instanceof AddAssertion) {
           Criterion cr1 = (Criterion) PersistenceHelper.manager.store(cr);
       } else if (a instanceof ReplaceAssertion) {
           Criterion cr1 = (Criterion) PersistenceHelper.manager.modify(cr);
       } else if (a instanceof RemoveAssertion) {
           PersistenceHelper.manager.delete(cr);
       }
   }

   /**
    * Recovers linked objects specific for this Assertion from the
    * RoleBatchContainer. In case of AddAssertion, stores a new PhaseLink;
    * in case of RemoveAssertion, deletes the matching PhaseLinks.
    */
   private static void processPhaseLink(Assertion a) throws WTException {

       LifeCycleTemplate tc = null;
       Persistable toObj = null;
       PhaseTemplate pt = null;

       // The container's from object is the template and the assertion's target is the phase
       // template. The casts fail if the batch pairs them differently.
       tc = (LifeCycleTemplate)
            ((RoleBatchContainer)a.getContainer()).getFromObject();
       pt = (PhaseTemplate)((PhaseTemplate)a.getTarget());

       if (a instanceof AddAssertion) {
           PhaseLink pl = PhaseLink.newPhaseLink(tc,pt);
           try {
               if (logger.isTraceEnabled()) {
                   logger.trace("Verifying PhaseLink");
               }
               PersistenceHelper.setVerified(pl,true);
           } catch (WTPropertyVetoException e) {
               if (logger.isDebugEnabled()){
                 logger.debug(e.getLocalizedMessage(),e);
               }  
               throw new WTException(e);
           }
           PhaseLink pl1 = (PhaseLink) PersistenceHelper.manager.store(pl);
       } else if (a instanceof RemoveAssertion) {
           // Removal finds links by the template on the "template" role and the phase template on
           // the other side. Every match is deleted, and no match deletes nothing.
           QueryResult qresult = PersistenceServerHelper.manager.query(
               PhaseLink.class, tc, "template", pt);
           if (logger.isTraceEnabled()) {
               logger.trace("Found " + qresult.size() + " PhaseLink objects to be deleted");
           }
           PhaseLink pl;
           while (qresult.hasMoreElements()) {
               pl = (PhaseLink)qresult.nextElement();
               PersistenceHelper.manager.delete(pl);
           }
       }
   }

   /**
    * Processes INITIAL_PHASE link, which is simply a Template => Phase
    * relationship. 
    * For an AddAssertion it sets the reference field in the from object and
    * persists the from object through PersistenceServerHelper.manager.update().
    * Other assertion types are ignored.
   */ 
   private static void processInitialPhaseLink(Assertion a) throws WTException {

      try {
          // Assertions other than add do nothing. Replace and remove of this association are
          // already rejected by preValidateAssertion.
          if (a instanceof AddAssertion) {
           
               LifeCycleTemplate tc = (LifeCycleTemplate)((RoleBatchContainer) a.getContainer()).getFromObject();
               try {
                   if (logger.isTraceEnabled()) {
                       logger.trace("Verifying LifeCycleTemplate");
                   } 
                   PersistenceHelper.setVerified(tc,true);
               } catch (WTPropertyVetoException e) {
                   if (logger.isDebugEnabled()){
                     logger.debug(e.getLocalizedMessage(),e);
                   }  
                   throw new WTException(e);
               }               
               
               // The initial phase is kept as a reference field on the template, not as a separate
               // link row. The template is therefore written back with update after the field is
               // set, and the phase template must already have an identity for the reference.
               tc.setPhaseTemplateId(ObjectReference.newObjectReference(((PhaseTemplate)a.getTarget())));
               PersistenceServerHelper.manager.update(tc,false);
          }
      } catch (WTPropertyVetoException e) {
           if (logger.isDebugEnabled()){
             logger.debug(e.getLocalizedMessage(),e);
           }  
           throw new WTException(e);
      }
   }

   private static void processPhaseSuccessionLink(Assertion a) throws WTException {

       PhaseTemplate fromPhaseTemplate = null;
       PhaseTemplate targetPhaseTemplate = null;
       Transition name = null;

       // Phase succession assertions use a PhaseSuccessionContainer whose from object is the
       // predecessor phase. The target is an AssertionTarget that wraps the successor phase
       // together with an attribute map holding the transition.
       fromPhaseTemplate = (PhaseTemplate)
            ((PhaseSuccessionContainer)a.getContainer()).getFromObject();

       AttributedRoleBatchContainer.AssertionTarget target =
         (AttributedRoleBatchContainer.AssertionTarget)(a.getTarget());
       targetPhaseTemplate = (PhaseTemplate)target.getObject();

       try {
           if (logger.isTraceEnabled()) {
               logger.trace("Verifying fromPhaseTemplate, targetPhaseTemplate");
           }
           PersistenceHelper.setVerified(fromPhaseTemplate,true);
           PersistenceHelper.setVerified(targetPhaseTemplate,true);
       } catch (WTPropertyVetoException e) {
           if (logger.isDebugEnabled()){
             logger.debug(e.getLocalizedMessage(),e);
           }  
           throw new WTException(e);
       }
       // make sure that target objects are persistent
       if (!PersistenceHelper.isPersistent(fromPhaseTemplate)) 
           fromPhaseTemplate = (PhaseTemplate) PersistenceHelper.manager.store(fromPhaseTemplate);
       if (!PersistenceHelper.isPersistent(targetPhaseTemplate)) 
           targetPhaseTemplate = (PhaseTemplate) PersistenceHelper.manager.store(targetPhaseTemplate);

       if (a instanceof AddAssertion) {

           PhaseSuccession ps = PhaseSuccession.newPhaseSuccession(fromPhaseTemplate,targetPhaseTemplate);
           try {
               // The transition name is the first value in the attribute map. An empty map makes
               // next() throw NoSuchElementException, which reaches the generic catch in
               // processLifeCycleTemplateTransaction and rolls the batch back.
               ps.setName((Transition)((Map)target.getAttributeMap()).values().iterator().next());
               if (logger.isTraceEnabled()) {
                   logger.trace("Verifying PhaseSuccession");
               }
               PersistenceHelper.setVerified(ps,true);
           } catch (WTPropertyVetoException e) {
               if (logger.isDebugEnabled()){
                 logger.debug(e.getLocalizedMessage(),e);
               }  
               throw new WTException(e);
           }
           PhaseSuccession ps1 = (PhaseSuccession) PersistenceHelper.manager.store(ps);
       } else if (a instanceof RemoveAssertion) {

           // Removal matches on the predecessor key, the successor key and the transition name, so
           // only links of that transition between these two phases are deleted. The index 0
           // refers to PhaseSuccession, the only class in the query.
           QuerySpec qspec = new QuerySpec(PhaseSuccession.class);
           qspec.appendWhere(new SearchCondition(PhaseSuccession.class,
                "roleAObjectRef.key", "=", 
                fromPhaseTemplate.getPersistInfo().getObjectIdentifier()), new int[]{0});
           qspec.appendAnd();
           qspec.appendWhere(new SearchCondition(PhaseSuccession.class,
                "roleBObjectRef.key", "=",
                targetPhaseTemplate.getPersistInfo().getObjectIdentifier()), new int[]{0});
           qspec.appendAnd();
           qspec.appendWhere(new SearchCondition(PhaseSuccession.class,
                "name", "=",
                (Transition)((Map)target.getAttributeMap()).values().iterator().next()), new int[]{0});

           QueryResult qresult = PersistenceServerHelper.manager.query(qspec);
           if (logger.isTraceEnabled()) {
               logger.trace("Found " + qresult.size() + " PhaseSuccession objects to be deleted");
           }

           PhaseSuccession ps;
           while (qresult.hasMoreElements()) {
               ps = (PhaseSuccession)qresult.nextElement();
               PersistenceHelper.manager.delete(ps);
           }
       }
   }

   /**
    * Recovers linked objects specific to this AdHocAclSpec from the
    * RoleBatchContainer. In case of AddAssertion, stores a new AdHocAclLink
    * if the spec has roles; in case of RemoveAssertion, deletes the
    * matching AdHocAclLinks of a persistent spec.
    */
   private static void processAdHocAclLink(Assertion a) throws WTException {
       Persistable fromObj = null;
       PhaseTemplate pt = null;
       AdHocAclSpec acs = null;

       // The container's from object is the phase template and the target is the spec.
       pt = (PhaseTemplate)((RoleBatchContainer)a.getContainer()).getFromObject();
       acs = (AdHocAclSpec)((AdHocAclSpec)a.getTarget());

       if (a instanceof AddAssertion) {
           // A link is created only when the spec has roles, which matches processAdHocAclSpec
           // storing only such specs. A spec without roles gets no link on add.
           boolean hasRoles = acs.getRoles().hasMoreElements();
           if (hasRoles) {
               AdHocAclLink al = AdHocAclLink.newAdHocAclLink(pt,acs);
               try {
                   if (logger.isTraceEnabled()) {
                       logger.trace("Verifying AdHocAclLink");
                   }
                   PersistenceHelper.setVerified(al,true);
               } catch (WTPropertyVetoException e) {
                   if (logger.isDebugEnabled()){
                     logger.debug(e.getLocalizedMessage(),e);
                   }  
                   throw new WTException(e);
               }
               AdHocAclLink al1 = (AdHocAclLink) PersistenceHelper.manager.store(al);
           }

       } else if (a instanceof RemoveAssertion) {
           // Removal queries links only for a persistent spec, because a spec never stored can
           // have no stored links.
           if (acs != null && PersistenceHelper.isPersistent(acs)) {

               QueryResult qresult = PersistenceServerHelper.manager.query(
                   AdHocAclLink.class, pt, "thePhaseTemplate", acs);
               if (logger.isTraceEnabled()) {
                   logger.trace("Found " + qresult.size() + " AdHocAclLink objects to be deleted");
               }

               AdHocAclLink al;
               while (qresult.hasMoreElements()) {
                   al = (AdHocAclLink)qresult.nextElement();
                   PersistenceHelper.manager.delete(al);
               }

           }
       }
   }

   /**
    * Recovers linked objects specific to this Criterion from the
    * RoleBatchContainer. In case of AddAssertion, stores a new
    * DefaultCriterion; in case of RemoveAssertion, deletes the matching
    * DefaultCriterion links.
    */
   private static void processDefaultCriterionLink(Assertion a) throws WTException {
       PhaseTemplate fromObj = null;
       Criterion cr = null;

       fromObj = (PhaseTemplate)((RoleBatchContainer)a.getContainer()).getFromObject();
       cr = (Criterion)((Criterion)a.getTarget());

       // Unlike the other add paths, the link is stored first and the returned copy is then marked
       // verified.
       if (a instanceof AddAssertion) {
           DefaultCriterion dc = DefaultCriterion.newDefaultCriterion(fromObj,cr);
           DefaultCriterion dc1 = (DefaultCriterion) PersistenceHelper.manager.store(dc);
           try {
               if (logger.isTraceEnabled()) {
                   logger.trace("Verifying DefaultCriterion");
               }
               PersistenceHelper.setVerified(dc1,true);
           } catch (WTPropertyVetoException e) {
               if (logger.isDebugEnabled()){
                 logger.debug(e.getLocalizedMessage(),e);
               }  
               throw new WTException(e);
           }          
       } else if (a instanceof RemoveAssertion) {
           // Each matching DefaultCriterion is marked verified before deletion. No match deletes
           // nothing.
           QueryResult qresult = PersistenceServerHelper.manager.query(
               DefaultCriterion.class, fromObj, "thePhaseTemplate", cr);
           if (logger.isTraceEnabled()) {
               logger.trace("Found " + qresult.size() + " DefaultCriterion objects to be deleted");
           }

           DefaultCriterion dc;
           while (qresult.hasMoreElements()) {
               dc = (DefaultCriterion)qresult.nextElement();
               try {
                   if (logger.isTraceEnabled()) {
                       logger.trace("Verifying DefaultCriterion");
                   }
                   PersistenceHelper.setVerified(dc,true);
               } catch (WTPropertyVetoException e) {
                   if (logger.isDebugEnabled()){
                     logger.debug(e.getLocalizedMessage(),e);
                   }  
                   throw new WTException(e);
               }          
               PersistenceHelper.manager.delete(dc);
           }
       }
   }

   /**
    * Deletes all attached AdHocACLSpec and Criterion objects, as well as 
    * the PhaseTemplate object itself.
    */
   static void deletePhaseTemplate(PhaseTemplate pt) throws WTException {
       AdHocAclSpec acs;
       Criterion cr;

       QueryResult qresult = PersistenceServerHelper.manager.expand(pt,"aclSpec",AdHocAclLink.class,true);
       if (logger.isTraceEnabled()) {
           logger.trace("Found " + qresult.size() + " AdHocAclSpec objects to be deleted");
       }
       while (qresult.hasMoreElements()) {
           acs = (AdHocAclSpec)qresult.nextElement();
           PersistenceHelper.manager.delete(acs);
       }

       qresult = PersistenceServerHelper.manager.expand(pt,"criteria",DefaultCriterion.class,true);
       if (logger.isTraceEnabled()) {
           logger.trace("Found " + qresult.size() + " Criterion objects to be deleted");
       }
       while (qresult.hasMoreElements()) {
           cr = (Criterion)qresult.nextElement();
           PersistenceHelper.manager.delete(cr);
       }
       
       try {
           if (logger.isTraceEnabled()) {
               logger.trace("Verifying PhaseTemplate");
           }
           PersistenceHelper.setVerified(pt,true);
       } catch (WTPropertyVetoException e) {
           if (logger.isDebugEnabled()){
             logger.debug(e.getLocalizedMessage(),e);
           }  
           throw new WTException(e);
       }          

       PersistenceHelper.manager.delete(pt);
   }

   /**
    * Helper method that dispatches the validation of a PhaseTemplate,
    * AdHocAclSpec or Criterion after the transaction has been processed.
    * Other objects are not validated.
    */
   private static void validateAssertion(Object p) throws WTException {

       if (p instanceof PhaseTemplate) {
           LifeCycleDefinitionHandler.validatePhaseTemplate((PhaseTemplate)p);
       } else if (p instanceof AdHocAclSpec) {
           LifeCycleDefinitionHandler.validateAdHocAclSpec((AdHocAclSpec)p);
       } else if (p instanceof Criterion) {
           LifeCycleDefinitionHandler.validateCriterion((Criterion)p);
       }
   }

   /**
    * Helper method that validates the links of a PhaseTemplate after the
    * transaction involving it is processed.
    */
   private static void validatePhaseTemplate(PhaseTemplate pt) throws WTException {
       QuerySpec qc1;

       QueryResult qresvar = null;
       QueryResult qres = null;
       // 1.checking just that ONE PhaseLink object exists for this PhaseTemplate
       qres = PersistenceServerHelper.manager.expand(pt,"template",PhaseLink.class, true);
       if (logger.isTraceEnabled()) {
           logger.trace("Found " + qres.size() + " PhaseLink objects");
       }
       // Two templates give PHASE_IN_TWO_TEMPLATES and none gives PHASE_IN_NO_TEMPLATE. Only a
       // count of exactly 1 continues.
       if (qres.size() > 1) { // throw exception - too many PhaseLinks
           WTException we = new WTException(RESOURCE,lifecycleResource.PHASE_IN_TWO_TEMPLATES,null); // Invalid form of PhaseLink
           if (logger.isDebugEnabled()){
             logger.debug(we.getLocalizedMessage(),we);
           }  
           throw we;
       } else if (qres.size() == 0) {
           WTException we = new WTException(RESOURCE,lifecycleResource.PHASE_IN_NO_TEMPLATE,null); // Invalid form of PhaseLink
           if (logger.isDebugEnabled()){
             logger.debug(we.getLocalizedMessage(),we);
           }  
           throw we;
       }
       // The single template found is kept for the initial phase test in step 2.
       LifeCycleTemplate tc = (LifeCycleTemplate)qres.nextElement();

       // 2.checking that at most ONE NEXT predecessor link exists to this PhaseTemplate,
       // and that a missing predecessor is consistent with the template's initial phase
       qc1 = new QuerySpec(PhaseTemplate.class, PhaseSuccession.class);
       // The condition is on index 1, PhaseSuccession, so only NEXT transitions are counted. Links
       // of other transitions are ignored in steps 2 and 3.
       qc1.appendWhere(new SearchCondition(PhaseSuccession.class,
          "name", "=", Transition.NEXT),
          new int[]{1});
       qres = PersistenceServerHelper.manager.expand(
          pt, "predecessor", qc1, false);
       if (logger.isTraceEnabled()) {
           logger.trace("Found " + qres.size() + " PhaseSuccession.PREDECESSOR objects");
       }
       if (qres.size() > 1) { // throw exception - too many Predecessor links
           WTException we = new WTException(RESOURCE,lifecycleResource.PHASE_TWO_PREDECESSORS,null); // Invalid form of Predecessor link
           if (logger.isDebugEnabled()){
             logger.debug(we.getLocalizedMessage(),we);
           }  
           throw we;
       } else if (qres.size() == 0) {
           // A phase with no NEXT predecessor is rejected unless the template's initial phase
           // reference identifies this phase; only the initial phase may lack a predecessor.
           if (!tc.getPhaseTemplateId().getObjectId().equals(pt.getPersistInfo().getObjectIdentifier())) {
               WTException we = new WTException(RESOURCE,lifecycleResource.INVALID_PREDECESSOR,null); // Invalid form of Predecessor link
               if (logger.isDebugEnabled()){
                 logger.debug(we.getLocalizedMessage(),we);
               }  
               throw we;
           }
       }

       // 3. checking number of successors of this PhaseTemplate:
       // at most one, none for a final phase and one otherwise
       qc1 = new QuerySpec(PhaseTemplate.class, PhaseSuccession.class);
       qc1.appendWhere(new SearchCondition(PhaseSuccession.class,
          "name", "=", Transition.NEXT),
          new int[]{1});
       qres = PersistenceServerHelper.manager.expand(
          pt, "successor", qc1, false);
       if (logger.isTraceEnabled()) {
           logger.trace("Found " + qres.size() + " PhaseSuccession.SUCCESSOR objects");
       }
       // With a count of 2, the error is INVALID_SUCCESSOR. With 1 on a final phase, it is
       // INVALID_SUCCESSOR. With 0 on a non-final phase, it is MISSING_SUCCESSOR. Only 1 on a
       // non-final phase or 0 on a final phase passes.
       if (qres.size() > 1) { // throw exception - too many successor links
           WTException we = new WTException(RESOURCE,lifecycleResource.INVALID_SUCCESSOR,null); // Invalid form of Successor link
           if (logger.isDebugEnabled()){
             logger.debug(we.getLocalizedMessage(),we);
           }  
           throw we;
       } else if (qres.size() > 0 && pt.isFinalPhase()) {
           WTException we = new WTException(RESOURCE,lifecycleResource.INVALID_SUCCESSOR,null); // Unexpected Successor link
           if (logger.isDebugEnabled()){
             logger.debug(we.getLocalizedMessage(),we);
           }  
           throw we;
       } else if (qres.size() == 0 && !pt.isFinalPhase()) {
           WTException we = new WTException(RESOURCE,lifecycleResource.MISSING_SUCCESSOR,null); // Missing Successor link
           if (logger.isDebugEnabled()){
             logger.debug(we.getLocalizedMessage(),we);
           }  
           throw we;
       }
   }

   /**
    * Helper method that validates the links of an AdHocAclSpec after the
    * transaction involving it is processed.
    */
   private static void validateAdHocAclSpec(AdHocAclSpec adhocaclspec) throws WTException {
       QueryResult qresvar;
       /* 1.checking just that ONE or NO AdHocAclLink objects exists for this AdHocAclSpec */
       qresvar = PersistenceServerHelper.manager.expand(adhocaclspec,"thePhaseTemplate",AdHocAclLink.class, false);
       if (logger.isTraceEnabled()) {
           logger.trace("Found " + qresvar.size() + " AdHocAclLink objects");
       }
       if (qresvar.size() > 1) {
           throw new WTException(RESOURCE,lifecycleResource.ACL_SPEC_LINKED_TWICE,null); // Invalid form of AdHocAclLink
       }

   }

   /**
    * Helper method that validates the links of a Criterion after the
    * transaction involving it is processed.
    */
   private static void validateCriterion(Criterion criterion) throws WTException {
       QueryResult qresvar;
       /* 1.checking just that ONE DefaultCriterion objects exists for this Criterion */
       qresvar = PersistenceServerHelper.manager.expand(
          criterion,"thePhaseTemplate",DefaultCriterion.class, false);
       if (logger.isTraceEnabled()) {
           logger.trace("Found " + qresvar.size() + " DefaultCriterion objects");
       }
       if (qresvar.size() > 1) {
           throw new WTException(RESOURCE,lifecycleResource.CRITERION_LINKED_TWICE,null); // Invalid form of DefaultCriterion
       } else if (qresvar.size() == 0) {
           throw new WTException(RESOURCE,lifecycleResource.CRITERION_NOT_LINKED,null); // Invalid form of DefaultCriterion
       }
   }
}
