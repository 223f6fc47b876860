/*
 * Copies federated links to new iterations when a version-control event creates them. For each new
 * iteration in the event target that is RemotelyLinkable, it finds the predecessor's links reached
 * through the "remote" role and queues copies for the new iteration. Links are grouped by their
 * FTI type name. Only names that resolve to a subclass of IteratedUsageLink or
 * IteratedReferenceLink are copied, with the usage-link groups queued first. All copies go to the
 * persistence manager in one batch, and then the event is propagated.
 */
package wt.federation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.struct.IteratedReferenceLink;
import wt.vc.struct.IteratedUsageLink;

public class NewIterationEventDelegate extends BasicEventDelegate implements Serializable {

   static final private String RESOURCE = "wt.federation.federationResource";
   /**
    * Prefixes the console message printed when an FTI cannot be resolved.
    */
   static final private String CLASSNAME = NewIterationEventDelegate.class.getName();

   public NewIterationEventDelegate(String signatureName) {
      super(signatureName);
   }

   public static NewIterationEventDelegate newInstance(String signatureName) {
      NewIterationEventDelegate instance = new NewIterationEventDelegate(signatureName);
      return instance;
   }

   /**
    * Delegates to VersionControlServiceEvent, so the keys match those of version-control events.
    */
   public String generateEventKey(String multiObjectEventName) throws WTException {
      return VersionControlServiceEvent.generateEventKey(multiObjectEventName);
   }

   /**
    * The event must be a VersionControlServiceEvent whose target is a WTCollection, or the casts
    * throw.
    */
   public void notifyVetoableMultiObjectEvent(Object event) throws Exception {

      WTCollection codeds = (WTCollection) ((VersionControlServiceEvent) event).getEventTarget();
      WTCollection objectsWithLinks = codeds.subCollection(RemotelyLinkable.class, true);

      // Every RemotelyLinkable member must also be Iterated for this array store to succeed.
      Iterated[] codeds_array =
         (Iterated[]) objectsWithLinks.toArray(new Iterated[objectsWithLinks.size()]);
      // These four lists are filled in step, so the same index describes one copy: the link to
      // copy, the new iteration, the origin "local" and the link's role B object.
      WTArrayList parents = new WTArrayList(16);
      WTArrayList children = new WTArrayList(16);
      ArrayList originTypes = new ArrayList(16);
      WTArrayList remoteRoleAObjects = new WTArrayList(16);

      // For each new iteration
      for (int i = 0; i < codeds_array.length; i++) {

         // get the object
         Iterated targObj = codeds_array[i];

         // and its predecessor
         Iterated origObj = (Iterated) VersionControlHelper.service.predecessorOf(targObj);

         // An iteration with no predecessor has no links to carry over and is skipped.
         if (origObj != null) {
            // Determine if this object has any federated links; i.e, ->remote->
            QueryResult remoteLinks =
               PersistenceServerHelper.manager.expand(origObj, "remote", FederatedLink.class, false);

            if (remoteLinks.hasMoreElements()) {

               // For each federated link on the predecessor,
               // create a copy for the new iteration

               HashMap remoteLinkTable = new HashMap(4);
               // Maps IteratedUsageLink or IteratedReferenceLink to the FTI names of that kind.
               // Each name is added once, when its group is first created.
               HashMap fwdLinkTypeTable = new HashMap(4);

               ArrayList remoteLinkList;

               while (remoteLinks.hasMoreElements()) {
                  FederatedLink link = (FederatedLink) remoteLinks.nextElement();

                  String linkType = link.getFti();

                  remoteLinkList = (ArrayList) remoteLinkTable.get(linkType);
                  if (remoteLinkList == null) {
                     remoteLinkList = new ArrayList(8);
                     remoteLinkTable.put(linkType, remoteLinkList);

                     try {
                        // If the name cannot be loaded, it is logged and stays only in
                        // remoteLinkTable, so its links are never copied. The same holds for a
                        // type that is neither kind of link.
                        Class link_class = Class.forName(linkType);

                        Class fwdLinkType = null;

                        // Usage is checked first, so a type assignable to both classes is treated
                        // as a usage link.
                        if (IteratedUsageLink.class.isAssignableFrom(link_class)) {
                           fwdLinkType = IteratedUsageLink.class;
                        }
                        else if (IteratedReferenceLink.class.isAssignableFrom(link_class)) {
                           fwdLinkType = IteratedReferenceLink.class;
                        }

                        if (fwdLinkType != null) {
                           ArrayList fwdLinkTypeList = (ArrayList) fwdLinkTypeTable.get(fwdLinkType);
                           if (fwdLinkTypeList == null) {
                              fwdLinkTypeList = new ArrayList(4);
                              fwdLinkTypeTable.put(fwdLinkType, fwdLinkTypeList);
                           }
                           fwdLinkTypeList.add(linkType);
                        }
                     }
                     catch (Exception e) {
                        // Link type not found
                        System.out.println(CLASSNAME + ": unable to resolve FTI \"" + linkType
                           + "\"");
                        e.printStackTrace();
                     }
                  }
                  
                  // Build up list
                  remoteLinkList.add(link);
               }

               ArrayList pairList;

               pairList = (ArrayList) fwdLinkTypeTable.get(IteratedUsageLink.class);
               if (pairList != null) {
                  Iterator fwdLinkTypes = pairList.iterator();
                  while (fwdLinkTypes.hasNext()) {
                     String linkType = (String) fwdLinkTypes.next();
                     remoteLinkList = (ArrayList) remoteLinkTable.get(linkType);
                     // The lookup cannot be null, because each name in fwdLinkTypeTable was first
                     // put into remoteLinkTable.
                     Iterator remoteLinks2 = remoteLinkList.iterator();
                     while (remoteLinks2.hasNext()) {
                        FederatedLink link = (FederatedLink) remoteLinks2.next();
                        parents.add(link);
                        children.add(targObj);
                        originTypes.add("local");
                        // The old link's role B object is passed as the remote role A object of
                        // the copy.
                        remoteRoleAObjects.add(link.getRoleBObject());
                     }
                  }
               }

               // Reference-link groups are queued after all usage-link groups.
               pairList = (ArrayList) fwdLinkTypeTable.get(IteratedReferenceLink.class);
               if (pairList != null) {
                  Iterator fwdLinkTypes = pairList.iterator();
                  while (fwdLinkTypes.hasNext()) {
                     String linkType = (String) fwdLinkTypes.next();
                     remoteLinkList = (ArrayList) remoteLinkTable.get(linkType);
                     Iterator remoteLinks2 = remoteLinkList.iterator();
                     while (remoteLinks2.hasNext()) {
                        FederatedLink link = (FederatedLink) remoteLinks2.next();
                        parents.add(link);
                        children.add(targObj);
                        originTypes.add("local");
                        remoteRoleAObjects.add(link.getRoleBObject());
                     }
                  }
               }
            }
         }
      }

      // Copy the links
      if (parents.size() > 0) {
         // A single copyLink call covers all iterations in the event, and it is skipped when
         // nothing was collected.
         PersistenceServerHelper.manager.copyLink(
            PersistenceServerHelper.buildCopyLinkMap(parents, children, originTypes,
               remoteRoleAObjects));
      }
      
      // Propagation happens whether or not links were copied, but only if nothing above threw.
      propagateEvent(event);

   }
}
