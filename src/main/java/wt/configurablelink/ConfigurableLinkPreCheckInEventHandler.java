/*
 * Listens for WorkInProgressService multi-object events and acts only on PRE_CHECKIN. On that
 * event it reconciles ConfigurableRevisionLinks between each key object and its value object in
 * the event's target map. Links held by either object in role A are fetched in one query and
 * grouped per role-A object. Each key-side link is then paired with a value-side link of the same
 * type and role-B object. The handler updates attributes on pairs whose value-side link changed,
 * removes unmatched key-side links after recording delete history, removes the matched value-side
 * links, and re-points unmatched value-side links to the key object. It uses the three process
 * methods in a fixed order.
 */
package wt.configurablelink;

import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.services.ServiceEventListenerAdapter;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * An eventhandler for the WorkInProgressService.
 * Before check-in, the ConfigurableRevisionLinks of the objects being checked in
 * are reconciled with those of their counterparts: matching links are updated,
 * obsolete links are removed and new links are moved over.
 */
public class ConfigurableLinkPreCheckInEventHandler extends ServiceEventListenerAdapter {
    private static final Logger log =  LogR.getLogger(
            ConfigurableLinkPreCheckInEventHandler.class.getName());

    private static final Logger performancelog =
        LogR.getLogger("wt.configurablelink.ConfigurableLinkPreCheckInEventHandler.performance");

    private static final IdentifierFactory IDENTIFIER_FACTORY =
        (IdentifierFactory) DefaultServiceProvider.getService(IdentifierFactory.class, "logical");

    private static final TypeIdentifier configurableRevisionLinkType =
            IDENTIFIER_FACTORY.newWCTypeIdentifier(ConfigurableRevisionLink.class.getName());

    /**
     * The name is passed unchanged to ServiceEventListenerAdapter.
     */
    public ConfigurableLinkPreCheckInEventHandler(String name) {
        super(name);
    }

    /**
     * Handles WorkInProgressService events; only pre-checkin events are processed.
     *
     * @param event WorkInProgressServiceEvent
     * @throws WTException
     */
    @Override
    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
        if(log.isDebugEnabled()){
            log.debug("Event = "+event);
        }

        // Events of other kinds are ignored without error.
        if(!(event instanceof WorkInProgressServiceEvent)){
            if(log.isDebugEnabled()){
                log.debug("The event is not an instanceof WorkInProgressServiceEvent");
            }
            return;
        }
        WorkInProgressServiceEvent  m_event = (WorkInProgressServiceEvent)event;
        String type = m_event.getEventType();
        // Only PRE_CHECKIN is handled, so links are reconciled before the check-in is persisted.
        if(type.equals("PRE_CHECKIN")){
            processCheckInEvent(m_event);
        }
    }


    private void processCheckInEvent(WorkInProgressServiceEvent m_event) throws WTException {
        long tick = System.currentTimeMillis();
        // get the target -source objects map
        WTValuedMap targetToSources = m_event.getTargetMap();
        // Inverts the event map (value reference to key reference). processNewLinksForCheckIn uses
        // it to find the key object that a moved link should point to.
        WTValuedMap sourceToTargets = new WTValuedHashMap();
        WTHashSet newLinks = new WTHashSet();
        WTHashSet orphaned = new WTHashSet();
        WTHashSet deletedLinks = new WTHashSet();
        WTValuedHashMap updatedLinks = new WTValuedHashMap();

        //Get All ConfigurableLinks for all objects under checkin
        WTSet objs = new WTHashSet();
        objs.addAll(targetToSources.wtKeySet());
        WTSet sources = new WTHashSet();
        sources.addAll(targetToSources.wtValues());
        // A single query covers both sides for all objects, avoiding a query per object.
        WTKeyedHashMap allLinksForObjs = getConfigurableLinksFor(objs, sources);

        // get associations
        Iterator keys = objs.referenceIterator();

        //ConfigurableLinks Logic
        while (keys.hasNext()) {
            WTReference obj = (WTReference) keys.next();
            WTReference target = (WTReference) targetToSources.get(obj);

            sourceToTargets.put(target, obj);
            // Links whose role-A object is the map key; an object with no links gets an empty set.
            WTHashSet linksFromSourceORi = (WTHashSet) allLinksForObjs.get(obj);
            if(linksFromSourceORi == null){
                linksFromSourceORi  = new WTHashSet();
            }

            // Links whose role-A object is the map value for the same key.
            WTHashSet linksFromSourceTarget = (WTHashSet) allLinksForObjs.get(target);
            if(linksFromSourceTarget == null){
                linksFromSourceTarget  = new WTHashSet();
            }
            //Find all deleted links
            Iterator iter1 = linksFromSourceORi.persistableIterator();

            while(iter1.hasNext()){
                ConfigurableRevisionLink linkFromSource = (ConfigurableRevisionLink)iter1.next();
                ConfigurableRevisionLink matchFound = getMatchingLink(linkFromSource, linksFromSourceTarget);

                // A key-side link with no value-side counterpart is removed and recorded as
                // orphaned, so it gets delete history.
                if(matchFound == null ){
                    deletedLinks.add(linkFromSource);
                    orphaned.add(linkFromSource);
                }
                else{
                    // When a pair matches, the key-side link is kept and the value-side link is
                    // removed, because the key side already holds an equivalent link.
                    deletedLinks.add(matchFound);

                    // Only links updated more than once count as changed. For example, a matched
                    // link with update count 1 is removed without its attributes being copied.
                    if(matchFound.getPersistInfo().getUpdateCount() > 1) // Parameter/Path got updated/Target got updated
                    {
                        updatedLinks.put(linkFromSource, matchFound);
                    }
                }

            }

            //Find all New links that needs ro be created
            Iterator iter2 = linksFromSourceTarget.persistableIterator();
            while(iter2.hasNext()){
                ConfigurableRevisionLink linkFromTarget = (ConfigurableRevisionLink)iter2.next();
                ConfigurableRevisionLink matchFromSource = getMatchingLink(linkFromTarget, linksFromSourceORi);
                if(matchFromSource == null ){
                    // A value-side link with no key-side counterpart is not recreated:
                    // processNewLinksForCheckIn re-points the existing link to the key object.
                    newLinks.add(linkFromTarget);
                }
            }
        }

        // Attribute updates run first, while the matched value-side links in the map still exist;
        // they are removed afterwards by processDeleteForCheckIn.
        processUpdateLinksForCheckIn(updatedLinks);

        //Add history for deleted objects
        ConfigurableRevisionLinkHistoryHelper.addHistoryByDeleteOperation(orphaned);

        // Runs after the orphan history has been written, so history is recorded for links that
        // still exist.
        processDeleteForCheckIn(deletedLinks);

        //create new links
        processNewLinksForCheckIn(sourceToTargets, newLinks);

        // The summary is logged only when some links were found. Elapsed time is divided by 1000
        // using integer division, so anything under one second logs as 0.
        if(performancelog.isDebugEnabled() && allLinksForObjs.size() > 0 ){
            tick = (System.currentTimeMillis() - tick) / 1000;
            performancelog.debug("\n\n** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** **\n");
            performancelog.debug("** Performance statistics for checkin handler for Configurable Revision Link **");
            performancelog.debug("** Numbers of newly created links ** "+ newLinks.size());
            performancelog.debug("** Numbers of newly updtaed links ** "+updatedLinks.size());
            performancelog.debug("** Numbers of newly deleted links ** "+deletedLinks.size());
            performancelog.debug("** Total time taken to handle the check in event  ** "+String.valueOf(tick)+" sec ");
            performancelog.debug("\n** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** ** **\n\n");
        }
    }

    private WTKeyedHashMap getConfigurableLinksFor(WTSet objs , WTSet sources) throws WTException{

        //Add all objects passed in to a common set to get the references
        WTHashSet allObjs = new WTHashSet();
        allObjs.addAll(objs);
        allObjs.addAll(sources);
        allObjs.inflate();

        //Fetch All associations for roleA
        WTHashSet ref = new WTHashSet(10 , 2);
        // Only links whose role A is one of the given objects and whose type descends from
        // ConfigurableRevisionLink are returned.
        WTSet baseLinks1 = ConfigurableLinkHelper.service.getConfigurableLinks(allObjs, "roleAObject", configurableRevisionLinkType);

        WTKeyedHashMap result = new WTKeyedHashMap();
        baseLinks1.inflate();
        Iterator iter1 = baseLinks1.persistableIterator();
        while(iter1.hasNext()){
            ConfigurableRevisionLink cl = (ConfigurableRevisionLink)iter1.next();
            // The role-A references are collected and inflated together, so the later
            // getRoleAObject calls can group without a fetch per link.
            ref.add( cl.getRoleAObjectRef());
        }
        ref.inflate();

        iter1 = baseLinks1.persistableIterator();

        //Categorize the links per Target object reference
        while(iter1.hasNext()){
            ConfigurableRevisionLink cl = (ConfigurableRevisionLink)iter1.next();
            Persistable roleAObj = cl.getRoleAObject();
            // The result is keyed by the role-A object, with one set of links per object.
            WTHashSet links = (WTHashSet)result.get(roleAObj);
            if(links == null){
                links = new WTHashSet();
                result.put(roleAObj, links);
            }
            links.add(cl);
        }

        return result;
    }

    private void processDeleteForCheckIn(WTHashSet deletedLinks) throws WTException{

        long tick = System.currentTimeMillis();

        // An empty set skips the persistence call.
        if(deletedLinks.size() > 0 ){
            PersistenceServerHelper.manager.remove(deletedLinks);
        }

        if(performancelog.isDebugEnabled() ){

            tick = (System.currentTimeMillis() - tick) / 1000;
            performancelog.debug("Time taken for handling deletion of links "+String.valueOf(tick)+" sec ");
        }
    }

    private void processUpdateLinksForCheckIn(WTValuedHashMap linksToBeUpdated) throws WTException{

        long tick = System.currentTimeMillis();

        CopyConfigurableLinkAttributesHelper updateHelper = new CopyConfigurableLinkAttributesHelper();
        // The helper receives pairs mapping each key-side link to its matched value-side link.
        updateHelper.updateIBAValues(linksToBeUpdated);

        if(performancelog.isDebugEnabled()){
            tick = (System.currentTimeMillis() - tick) / 1000;
            performancelog.debug("Time taken for handling updation of links "+String.valueOf(tick)+" sec ");
        }
    }

    private void processNewLinksForCheckIn(WTValuedMap sourceToTargets, WTHashSet newLinks)throws WTException{

        long tick = System.currentTimeMillis();

        // Each link to move already exists, so it is re-pointed with setLinkedFrom and saved with
        // update rather than stored anew.
        if(newLinks.size() > 0 ){
            WTHashSet updatedLinks = new WTHashSet();
            Iterator iter2 = newLinks.persistableIterator();
            while(iter2.hasNext()){
                ConfigurableRevisionLink linkToCreate = (ConfigurableRevisionLink)iter2.next();
                ObjectReference toModifyRef = ObjectReference.newObjectReference(linkToCreate.getRoleAObject());
                // The link's role-A object is a map value; sourceToTargets returns its key
                // reference, which becomes the new role A.
                WTReference sourceRef = (WTReference)sourceToTargets.get(toModifyRef);
                Persistable sourceObj = sourceRef.getObject();

                try {
                    linkToCreate.setLinkedFrom((Iterated)sourceObj);
                } catch (WTPropertyVetoException e) {
                    // Veto and runtime failures are wrapped in WTException so the check-in event
                    // fails instead of continuing.
                    throw new WTException(e);
                }catch (WTRuntimeException e) {
                    throw new WTException(e);
                }
                updatedLinks.add(linkToCreate);
            }
            // Add history is recorded for the moved links before they are saved.
            ConfigurableRevisionLinkHistoryHelper.addHistoryByAddOperation(updatedLinks);
            PersistenceServerHelper.manager.update(updatedLinks);
        }
        if(performancelog.isDebugEnabled()){
            tick = (System.currentTimeMillis() - tick) / 1000;
            performancelog.debug("Time taken for handling creation of links "+ String.valueOf(tick) +" sec ");
        }
    }

    private ConfigurableRevisionLink getMatchingLink(ConfigurableRevisionLink sourceLink , WTHashSet set) throws WTException{
        ConfigurableRevisionLink matchingLink = null;
        // An empty candidate set returns null at once, which callers treat as "no match".
        if(set.isEmpty()){
            return matchingLink;
        }
        TypeIdentifier linkTypeIdentifier =TypedUtility.getTypeIdentifier(sourceLink);
        boolean found = false;
        Iterator iter = set.persistableIterator();
        while(iter.hasNext() && !found){
            ConfigurableRevisionLink targetLink = (ConfigurableRevisionLink)iter.next();
            // A match needs the same role-B object and exactly the same type identifier. The first
            // candidate meeting both ends the search, so duplicates beyond it are never paired.
            if(sourceLink.getRoleBObject().equals(targetLink.getRoleBObject())){
                if(linkTypeIdentifier.equals(TypedUtility.getTypeIdentifier(targetLink))){
                    found=true;
                    matchingLink = targetLink;
                }
            }
        }
        return matchingLink;
    }
}
