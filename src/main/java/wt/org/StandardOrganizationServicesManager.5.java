package wt.org;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.naming.NameNotFoundException;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.identity.IdentityFactory;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Organization services covering group lookup, deletion, membership changes and membership tests.
 * Internal work runs with access enforcement off, and the original setting is always restored in
 * finally.
 */
public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager, Serializable {
   private static final boolean DEBUG;
   /**
    * Gates the stack dump in the deprecated name-and-container lookup.
    */
   private static boolean TRACE_DEPRECATION;
   private static final DebugWriter LOG;
   private static final Logger logger;

   @Override
   public WTGroup getGroupStrict(String groupName, DirectoryContextProvider contextProvider) throws WTException {
      WTGroup returnVal = null;
      // Builds name='<escaped name>'; for example, the group eng gives name='eng'. No match
      // returns null, and two or more matches raise AmbiguousPrincipalException.
      StringBuffer criteria = new StringBuffer();
      criteria.append("name");
      criteria.append("='");
      criteria.append(OrganizationServicesServerHelper.escapeCriteria(groupName));
      criteria.append("'");
      Enumeration groups = this.queryPrincipals(WTGroup.class, criteria.toString(), contextProvider, true);
      if (groups.hasMoreElements()) {
         returnVal = (WTGroup)groups.nextElement();
         if (groups.hasMoreElements()) {
            throw new AmbiguousPrincipalException((Throwable)null, "wt.org.orgResource", "18", new Object[]{groupName});
         }
      }

      return returnVal;
   }

   /** @deprecated */
   @Deprecated
   @Override
   public Enumeration getGroups(String groupName, String[] container) throws WTException {
      // When deprecation tracing is on, the stack is dumped so callers of this form can be found.
      if (TRACE_DEPRECATION) {
         this._dumpStack();
      }

      StringBuffer criteria = new StringBuffer(32);
      criteria.append("name");
      criteria.append("='");
      criteria.append(OrganizationServicesServerHelper.escapeCriteria(groupName));
      criteria.append("'");
      return this.queryPrincipals(WTGroup.class, criteria.toString(), this._getWindchillPDMGroupContexts(container));
   }

   @Override
   public Enumeration getGroups(String groupName, DirectoryContextProvider contextProvider) throws WTException {
      return this._queryPrincipals(WTGroup.class, "name", groupName, contextProvider, false, true);
   }

   @Override
   public Enumeration findLikeGroups(String groupNamePattern, DirectoryContextProvider contextProvider) throws WTException {
      return this._queryPrincipals(WTGroup.class, "name", OrganizationServicesServerHelper.translateSQLWildcards(groupNamePattern), contextProvider, false, true);
   }

   /** @deprecated */
   @Deprecated
   @Override
   public Enumeration allGroups() throws WTException {
      // Passes "*" as the name and no container list to the deprecated lookup.
      return this.getGroups("*", (String[])null);
   }

   @Override
   public WTCollection deleteGroups(WTCollection groups) throws WTException {
      if (groups != null && !groups.isEmpty()) {
         // The DN and repository of each group are read once, before anything changes, and are
         // looked up by group from then on. The directory deletion below therefore uses the values
         // each group had on entry, whatever disabling does to the objects.
         WTKeyedMap groupDns = new WTKeyedHashMap(groups.size());

         Iterator groupIter = groups.persistableIterator();
         while(groupIter.hasNext()) {
            WTGroup grp = (WTGroup)groupIter.next();
            groupDns.put(grp, new String[]{grp.getDn(), grp.getRepository()});
         }

         if (logger.isDebugEnabled()) {
            groupIter = groups.persistableIterator();

            while(groupIter.hasNext()) {
               logger.debug("delete " + ((String[])groupDns.get((WTGroup)groupIter.next()))[0]);
            }
         }

         this._checkDisablePrincipals(groups);
         WTCollection filteredGroups = new WTArrayList();
         WTCollection principalsStoredInLdap = new WTArrayList();
         Collection orgs = new ArrayList();
         WTCollection allGroups = new WTArrayList();
         Iterator sortIter = groups.persistableIterator();

         // Non-persistent groups are not disabled and are returned as given, while persistent ones
         // go to disabling. Either kind is removed from the directory only when both its DN and
         // repository are set. An organization gets its subordinate objects deleted only when it
         // is persistent and directory-backed.
         while(sortIter.hasNext()) {
            WTGroup g = (WTGroup)sortIter.next();
            String[] dnAndRepos = (String[])groupDns.get(g);
            if (!PersistenceHelper.isPersistent(g)) {
               if (dnAndRepos[0] != null && dnAndRepos[1] != null) {
                  principalsStoredInLdap.add(g);
               }

               allGroups.add(g);
            } else {
               if (dnAndRepos[0] != null && dnAndRepos[1] != null) {
                  if (g instanceof WTOrganization) {
                     orgs.add((WTOrganization)g);
                  }

                  principalsStoredInLdap.add(g);
               }

               filteredGroups.add(g);
            }
         }

         Transaction trx = new Transaction();
         // Access enforcement stays off for the whole transaction, including event listeners. It
         // is restored in finally before any rollback.
         boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

         try {
            trx.start();
            boolean disabled = false;
            if (!filteredGroups.isEmpty()) {
               // The vetoable event fires before any subordinate deletion or disabling, so a veto
               // aborts with nothing changed. It fires only when at least one persistent group
               // exists.
               this.dispatchVetoableEvent("PRE_DISABLE", (WTCollection)filteredGroups);
            }

            this._deleteSubordinateObjects(orgs);
            WTCollection disabledGroups = this._disablePrincipals(filteredGroups);
            allGroups.addAll(disabledGroups);
            Iterator ldapIter = principalsStoredInLdap.persistableIterator();

            while(ldapIter.hasNext()) {
               WTGroup g = (WTGroup)ldapIter.next();
               String[] dnAndRepos = (String[])groupDns.get(g);

               try {
                  OrganizationServicesHelper.ldapManager.deletePrincipalFromLdap(dnAndRepos[1], dnAndRepos[0], g);
               } catch (WTException e) {
                  // an entry that is already gone from the directory is not an error
                  Throwable t = e.getNestedThrowable();
                  // Only an entry already missing from the directory is tolerated. A WTException
                  // with no nested cause, or with any other cause, ends the loop, and the
                  // transaction rolls back.
                  if (t == null || !(t instanceof NameNotFoundException)) {
                     throw e;
                  }
               }
            }

            if (disabled) {
               this.dispatchVetoableEvent("POST_DISABLE", (WTCollection)disabledGroups);
            }

            trx.commit();
            // Clearing trx marks success, so finally does not roll back committed work.
            trx = null;
         } catch (WTException e) {
            throw e;
         } catch (Exception e) {
            throw new WTException(e);
         } finally {
            SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
            if (trx != null) {
               trx.rollback();
            }

         }

         // The result lists the non-persistent inputs first, then whatever disabling returned for
         // the persistent ones.
         return allGroups;
      } else {
         // Null or empty input returns the shared empty collection, with no events and no
         // transaction.
         return CollectionsHelper.EMPTY_COLLECTION;
      }
   }

   @Override
   public WTGroup delete(WTGroup group) throws WTException {
      if (group != null) {
         WTCollection groups = new WTArrayList(1);
         groups.add(group);
         WTCollection deleted = this.deleteGroups(groups);
         // Yields the first element of the result. For a persistent group that is the instance
         // returned by disabling, which may not be the one passed in.
         group = (WTGroup)deleted.persistableIterator().next();
      }

      return group;
   }

   @Override
   public boolean addMember(WTGroup group, WTPrincipal member) throws WTException, UserNotFoundException {
      if (member == null) {
         throw new OrganizationServicesException((Throwable)null, "wt.org.orgResource", "16", new Object[]{"<null>"});
      } else {
         // True only when the member was actually added. A principal that is already a member
         // yields an empty array, and so false.
         return this.addMembers(group, new WTPrincipal[]{member}).length > 0;
      }
   }

   @Override
   public WTPrincipal[] addMembers(WTGroup group, WTPrincipal[] members) throws WTException {
      // Null or empty members return an empty array before the group is looked at, so a null group
      // gets through here.
      if (members != null && members.length != 0) {
         if (logger.isDebugEnabled()) {
            logger.debug("In addMembers: group is <" + group + "> and size of members to add is <" + members.length + ">");
         }

         if (group.isDisabled()) {
            throw new OrganizationServicesException((Throwable)null, "wt.org.orgResource", "17", new Object[]{group.getName()});
         } else {
            WTCollection skipMembers = new WTArrayList();
            WTCollection circulars = new WTArrayList();
            WTCollection circulars2 = new WTArrayList();
            WTHashSet groupMembers = new WTHashSet(members.length);
            String groupID;
            // Internal groups are keyed by their OID string and all others by DN. This key is
            // compared with member OIDs and DNs in the self-membership test and is passed to the
            // directory when members are added.
            if (group.isInternal()) {
               groupID = PersistenceHelper.getObjectIdentifier(group).toString();
            } else {
               groupID = group.getDn();
            }

            String repository = group.getRepository();
            // The group needs a key, and a directory-backed group also needs a repository.
            // Otherwise error 16 is raised, naming the group.
            if (groupID != null && (repository != null || !OrganizationServicesHelper.ldapManager.isStoredInLDAP(group))) {
               if (!PersistenceHelper.isPersistent(group)) {
                  group = (WTGroup)this._getPersistable(group, true);
               }

               // MODIFY access is checked while enforcement is still on. Enforcement is switched
               // off only afterwards, for the membership work.
               AccessControlHelper.manager.checkAccess(group, AccessPermission.MODIFY);
               Transaction trx = new Transaction();
               boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

               try {
                  HashSet groupMemberDns = this._memberDns(group);
                  WTPrincipal pg = null;

                  int mem_len;
                  for(mem_len = 0; mem_len < members.length; ++mem_len) {
                     pg = members[mem_len];
                     if (pg != null) {
                        if (pg.isDisabled()) {
                           skipMembers.add(pg);
                        }

                        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(pg);
                        String member_id = oid != null ? oid.toString() : null;
                        String member_dn = null;
                        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(pg)) {
                           member_dn = pg.getDn();
                           if (member_dn != null) {
                              member_dn = member_dn.toLowerCase();
                           }
                        }

                        // A principal with neither an OID nor a directory DN cannot be referenced
                        // from the group, so it joins the rejection list.
                        if (member_id == null && member_dn == null) {
                           if (logger.isDebugEnabled()) {
                              logger.debug("In addMembers, principal <" + pg + "> is invalid");
                           }

                           skipMembers.add(pg);
                        } else if ((member_id == null || !groupMemberDns.contains(member_id)) && (member_dn == null || member_dn.trim().isEmpty() || !groupMemberDns.contains(member_dn)) && !groupMembers.contains(pg)) {
                           if (pg instanceof WTGroup) {
                              // a group may not be added to itself or to one of its own members
                              if (member_id != null && member_id.equalsIgnoreCase(groupID) || member_dn != null && member_dn.equalsIgnoreCase(groupID)) {
                                 circulars.add(pg);
                                 circulars2.add(group);
                              }

                              // If the candidate group is among the target's parents, adding it
                              // would make the target contain itself indirectly.
                              Map pgMap = this.parentGroupMap(group);
                              Set keys = pgMap != null ? pgMap.keySet() : Collections.EMPTY_SET;
                              if (keys != null && keys.contains(oid)) {
                                 ObjectIdentifier groupMemberOID = oid;
                                 if (logger.isDebugEnabled()) {
                                    logger.debug("In addMembers, encountered circular relationship with principal <" + oid + "> and parent <" + groupMemberOID + ">");
                                 }

                                 circulars.add(pg);
                                 circulars2.add(group);
                              }
                           }

                           groupMembers.add(pg);
                        } else if (logger.isDebugEnabled()) {
                           logger.debug("In addMembers, principal already a member: principalId <" + member_id + "> and principalDn <" + member_dn + ">");
                        }
                     }
                  }

                  // Every entry is examined before any error is raised, so one exception lists all
                  // rejected principals. Rejections are reported before circular ones, and nothing
                  // has been written yet.
                  if (skipMembers.size() > 0) {
                     WTMessage[] msg = WTMessage.getMessages("wt.org.orgResource", "16", new Object[]{IdentityFactory.getDisplayIdentities(skipMembers)});
                     throw new WTException(msg);
                  }

                  if (circulars.size() > 0) {
                     WTMessage[] msg = WTMessage.getMessages("wt.org.orgResource", "22", new Object[]{IdentityFactory.getDisplayIdentities(circulars), IdentityFactory.getDisplayIdentities(circulars2)});
                     throw new WTException(msg);
                  }

                  mem_len = groupMembers.size();
                  // When every candidate was already a member, nothing is written and no events
                  // fire.
                  if (mem_len == 0) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("In addMembers, groupMembers size is <0> after checks");
                     }

                     return new WTPrincipal[0];
                  }

                  trx.start();
                  final WTGroup groupCopy = group;
                  // The listener is pushed before any write. If the transaction rolls back, the
                  // cached membership of the group and of every new member is dropped rather than
                  // left in place.
                  OrganizationServicesHelper.push(new TransactionListener() {
                     @Override
                     public void notifyCommit() {
                     }

                     @Override
                     public void notifyRollback() {
                        if (StandardOrganizationServicesManager.DEBUG && DebugProperties.isReport(StandardOrganizationServicesManager.class)) {
                           StandardOrganizationServicesManager.LOG.report("Handling rollback of group members removal for the group : " + groupCopy.getName());
                        }

                        StandardOrganizationServicesManager.logger.error("Handling rollback of group members removal for the group <" + groupCopy.getName() + ">", new Exception("Stack Trace"));
                        boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

                        try {
                           StandardOrganizationServicesManager.this._removeCachedMembersFromParents(groupCopy);
                           PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(groupCopy);
                           Iterator memberIter = groupMembers.persistableIterator();

                           while(memberIter.hasNext()) {
                              WTPrincipal mem = (WTPrincipal)memberIter.next();
                              StandardOrganizationServicesManager.this._removeCachedParents(mem);
                           }
                        } catch (WTException e) {
                           if (StandardOrganizationServicesManager.DEBUG) {
                              if (DebugProperties.isReport(StandardOrganizationServicesManager.class)) {
                                 StandardOrganizationServicesManager.LOG.report("Unable to roll back group members removal for the group : " + groupCopy.getName());
                              }

                              if (DebugProperties.isException(StandardOrganizationServicesManager.class)) {
                                 StandardOrganizationServicesManager.LOG.exception(e);
                              }
                           }

                           StandardOrganizationServicesManager.logger.error("Unable to roll back group members removal for the group <" + groupCopy.getName() + ">", e);
                        } finally {
                           SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
                        }

                     }
                  });
                  // PRE_ADD fires inside the transaction, before the write, so a failing listener
                  // rolls everything back. ADD fires only after commit and cache reset.
                  this.createAndDispatchMembershipChangeEvent("PRE_ADD", groupMembers, group);
                  // Directory-backed groups receive members through the directory manager, using
                  // the repository and key from above. All other groups get membership link rows.
                  if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(group)) {
                     OrganizationServicesHelper.ldapManager.addMembersToLdap(repository, groupID, group, groupMembers);
                  } else if (groupMembers.size() > 0) {
                     MembershipLinkServerHelper.createGroupMembershipLinks(group, groupMembers);
                  }

                  trx.commit();
                  trx = null;
                  // Caches are cleared only after commit. Until then, the parent cache that
                  // isMember reads first still reflects the membership from before the add.
                  this._removeCachedMembersFromParents(group);
                  PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(group);
                  Iterator memberIter = groupMembers.persistableIterator();

                  while(memberIter.hasNext()) {
                     WTPrincipal mem = (WTPrincipal)memberIter.next();
                     this._removeCachedParents(mem);
                  }

                  this.createAndDispatchMembershipChangeEvent("ADD", groupMembers, group);
                  // Holds only the principals newly added in this call, each once.
                  return (WTPrincipal[])groupMembers.toArray(new WTPrincipal[groupMembers.size()]);
               } finally {
                  SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
                  if (trx != null) {
                     // commit instead of rolling back when rollback is globally prevented
                     Object preventRollback = Transaction.getGlobalMap().get("PREVENT_TRANSACTION_ROLLBACK");
                     if (preventRollback != null && preventRollback.equals(Boolean.TRUE)) {
                        trx.commit();
                     } else {
                        trx.rollback();
                     }
                  }

               }
            } else {
               throw new OrganizationServicesException((Throwable)null, "wt.org.orgResource", "16", new Object[]{group.getName()});
            }
         }
      } else {
         return new WTPrincipal[0];
      }
   }

   @Override
   public boolean removeMember(WTGroup group, WTPrincipal member) throws WTException, UserNotFoundException {
      return this.removeMember(group, member, true);
   }

   @Override
   public boolean isMember(LicenseGroups licenseGroups, WTPrincipal user) throws WTException {
      return LicenseGroupHelper.isMember(licenseGroups, user);
   }

   @Override
   public boolean isMember(WTGroup group, WTPrincipal member) throws WTException {
      // A disabled member is never reported as a member, and null arguments also give false.
      if (group != null && member != null && !member.isDisabled()) {
         if (!PersistenceHelper.isPersistent(group)) {
            group = (WTGroup)this._getPersistable(group, true);
         }

         ObjectIdentifier groupOID = PersistenceHelper.getObjectIdentifier(group);
         if (logger.isDebugEnabled()) {
            String groupDn = group.getDn(false);
            if (groupDn != null) {
               logger.debug(groupOID + " is '" + groupDn + "'");
            }
         }

         return this.isMember(groupOID, member);
      } else {
         return false;
      }
   }

   @Override
   public boolean isMember(WTPrincipalReference reference, WTPrincipal principalToCheck) throws WTException {
      // The reference's key is used directly as the group OID.
      ObjectIdentifier groupOID = (ObjectIdentifier)reference.getKey();
      return this.isMember(groupOID, principalToCheck);
   }

   @Override
   public boolean isMember(ObjectIdentifier groupOID, WTPrincipal member) throws WTException {
      if (groupOID != null && member != null && !member.isDisabled()) {
         if (!PersistenceHelper.isPersistent(member)) {
            member = this._getPersistable(member, true);
         }

         ObjectIdentifier memberOID = PersistenceHelper.getObjectIdentifier(member);

         try {
            String group_str = null;
            String member_str = null;
            // Debug labels are built only when debug logging is on. The member is shown by DN, or
            // by OID when it has no DN.
            if (logger.isDebugEnabled()) {
               group_str = groupOID.toString();
               member_str = member.getDn(false);
               if (member_str == null) {
                  member_str = memberOID.toString();
               }
            }

            Map parents = null;
            // A persistent member's parents are cached by OID. A member held only in the directory
            // is looked up by its DN and repository.
            if (PersistenceHelper.isPersistent(member)) {
               parents = PrincipalCacheUtil.getParentGroups(PersistenceHelper.getObjectIdentifier(member));
            } else if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(member)) {
               parents = PrincipalCacheUtil.getParentGroups(new DirectoryKey(member.getDn(), member.getRepository()));
            }

            if (parents != null) {
               if (logger.isDebugEnabled()) {
                  logger.debug("test membership by comparing group against " + parents.size() + " cached parents");
               }

               // When a parent cache exists for the member, it is the whole answer. A miss returns
               // false here, and the group's member lists are never consulted.
               if (parents.get(groupOID) != null) {
                  if (logger.isDebugEnabled()) {
                     logger.debug("'" + member_str + "' is a member of group " + group_str);
                  }

                  return true;
               }

               if (logger.isDebugEnabled()) {
                  logger.debug("'" + member_str + "' is NOT a member of group " + group_str);
               }

               return false;
            }

            boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

            try {
               // Users are checked against the group's flattened member set. Groups are searched
               // level by level through immediate members.
               if (member instanceof WTUser) {
                  Map cachedMembers = PrincipalCacheUtil.getGroupMembers(groupOID);
                  if (cachedMembers != null) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("test membership by comparing principal against " + cachedMembers.size() + " cached members");
                     }

                     // A cached deep-member map is treated as complete in the same way. A miss
                     // falls through to false without expanding the group.
                     if (cachedMembers.get(memberOID) != null) {
                        if (logger.isDebugEnabled()) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }
                  } else {
                     logger.debug("test membership by comparing principal against members");
                     if (this._members((WTGroup)this.getPrincipal(groupOID), true, (HashSet)null, false).contains(member)) {
                        if (logger.isDebugEnabled()) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }
                  }
               } else {
                  Map immediateMembers = PrincipalCacheUtil.getImmediateGroupMembers(groupOID);
                  HashSet subgroups;
                  if (immediateMembers != null) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("test membership by comparing principal against " + immediateMembers.size() + " cached members");
                     }

                     if (immediateMembers.get(memberOID) != null) {
                        if (logger.isDebugEnabled()) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }

                     // Only group entries are kept, so the nested search below descends into
                     // subgroups alone.
                     subgroups = new HashSet(immediateMembers.size());
                     Iterator memMem = immediateMembers.keySet().iterator();

                     while(memMem.hasNext()) {
                        ObjectIdentifier memOid2 = (ObjectIdentifier)memMem.next();
                        if (memOid2 != null && WTGroup.class.isAssignableFrom(memOid2.getClass())) {
                           subgroups.add(memOid2);
                        }
                     }
                  } else {
                     HashSet members = this._members((WTGroup)this.getPrincipal(groupOID), false, (HashSet)null, false);
                     if (members.contains(member)) {
                        if (logger.isDebugEnabled()) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }

                     subgroups = new HashSet(members.size());
                     Iterator memMem = members.iterator();

                     while(memMem.hasNext()) {
                        WTPrincipal mem = (WTPrincipal)memMem.next();
                        if (mem instanceof WTGroup) {
                           subgroups.add(PersistenceHelper.getObjectIdentifier(mem));
                        }
                     }
                  }

                  // look for the principal in the nested groups
                  boolean dbg = logger.isDebugEnabled();
                  Iterator memMem1 = subgroups.iterator();

                  while(memMem1.hasNext()) {
                     ObjectIdentifier mem2 = (ObjectIdentifier)memMem1.next();
                     // The member also matches when it is one of these subgroups itself. The
                     // recursion depends on the group graph having no cycles, and addMembers
                     // rejects any addition that would close one.
                     if (mem2 != null && (memberOID.equals(mem2) || this.isMember(mem2, member))) {
                        if (dbg) {
                           logger.debug("'" + member_str + "' is a member of group " + group_str);
                        }

                        return true;
                     }
                  }
               }

               if (logger.isDebugEnabled()) {
                  logger.debug("'" + member_str + "' is NOT a member of group " + group_str);
               }

               return false;
            } finally {
               SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
            }
         } catch (Exception e) {
            if (e instanceof WTException) {
               throw (WTException)e;
            }

            throw new WTException(e);
         }
      } else {
         return false;
      }
   }

   @Override
   public Enumeration members(WTGroup group) throws WTException {
      // Defaults to a deep listing that includes nested members.
      return this.members(group, true);
   }

   @Override
   public Enumeration members(WTGroup group, boolean deep) throws WTException {
      return this.members(group, deep, false);
   }

   @Override
   public Enumeration parentGroups(WTPrincipal subject) throws WTException {
      return this.parentGroups(subject, true);
   }

   @Override
   public Map parentGroupMap(WTPrincipal subject) throws WTException {
      boolean enforceOrigState = SessionServerHelper.manager.setAccessEnforced(false);

      try {
         // Runs with access enforcement off, so parents are gathered regardless of what the caller
         // may read. addMembers compares the keys of this map with member OIDs.
         return this._parentGroups(subject, (String)null, (String)null, (HashSet)null, (HashMap)null, (HashMap)null, true);
      } finally {
         SessionServerHelper.manager.setAccessEnforced(enforceOrigState);
      }
   }
}
