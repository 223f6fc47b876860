/*
 * Moves build rules, the links between a build source and a build target, from sandbox working
 * copies onto the copies created by a sandbox check-in. processEvent acts only on a
 * SandboxServiceCheckinEvent of type POST_SB_CHECKIN_EVENT. It builds lookup maps from the event
 * and sorts each rule into one of three sets: rules updated in place, rules replaced by a
 * persisted copy, and outdated rules to remove. Along the way it records the EPM build-rule
 * associations to create. The sets are then persisted in a fixed order, and listeners are told
 * which rules changed. Externalization stores only a version marker.
 */
package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.build.BuildRule;
import wt.build.BuildServiceUtility;
import wt.build.BuildSourceEventDelegate;
import wt.build.BuildTargetEventDelegate;
import wt.epm.EPMDocument;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.structure.StructureServiceUtility;
import wt.epm.util.log.EPMLogger;
import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.SequencePool;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.pds.PDSObjectInput;
import wt.sandbox.SandboxHelper;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EPMBuildSandboxCheckinEventDelegate implements BuildSourceEventDelegate, BuildTargetEventDelegate, Externalizable {
   private static final String RESOURCE = "wt.epm.build.buildResource";
   private static final String CLASSNAME = EPMBuildSandboxCheckinEventDelegate.class.getName();
   static final long serialVersionUID = 1L;
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
   protected static final long OLD_FORMAT_VERSION_UID = -6247906460665575528L;
   private static final EPMLogger logger = EPMLogger.getLogger(EPMBuildSandboxCheckinEventDelegate.class);
   /**
    * Shared source of unique ids for copied EPMDerivedRepRule objects; filled once by the static
    * block below.
    */
   private static SequencePool epmDerivedRepRuleIDPool = null;

   static {
      try {
         // Any failure is rethrown as ExceptionInInitializerError, so the class fails to load
         // rather than running with a null pool.
         epmDerivedRepRuleIDPool = new SequencePool(EPMDerivedRepRuleSequence.class);
      } catch(Exception e) {
         ExceptionInInitializerError jle = new ExceptionInInitializerError(e);
         throw jle;
      }
   }

   public EPMBuildSandboxCheckinEventDelegate() {
   }

   /**
    * The class has no instance state, so only the version marker is written and readExternal has
    * nothing else to restore.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long readSerialVersionUID = input.readLong();
      this.readVersion(this, input, readSerialVersionUID, false, false);
   }

   /**
    * A current marker reads nothing more. Any other marker goes to readOldVersion, which accepts
    * the old format or throws. When an old-format object is read from a PDSObjectInput, a rewrite
    * of the stored blob in the current format is requested.
    */
   protected boolean readVersion(EPMBuildSandboxCheckinEventDelegate thisObject, ObjectInput input, long readSerialVersionUID, boolean superCalled, boolean passedVersion) throws IOException, ClassNotFoundException {
      boolean _passedVersion = true;
      if(readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
         return this.readVersion957977401221134810L(input, readSerialVersionUID, passedVersion);
      } else {
         _passedVersion = this.readOldVersion(input, readSerialVersionUID, superCalled, passedVersion);
         if(input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }

         return _passedVersion;
      }
   }

   /**
    * Only OLD_FORMAT_VERSION_UID is accepted; any other marker fails with InvalidClassException
    * naming both markers.
    */
   private boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean superCalled, boolean passedVersion) throws IOException, ClassNotFoundException {
      boolean _passedVersion = true;
      if(readSerialVersionUID == OLD_FORMAT_VERSION_UID) {
         return _passedVersion;
      } else {
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
   }

   /**
    * Other event classes and event types return without doing anything. Collection happens in one
    * pass over buildRules and persistence happens afterwards, so a failure while classifying
    * leaves the database untouched by this method.
    */
   public void processEvent(BuildRule[] buildRules, KeyedEvent event) throws WTException {
      WTValuedMap checkedInMap;
      if(event instanceof SandboxServiceCheckinEvent) {
         String eventType = event.getEventType();
         if(eventType.equals("POST_SB_CHECKIN_EVENT")) {
            // Keys are working copies and values are checked-in copies. containsKey therefore
            // tests for a working copy and containsValue for a checked-in copy.
            checkedInMap = this.getEventMap(event);
            // Inverted view, checked-in copy to original copy, used to find the originals that
            // outdated rules should still be associated with.
            WTValuedMap checkedInToOriginalMap = this.getCheckedInToOriginalMap(event);
            // Inverted view, checked-in copy to working copy; only its key set is used, for
            // cleaning association links at the end.
            WTValuedMap checkedInToSandboxMap = this.getCheckedInToSandbox(event);
            WTValuedHashMap copyLinkMap = new WTValuedHashMap();
            WTSet dirtyRules = new WTHashSet();
            WTSet outDatedRules = new WTHashSet();
            // associationAspects and the two role maps form parallel records. Each add is followed
            // by index = size(), so the first record has index 1, the second index 2, and so on.
            // The same rule may be added twice with different role pairs.
            ArrayList associationAspects = new ArrayList();
            WTHashSet persistables = new WTHashSet();
            HashMap roleAPersistables = new HashMap();
            HashMap roleBPersistables = new HashMap();
            WTSet copyLinks = new WTHashSet();

            int i;
            BuildRule buildRule;
            Versioned roleAObject;
            Versioned roleBObject;
            boolean inEventMap;
            boolean roleAInEventMap;
            boolean roleBInEventMap;
            for(i = 0; i < buildRules.length; ++i) {
               buildRule = buildRules[i];
               roleAObject = (Versioned)buildRule.getRoleAObject();
               roleBObject = (Versioned)buildRule.getRoleBObject();
               // inEventMap means at least one role is already a checked-in copy. roleAInEventMap
               // and roleBInEventMap mean that role is either a working copy or a checked-in copy.
               inEventMap = checkedInMap.containsValue(roleAObject) || checkedInMap.containsValue(roleBObject);
               roleAInEventMap = checkedInMap.containsValue(roleAObject) || checkedInMap.containsKey(roleAObject);
               roleBInEventMap = checkedInMap.containsValue(roleBObject) || checkedInMap.containsKey(roleBObject);
               if(roleAInEventMap && roleBInEventMap) {
                  // A role already points at a checked-in copy, so the rule is removed. For
                  // EPMBuildRule an association between the two originals is recorded, but only
                  // when both roles have an original.
                  if(inEventMap) {
                     outDatedRules.add(buildRule);
                     if(buildRule instanceof EPMBuildRule) {
                        roleAObject = (EPMDocument)checkedInToOriginalMap.getPersistable(roleAObject);
                        roleBObject = (WTPart)checkedInToOriginalMap.getPersistable(roleBObject);
                        if(roleAObject != null && roleBObject != null) {
                           associationAspects.add(buildRule);
                           Integer index = new Integer(associationAspects.size());
                           roleAPersistables.put(index, roleAObject);
                           roleBPersistables.put(index, roleBObject);
                        }
                     }
                  } else {
                     // Both roles are working copies here, so getPersistable returns their
                     // checked-in copies. Derived-rep rules are copied onto the checked-in pair
                     // and the working-copy rule is removed. Other rules are repointed in place.
                     BinaryLink cl;
                     if(buildRule instanceof EPMBuildRule) {
                        associationAspects.add(buildRule);
                        Integer index = new Integer(associationAspects.size());
                        roleAPersistables.put(index, roleAObject);
                        roleBPersistables.put(index, roleBObject);
                     }

                     Versioned checkedInRoleB = (Versioned)checkedInMap.getPersistable(roleBObject);
                     Versioned checkedInRoleA = (Versioned)checkedInMap.getPersistable(roleAObject);
                     if(buildRule instanceof EPMDerivedRepRule) {
                        cl = PersistenceServerHelper.newCopyLink(buildRule, checkedInRoleA, "buildSource", checkedInRoleB);
                        copyLinkMap.put(buildRule, cl);
                        outDatedRules.add(buildRule);
                        copyLinks.add(cl);
                     } else {
                        buildRule.setRoleAObject(checkedInRoleA);
                        buildRule.setRoleBObject(checkedInRoleB);
                        dirtyRules.add(buildRule);
                     }
                  }
               } else if(roleBInEventMap || roleAInEventMap) {
                  // Exactly one role is in the event map; otherRole is the role outside it.
                  Versioned otherRole = roleAInEventMap?roleBObject:roleAObject;
                  // The entry located for the in-map role supplies both sides: its key is the
                  // working copy and its value is the checked-in copy.
                  WTKeyedMap.WTEntry entry = BuildServiceUtility.getEntry(checkedInMap, roleAInEventMap?buildRule.getRoleAObjectRef():buildRule.getRoleBObjectRef());
                  Versioned checkedInCopy = (Versioned)((WTReference)entry.getValue()).getObject();
                  Versioned workingCopy = (Versioned)((WTReference)entry.getKey()).getObject();
                  // The working copy's container stands for the sandbox. isSandboxCopy compares
                  // otherRole against it.
                  WTContainerRef container = ((WTContained)workingCopy).getContainerReference();
                  String roleObject = roleAInEventMap?"buildSource":"buildTarget";
                  if(roleAInEventMap) {
                     persistables.add(checkedInCopy);
                  }

                  // The source is the working copy. If the target lives in the same container, the
                  // rule is simply repointed. Otherwise the rule is removed, and associations are
                  // recorded from the working copy and, if one exists, from the original document.
                  if(roleAInEventMap && workingCopy.equals(buildRule.getRoleAObject())) {
                     if(this.isSandboxCopy(otherRole, container)) {
                        buildRule.setRoleObject(checkedInCopy, roleObject);
                        dirtyRules.add(buildRule);
                     } else {
                        outDatedRules.add(buildRule);
                        if(buildRule instanceof EPMBuildRule) {
                           associationAspects.add(buildRule);
                           Integer index = new Integer(associationAspects.size());
                           roleAPersistables.put(index, workingCopy);
                           roleBPersistables.put(index, otherRole);
                           EPMDocument epmDocument = (EPMDocument)checkedInToOriginalMap.getPersistable(checkedInCopy);
                           if(epmDocument != null) {
                              associationAspects.add(buildRule);
                              Integer originalIndex = new Integer(associationAspects.size());
                              roleAPersistables.put(originalIndex, epmDocument);
                              roleBPersistables.put(originalIndex, otherRole);
                           }
                        }
                     }
                  }

                  if(roleBInEventMap) {
                     BinaryLink copyLink;
                     // The target is the working copy. A source that is not a private working copy
                     // and sits in the same container gets a copy link toward its original. The
                     // original rule is also repointed to the checked-in target.
                     if(workingCopy.equals(buildRule.getRoleBObject())) {
                        if(!WorkInProgressHelper.isPrivateWorkingCopy((Workable)otherRole) && this.isSandboxCopy(otherRole, container)) {
                           // The copy link joins the checked-in target with the original found by
                           // originalCopyOf. The search looks at each rule's role A, which is the
                           // role otherRole holds here.
                           copyLink = PersistenceServerHelper.newCopyLink(buildRule, checkedInCopy, roleObject, this.originalCopyOf(otherRole, buildRules, true));
                           copyLinkMap.put(buildRule, copyLink);
                           copyLinks.add(copyLink);
                           buildRule.setRoleObject(checkedInCopy, roleObject);
                           dirtyRules.add(buildRule);
                        } else if(buildRule instanceof EPMDerivedRepRule) {
                           // Derived-rep rules whose source does not meet the condition above are
                           // copied with a null other role, and the original rule is removed.
                           copyLink = PersistenceServerHelper.newCopyLink(buildRule, checkedInCopy, roleObject, (Versioned)null);
                           copyLinkMap.put(buildRule, copyLink);
                           outDatedRules.add(buildRule);
                           copyLinks.add(copyLink);
                        } else {
                           buildRule.setRoleObject(checkedInCopy, roleObject);
                           dirtyRules.add(buildRule);
                        }

                        if(buildRule instanceof EPMBuildRule) {
                           associationAspects.add(buildRule);
                           Integer index = new Integer(associationAspects.size());
                           roleAPersistables.put(index, otherRole);
                           roleBPersistables.put(index, workingCopy);
                        }
                     } else {
                        // The rule's target is the checked-in copy rather than the working copy,
                        // so the rule is dropped. For EPMBuildRule, the source document is
                        // associated with the original part, if one is found.
                        outDatedRules.add(buildRule);
                        if(buildRule instanceof EPMBuildRule) {
                           EPMDocument epmDocument = (EPMDocument)otherRole;
                           WTPart originalPart = (WTPart)checkedInToOriginalMap.getPersistable(checkedInCopy);
                           if(originalPart != null) {
                              associationAspects.add(buildRule);
                              Integer index = new Integer(associationAspects.size());
                              roleAPersistables.put(index, epmDocument);
                              roleBPersistables.put(index, originalPart);
                           }
                        }
                     }
                  }
               }
            }

            // New ids are assigned while the copy links are still in memory, before copyLink
            // persists them, so the stored copies carry the new ids.
            this.resetEPMDerivedRepRuleId(copyLinks);
            i = copyLinkMap.size();
            if(i > 0) {
               // In the returned map, the keys are the rules whose build attributes are read, and
               // each value is the rule that receives the duplicated attributes.
               WTValuedMap copiedRuleMap = PersistenceServerHelper.manager.copyLink(copyLinkMap);
               WTHashSet attributedRules = new WTHashSet(10, copiedRuleMap.wtKeySet().getKeyMask());
               Iterator ruleIterator = copiedRuleMap.wtKeySet().persistableIterator();

               // Collect copied EPM build rules that have an attribute of kind 3 set
               while(ruleIterator.hasNext()) {
                  BuildRule copiedRule = (BuildRule)ruleIterator.next();
                  if(copiedRule instanceof EPMBuildRule) {
                     EPMBuildRule epmBuildRule = (EPMBuildRule)copiedRule;
                     if(epmBuildRule.getAttributes(2) == 3 || epmBuildRule.getAttributes(4) == 3 || epmBuildRule.getAttributes(1) == 3 || epmBuildRule.getAttributes(3) == 3) {
                        attributedRules.add(epmBuildRule);
                     }
                  }
               }

               if(attributedRules.size() > 0) {
                  NavigateCollectors.Links links = new NavigateCollectors.Links(new WTHashSet());
                  // Expands from the selected rules across RuleBuildAttributes on the roleBObject
                  // side, returning the link objects that lead to each EPMBuildAttribute.
                  WTSet ruleBuildAttributes = (WTSet)EPMSrvStructureHelper.service.expand(new WTHashSet(attributedRules), RuleBuildAttributes.class, "roleBObject", null, links);
                  WTHashSet newAttributes = new WTHashSet();
                  Iterator attributeIterator = ruleBuildAttributes.persistableIterator();

                  // Copy each build attribute onto the corresponding copied rule
                  while(attributeIterator.hasNext()) {
                     RuleBuildAttributes ruleBuildAttribute = (RuleBuildAttributes)attributeIterator.next();
                     EPMBuildAttribute buildAttribute = ruleBuildAttribute.getBuildAttributes();
                     // copyRule is looked up with the attribute's own rule, so each attribute is
                     // copied onto the copy of the rule it belongs to.
                     EPMBuildRule copyRule = (EPMBuildRule)copiedRuleMap.getPersistable(buildAttribute.getRule());

                     try {
                        // The new attribute keeps the same definition and publish date. A property
                        // veto is wrapped in WTException, which aborts the whole event.
                        EPMBuildAttribute newAttribute = EPMBuildAttribute.newEPMBuildAttribute(copyRule, buildAttribute.getDefinition(), buildAttribute.getPublishedOn());
                        newAttributes.add(newAttribute);
                     } catch (WTPropertyVetoException e) {
                        WTException wte = new WTException(e);
                        throw wte;
                     }
                  }

                  if(newAttributes.size() > 0) {
                     PersistenceServerHelper.manager.insert(newAttributes);
                  }
               }
            }

            // Repointed rules are saved first, so the association step below runs against their
            // stored state.
            if(dirtyRules.size() > 0) {
               PersistenceServerHelper.manager.update(dirtyRules);
            }

            if(associationAspects.size() > 0) {
               // Association records are created before outdated rules are removed. Stale links
               // are then deleted afterwards, using the checked-in copies as the key set.
               StructureServiceUtility.createEPMBuildRuleAssociationLinks(associationAspects, roleAPersistables, roleBPersistables);
            }

            if(outDatedRules.size() > 0) {
               PersistenceServerHelper.manager.remove(outDatedRules);
            }

            if(associationAspects.size() > 0) {
               StructureServiceUtility.deleteUnwantedEPMBuildRuleAssociationLinks(checkedInToSandboxMap.wtKeySet());
            }

            // Both repointed and removed rules are reported. The notification is sent only when
            // cacheRolesFromBinaryLinks collects at least one role.
            WTCollection rules = new WTHashSet();
            rules.addAll(dirtyRules);
            rules.addAll(outDatedRules);
            WTKeyedMap binaryLinks = new WTKeyedHashMap();
            EPMBuildServiceUtility.cacheRolesFromBinaryLinks(rules, binaryLinks);
            if(!binaryLinks.isEmpty()) {
               EPMBuildServiceUtility.dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE", binaryLinks.wtKeySet(), null, binaryLinks);
            }
         }
      }

   }

   private boolean readVersion957977401221134810L(ObjectInput input, long readSerialVersionUID, boolean passedVersion) throws IOException, ClassNotFoundException {
      boolean _passedVersion = true;
      return _passedVersion;
   }

   /**
    * True when the object is in the same container as the given reference. The object must
    * implement WTContained or the cast fails.
    */
   private boolean isSandboxCopy(Versioned versioned, WTContainerRef container) {
      return ((WTContained)versioned).getContainerReference().equals(container);
   }

   /**
    * Inverts original→checked-in into checked-in→original. If two originals map to the same
    * checked-in copy, the one iterated last wins.
    */
   private WTValuedMap getCheckedInToOriginalMap(KeyedEvent event) throws WTException {
      SandboxServiceCheckinEvent sce = (SandboxServiceCheckinEvent)event;
      WTValuedMap map = sce.getOriginalCopyToCheckedInCopyMap();
      WTValuedHashMap checkedInToOriginalMap = new WTValuedHashMap();
      Iterator iterator = map.wtKeySet().persistableIterator();

      while(iterator.hasNext()) {
         Persistable p = (Persistable)iterator.next();
         checkedInToOriginalMap.put(map.getPersistable(p), p);
      }

      return checkedInToOriginalMap;
   }

   /**
    * Inverts working→checked-in into checked-in→working, with the same last-one-wins rule for
    * shared values.
    */
   private WTValuedMap getCheckedInToSandbox(KeyedEvent event) throws WTException {
      SandboxServiceCheckinEvent sce = (SandboxServiceCheckinEvent)event;
      WTValuedMap wcToCiMap = sce.getWorkingCopyToCheckedInCopyMap();
      WTValuedHashMap ciToWcMap = new WTValuedHashMap();
      Iterator iterator = wcToCiMap.wtKeySet().persistableIterator();

      while(iterator.hasNext()) {
         Persistable p = (Persistable)iterator.next();
         ciToWcMap.put(wcToCiMap.getPersistable(p), p);
      }

      return ciToWcMap;
   }

   /**
    * When the key and value masks match, the event's map is returned as is. Otherwise the entries
    * are copied, in the same working→checked-in direction, into a map built with the key mask.
    * This keeps lookups with either kind of object consistent.
    */
   private WTValuedMap getEventMap(KeyedEvent event) throws WTException {
      SandboxServiceCheckinEvent sce = (SandboxServiceCheckinEvent)event;
      WTValuedMap wcToCiMap = sce.getWorkingCopyToCheckedInCopyMap();
      if(wcToCiMap.getKeyMask() == wcToCiMap.getValueMask()) {
         return wcToCiMap;
      } else {
         WTValuedMap ciToWcMap = new WTValuedHashMap(10, wcToCiMap.getKeyMask());
         Iterator i = wcToCiMap.entrySet().iterator();

         while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            ciToWcMap.put(((WTReference)entry.getKey()).getObject(), ((WTReference)entry.getValue()).getObject());
         }

         return ciToWcMap;
      }
   }

   /**
    * Looks for the object's predecessor among the rules' role objects, matching on the same
    * version series and on a reference equal to the predecessor. Example: if a working copy's
    * predecessor is iteration A.3 and some rule's role A is A.3, that object is returned. With no
    * predecessor or no match, the sandbox service is asked for the original copy.
    */
   private Versioned originalCopyOf(Versioned checkedOutCopy, BuildRule[] rules, boolean isRoleA) throws WTException {
      ObjectReference orf = checkedOutCopy.getIterationInfo().getPredecessor();
      if(orf != null) {
         for(int i = 0; i < rules.length; ++i) {
            Versioned copy;
            if(isRoleA) {
               copy = (Versioned)(Versioned)rules[i].getRoleAObject();
            } else {
               copy = (Versioned)(Versioned)rules[i].getRoleBObject();
            }

            if(VersionControlHelper.getVersionIdentifier(checkedOutCopy).getSeries().equals(VersionControlHelper.getVersionIdentifier(copy).getSeries()) && ObjectReference.newObjectReference(copy).equals(orf)) {
               return copy;
            }
         }
      }

      return SandboxHelper.service.getOriginalCopyOf(checkedOutCopy);
   }

   // Assigns fresh unique ids to copied derived-rep rules and repoints their histories
   private void resetEPMDerivedRepRuleId(WTSet linksOrRules) throws WTException {
      // The debug message is only built when debug is on, since the set's string form may be
      // large.
      if(logger.isDebugEnabled()) {
         logger.debug("resetting ids for links " + linksOrRules);
      }

      if(linksOrRules.size() > 0) {
         try {
            WTHashSet buildTargets = new WTHashSet();
            HashMap oldId2NewId = new HashMap();
            // Only EPMDerivedRepRule entries are taken from the mixed set; other links pass
            // through untouched.
            Iterator ruleIterator = linksOrRules.persistableIterator(EPMDerivedRepRule.class, true);

            while(ruleIterator.hasNext()) {
               EPMDerivedRepRule rule = (EPMDerivedRepRule)ruleIterator.next();
               buildTargets.add(rule.getBuildTarget());
               Long oldId = new Long(rule.getUniqueID());
               // Rules that share an old id get one new id. Example: two copies both holding id 7
               // are each given the same pool value, say 120, because the second lookup finds 7
               // already mapped.
               if(oldId2NewId.get(oldId) == null) {
                  oldId2NewId.put(oldId, new Long(epmDerivedRepRuleIDPool.next()));
               }

               rule.setUniqueID((Long)oldId2NewId.get(oldId));
            }

            if(logger.isDebugEnabled()) {
               logger.debug("oldId2NewId = " + oldId2NewId);
            }

            if(buildTargets.size() > 0) {
               NavigateCollectors.Links links = new NavigateCollectors.Links(new WTHashSet());
               // Histories are found from the build targets through the builtBy role. Only
               // histories whose stored rule id was remapped above are changed.
               WTHashSet histories = (WTHashSet)EPMSrvStructureHelper.service.navigate(buildTargets, EPMDerivedRepHistory.class, "builtBy", null, links);
               WTHashSet changedHistories = new WTHashSet();
               Iterator itor = histories.persistableIterator();

               while(itor.hasNext()) {
                  EPMDerivedRepHistory history = (EPMDerivedRepHistory)itor.next();
                  Long newId = (Long)oldId2NewId.get(new Long(history.getBuildRuleID()));
                  if(newId != null) {
                     history.setBuildRuleID(newId);
                     changedHistories.add(history);
                  }
               }

               if(logger.isDebugEnabled()) {
                  logger.debug("resetting id on histories = " + changedHistories);
               }

               if(changedHistories.size() > 0) {
                  PersistenceServerHelper.manager.update(changedHistories);
               }
            }
         } catch (WTPropertyVetoException e) {
            // A veto is rethrown as WTException carrying only the message text, so callers see one
            // exception type.
            WTException wte = new WTException(e.getMessage());
            throw wte;
         }
      }

   }
}
