package wt.org;

import com.infoengine.util.IEException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.AbstractClassTableExpression;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardOrganizationServicesManager
    extends StandardManager
    implements OrganizationServicesManager, Serializable {

    /**
     * Cache consulted when skipping children whose parents are already known.
     */
    private static WTPrincipalCache principalCache;
    private static  final Logger logger;

    
    /**
     * Returns the lower-cased member DNs of an LDAP group, or the member
     * oids of an internal group.
     */
    private HashSet _memberDns(WTGroup group) throws WTException 
    {

        String dn = group.getDn();
        String repo = group.getRepository();
        HashSet dnAl = new HashSet();
  
        // never bother validating a disabled group
        if (group.isDisabled()) 
        {
            return dnAl;
        }
        // Members are read only when the group has both a DN and a repository, or is not stored in
        // LDAP; otherwise the set stays empty.
        if ((dn!=null && repo!=null) ||  
            !OrganizationServicesHelper.ldapManager.isStoredInLDAP(group) ) 
            {
            

            // collect member DNs from LDAP, or member oids for internal groups
            if (!group.isInternal()) 
            {
                HashSet members = OrganizationServicesHelper.ldapManager.queryGroupMembersFromLDAP(group);
                if ((members!=null)&&(!members.isEmpty())) 
                {
                    Iterator iter = members.iterator();
                    while (iter.hasNext()) 
                    {
                        String next = (String) iter.next();
                        if (next != null) 
                        {
                            String element = next;
                            // LDAP DNs are lower-cased so set lookups ignore case.
                            dnAl.add( element.toLowerCase());
                        }
                    }
                }
            }
            else 
            {
                for (ObjectIdentifier oid : MembershipLinkServerHelper.getMemberOids(group)) 
                {
                    // For internal groups the set holds oid strings, not DNs.
                    dnAl.add(oid.toString());
                }
            }
        }
        return dnAl;
    }

    private ObjectIdentifier getOid(Object obj) throws WTException 
    {
        if (obj == null) 
        {
            return null;
        }
        if (obj instanceof ObjectReference) 
        {
            // A reference yields its key directly, without fetching the object.
            return (ObjectIdentifier)((ObjectReference)obj).getKey();
        }
        // A principal without an oid is inflated first so that an oid can be read from it.
        if ((obj instanceof WTPrincipal) && (PersistenceHelper.getObjectIdentifier((Persistable)obj) == null)) 
        {
            obj = this.inflate((WTPrincipal)obj);
        }
        return PersistenceHelper.getObjectIdentifier((Persistable)obj);
    }

    private HashMap _getParentsFromMembershipLink(WTPrincipal principal,
                                                 HashMap parentHierarchy,
                                                 HashMap principalMap,
                                                 boolean buildTransitiveHierarchy) throws WTException, WTPropertyVetoException 
    {
        ObjectIdentifier pOid = getOid(principal);
        //check the map and if not there invoke _buildParentHierarchyFromMembershipLink
        if (!parentHierarchy.containsKey(pOid))
        {
            _buildParentHierarchyFromMembershipLink(new ObjectIdentifier[]{pOid}, parentHierarchy,buildTransitiveHierarchy);
        }

        ObjectIdentifier[] gids = (ObjectIdentifier[])
            (ObjectIdentifier[])parentHierarchy.get(pOid);

        if (gids == null || gids.length < 0)
        {
            return principalMap;
        }   
        WTList l = new WTArrayList();
        for (ObjectIdentifier g : gids) 
        {
            l.add(g);
        }

        RefreshSpec rss = new RefreshSpec();
        rss.setDeleteAction(1);
        // The parent oids are turned into persistables in one refresh call.
        WTList list = (WTList) CollectionsHelper.manager.refresh(l, rss);

        Iterator groups = list.persistableIterator();

        while (groups != null && groups.hasNext()) 
        {
            WTPrincipal parent = (WTPrincipal) groups.next();
            WTPrincipalReference wtpr = WTPrincipalReference.newWTPrincipalReference(parent);
            // principalMap is keyed by oid, so a parent met again replaces its earlier entry; the
            // same map is returned and grows across calls.
            principalMap.put(PersistenceHelper.getObjectIdentifier(parent), wtpr);
        }
           return principalMap;
    }

        
    private void _buildParentHierarchyFromMembershipLink(ObjectIdentifier[] childOids, 
                                                        HashMap<ObjectIdentifier, ObjectIdentifier[]> parentHierarchy,
                                                        boolean buildTransitiveHierarchy)
        throws QueryException, WTException 
    {
        // Same lookup with bestSolution off, so every child is queried.
        _buildParentHierarchyFromMembershipLink(childOids, parentHierarchy,
                                                buildTransitiveHierarchy,false);
    }

    private void _buildParentHierarchyFromMembershipLink(ObjectIdentifier[] childOids, 
                                                         HashMap<ObjectIdentifier, ObjectIdentifier[]> parentHierarchy,
                                                         boolean buildTransitiveHierarchy,
                                                         boolean bestSolution)
        throws QueryException, WTException 
    {
        // Same lookup starting with no oids marked as already resolved.
        _buildParentHierarchyFromMembershipLink(childOids, null, parentHierarchy,
                                           buildTransitiveHierarchy,bestSolution);
    }

    private void _buildParentHierarchyFromMembershipLink(ObjectIdentifier[] childOids,
                                                         Collection<ObjectIdentifier> unresolvedOids,
                                                         HashMap<ObjectIdentifier, ObjectIdentifier[]> parentHierarchy,
                                                         boolean buildTransitiveHierarchy,
                                                         boolean bestSolution)
        throws QueryException, WTException 
    {
        // parents are looked up with one IN query over the child ids
        if (childOids == null || childOids.length < 1) 
        {
            return;
        }
        long[] ids = new long[childOids.length];
        ObjectIdentifier[] childArray2 = new ObjectIdentifier[childOids.length];
        Collection allParentOids = new HashSet();

        // with bestSolution set, skip the oids whose parents
        // are already known to the cache
        int count = 0; 
        for (int i=0; i<childOids.length; i++) 
        {
            ObjectIdentifier oid = childOids[i];

            // A child is skipped only with bestSolution set and when the cache knows it as an
            // orphan, as having one parent, or has its immediate parent groups.
            if (!(bestSolution == true && (principalCache.isOrphanGroup(oid) || principalCache.hasOneParent(oid) != null || principalCache.getImmediateParentGroups(oid) != null))) 
            {
                childArray2[count] = childOids[i];
                ids[count] = childOids[i].getId();
                count ++;
            }
        }
        if (count>0) 
        {
            QuerySpec qs = new QuerySpec();
            int i = qs.appendClassList(MembershipLink.class, false);
            qs.appendSelectAttribute("roleAObjectRef.key.id", i, false);
            qs.appendSelectAttribute("roleAObjectRef.key.classname", i, false);
            qs.appendSelectAttribute("roleBObjectRef.key.id", i, false);
            qs.appendSelectAttribute("roleBObjectRef.key.classname", i, false);
            
            int[] linkPos = new int[] {0};

            ClassAttribute keyID = 
                new ClassAttribute(MembershipLink.class, "roleBObjectRef.key.id");
            SearchCondition sc =
                new SearchCondition(keyID, "IN", 
                                    new ArrayExpression(ids));
            qs.appendWhere(sc, linkPos);
            qs.appendOrderBy(new OrderBy(new ClassAttribute(MembershipLink.class, 
                                                            "roleBObjectRef.key.id"), true), linkPos);

            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            Collection unassignedChildren = new HashSet(Arrays.asList(childArray2));
            Collection assignedChildren = new HashSet();
            ObjectIdentifier previousChildOid = null;
            Vector parentOids = new Vector();
            
            // Rows arrive ordered by child id, so all parents of one child are adjacent; they are
            // collected until the child changes, then stored as one array. Example: rows (7,3),
            // (7,4), (9,5) give 7 -> [3,4] and 9 -> [5].
            while (qr.hasMoreElements()) 
            {
                // Each row holds parent id, parent class, child id and child class, in the order
                // of the select attributes above.
                Object[] currentRow = (Object[]) qr.nextElement();
                String parentReal = (String)currentRow[1];
                long parentID = ((BigDecimal)currentRow[0]).longValue();
                String childReal = (String)currentRow[3];
                long childID = ((BigDecimal)currentRow[2]).longValue();
                ObjectReference parentRef = null;
                ObjectReference childRef = null;
                ObjectIdentifier parentOid = null;
                ObjectIdentifier childOid = null;
                String targetClassAsString = null;
                try 
                {
                    targetClassAsString = parentReal;
                    parentOid = ObjectIdentifier.newObjectIdentifier(Class.forName(targetClassAsString), parentID);
                    targetClassAsString = childReal;
                    childOid = ObjectIdentifier.newObjectIdentifier(Class.forName(targetClassAsString), childID);
                }
                catch (ClassNotFoundException classnotfound) 
                {
                    classnotfound.printStackTrace();
                    throw new WTException(classnotfound, "Error constructing an object identifier using the class" + targetClassAsString);
                }
                // stop when an identifier could not be built
                if (childOid == null || parentOid == null) 
                {
                    // Returns without storing the rows read so far.
                    return;
                }
                if (previousChildOid == null) 
                {
                    previousChildOid = childOid;
                }
                if (childOid.equals(previousChildOid)) 
                {
                    parentOids.add(parentOid);
                }
                else 
                {
                    parentHierarchy.put(previousChildOid,(ObjectIdentifier[])parentOids.toArray(new ObjectIdentifier[parentOids.size()]));
                    assignedChildren.add(previousChildOid);
                    allParentOids.addAll(parentOids);
                    parentOids = new Vector();
                    parentOids.add(parentOid);
                    previousChildOid = childOid;
                }
                // The last child's group has no following row to trigger the flush, so it is
                // stored here.
                if (!qr.hasMoreElements()) 
                {
                    parentHierarchy.put(childOid,(ObjectIdentifier[])parentOids.toArray(new ObjectIdentifier[parentOids.size()]));
                    assignedChildren.add(childOid);
                    allParentOids.addAll(parentOids);
                }
            }

            // possibly not every childOid would have a parent
            if (assignedChildren.size() != unassignedChildren.size()) 
            {
                // remove children that have parent membership assignments
                unassignedChildren.removeAll(assignedChildren);
                
                Iterator wtpi = unassignedChildren.iterator();
                while (wtpi.hasNext()) 
                {
                    parentHierarchy.put((ObjectIdentifier) wtpi.next(), (ObjectIdentifier[])null);
                }
            }
        }
        // unresolvedOids gathers every oid already looked up, so removing them from the parents
        // stops the recursion on cycles and on parents shared by several children.
        if (buildTransitiveHierarchy && !allParentOids.isEmpty() ) 
        {
            if (unresolvedOids != null) 
            {
                unresolvedOids.addAll(Arrays.asList(childOids));
            }
            else
            {
                unresolvedOids = new HashSet(Arrays.asList(childOids));
            }
            // remove all the child oids that were looked up
            allParentOids.removeAll(unresolvedOids);
            if (!allParentOids.isEmpty()) 
            {
                // Deeper levels run with bestSolution set, so parents whose hierarchy the
                // principal cache already knows are not queried again.
                _buildParentHierarchyFromMembershipLink((ObjectIdentifier[])allParentOids.toArray(new ObjectIdentifier[allParentOids.size()]), unresolvedOids, parentHierarchy, buildTransitiveHierarchy, true);
            }
        }
    }

     /**
     * utility class for holding where clause tokens
     */
    private class WhereToken 
    {
        private String value;
        private final int type;

        public WhereToken( int newType, String newValue ) 
        {
            type = newType;
            value = newValue;
        }

        public String getValue() 
        {
            return value;
        }

        public void setValue( String newValue ) 
        {
            value = newValue;
        }

        public boolean isOperand() 
        {
            return type==1;
        }
    }

    private WTCollection _disablePrincipalsFromTableValue( WTCollection win )
        throws WTException 
    {

        // Null or empty input gives the shared empty collection, not a new list.
        if (win == null || win.isEmpty()) 
        {
            return CollectionsHelper.EMPTY_COLLECTION;
        }

        try 
        {
            WTCollection wout = new WTArrayList( win.size() );
            WTCollection updateWout = new WTArrayList(win.size());

            Iterator iter = win.persistableIterator();
            while( iter.hasNext() ) 
            {
                WTPrincipal wtp = (WTPrincipal) iter.next();
                // A freshly restored copy is renamed with its mangled name and marked disabled.
                WTPrincipal newWtp = (WTPrincipal) 
                    PersistenceServerHelper.manager.restore(wtp);
                String mName = newWtp._mangleName();
                newWtp.setName( mName );
                newWtp._setDisabled( true );

                // persistent principals are saved, the others are returned as they are
                if (PersistenceHelper.isPersistent(newWtp)) 
                {
                    updateWout.add(newWtp);
                }
                else 
                {
                    wout.add(newWtp);
                }
            }
            // Saved principals are restored again, so the result holds the stored state; they
            // follow the unsaved ones in the output.
            updateWout = PersistenceHelper.manager.save(updateWout);
            Iterator i = updateWout.persistableIterator();
            while (i.hasNext()) 
            {
                Persistable p = (Persistable) i.next();
                p = PersistenceServerHelper.manager.restore(p);
                wout.add(p);
            }

            return wout;
        }
        catch(WTException wte){
            throw wte;
        }
        catch(Exception ex) 
        {
            throw new WTException( ex );
        }
    }

 
     private Vector tokenizeWhereClause( String whereClause ) 
     {
 
         Vector tokens = new Vector(8);
 
         // Delimiters are returned as tokens, one character each; two-character operators are
         // built by reading one token ahead and pushing it back when it does not combine.
         StringTokenizer tok = new StringTokenizer( whereClause,
                                                    "()<>=!&|' \t\\",
                                                    true);
 
         Stack lookahead = new Stack();
 
         for (;;) 
         {
             String nextToken = getNextToken( tok, lookahead );
             if( nextToken==null ) break; // ok here
 
             if( nextToken.equals("(") ) 
             {
 
                 nextToken = getNextToken( tok, lookahead );
 
                 if( nextToken==null ) 
                 {
                     tokens.addElement( new WhereToken(0, "(") );
                 } 
                 else if( nextToken.equals(")") ) 
                 {
                     // "()" is kept as one operator token.
                     tokens.addElement( new WhereToken(0, "()") );
                 } 
                 else 
                 {
                     tokens.addElement( new WhereToken(0, "(") );
                     lookahead.push( nextToken );
                 }
 
             } 
             else if( nextToken.equals(")") ) 
             {
 
                 tokens.addElement( new WhereToken(0, ")") );
 
             } 
             else if( nextToken.equals("<") ) 
             {
 
                 nextToken = getNextToken( tok, lookahead );
 
                 if( nextToken==null ) 
                 {
 
                     tokens.addElement( new WhereToken(0, "<") );
 
                 } 
                 else if( nextToken.equals("=") ) 
                 {
 
                     tokens.addElement( new WhereToken(0, "<=") );
 
                 } 
                 else 
                 {
 
                     tokens.addElement( new WhereToken(0, "<") );
 
                     lookahead.push( nextToken );
 
                 }
 
             } 
             else if( nextToken.equals(">") ) 
             {
 
                 nextToken = getNextToken( tok, lookahead );
 
                 if( nextToken==null ) 
                 {
 
                     tokens.addElement( new WhereToken(0, ">") );
 
                 } 
                 else if( nextToken.equals("=") ) 
                 {
 
                     tokens.addElement( new WhereToken(0, ">=") );
 
                 } 
                 else 
                 {
 
                     tokens.addElement( new WhereToken(0, ">") );
 
                     lookahead.push( nextToken );
 
 
                 }
 
             } 
             else if( nextToken.equals("|") ) 
             {
                 // Merge an MBA, IBA, SCA, NPA or IEA operand with the
                 // text following its "|" into one operand token.
                 boolean tokensAreMerged = false;
                 int size = tokens.size();
                 if (size > 0) 
                 {
                     WhereToken wToken = (WhereToken)tokens.elementAt(size-1);
                     if (wToken.isOperand()) 
                     {
                         String field = wToken.getValue();
                         if (field.equals("MBA") || field.equals("IBA")
                             || field.equals("SCA") || field.equals("NPA")
                             || field.equals("IEA")) 
                             {
                             StringBuffer newField = new StringBuffer(field);
                             newField.append(nextToken);
                             for (;;) 
                             {
                                 String t = null;
                                 if (tok.hasMoreTokens()) 
                                 {
                                     t = tok.nextToken();
                                     if(t==null) break;
                                 }
                                 if(t==null) break;
                                 if (t.length() < 2
                                     && "()<>=!&' \t".indexOf(t) != -1) 
                                 {
                                     // The delimiter that ended the merge is pushed back so the
                                     // main loop still reads it.
                                     lookahead.push(t);
                                     break;
                                 } 
                                 else  newField.append(t);
                             }
                             wToken.setValue(newField.toString());
                             tokensAreMerged = true;
                         }
                     }
                 }
                 if (!tokensAreMerged) 
                     tokens.addElement(new WhereToken(0, "|" ));
 
             } 
             else if( nextToken.equals("&") ) 
             {
                 tokens.addElement( new WhereToken(0, "&") );
 
             } 
             else if( nextToken.equals("!") ) 
             {
 
                 nextToken = getNextToken( tok, lookahead );
 
                 if( nextToken==null ) 
                 {
 
                     tokens.addElement( new WhereToken(0, "!") );
 
                 } 
                 else if( nextToken.equals("=") ) 
                 {
                     tokens.addElement( new WhereToken(0, "!=") );
 
                 } 
                 else 
                 {
 
                     tokens.addElement( new WhereToken(0, "!") );
 
                     lookahead.push( nextToken );
 
                 }
 
             } 
             else if( nextToken.equals("=") ) 
             {
                 tokens.addElement( new WhereToken(0, "=") );
 
             } 
             else if( nextToken.equals("'") ) 
             {
 
                 // A quoted constant runs to the next unescaped quote, keeping spaces; a backslash
                 // makes the token after it literal. Example: 'a\'b' gives the operand 'a'b'.
                 // Without a closing quote the rest of the clause is taken.
                 StringBuffer constant = new StringBuffer(nextToken);
                 while (tok.hasMoreTokens()) 
                 {
                     String t = tok.nextToken();
                     if (t.equals("\\")) 
                     {
                          if(tok.hasMoreTokens()) constant.append(tok.nextToken());
                      } 
                     else 
                     {
                          constant.append(t);
                          if(t.equals("'")) break;
                      }
                 }
 
                 tokens.addElement(new WhereToken(1, constant.toString()));
 
             } 
             else 
             {
 
 
                 tokens.addElement( new WhereToken(1, nextToken) );
 
             }
 
         } // loop of tokens
 
 
         return tokens;
 
     }
 
 
    /**
     * Space and tab tokens are skipped; the lookahead is read before the tokenizer. Null means the
     * clause is exhausted.
     */
    private String getNextToken( StringTokenizer tok, Stack lookahead ) 
    {
        if( !lookahead.empty() ) 
        {
            String t = (String) lookahead.pop();
            if( t.equals(" ") || t.equals("\t") ) {;} else return t;
        }
        while( tok.hasMoreTokens() ) 
        {
            String t = tok.nextToken();
            if( t.equals(" ") || t.equals("\t") ) {;} else return t;
        }
        return null;
    }


 


    private WTPrincipal autoReconnectUser(WTUser user,
                                          String preference)
        throws WTException 
    {
        Ufid ufid = FederatableServerHelper.service.getUfid(user);
        // Only a user whose UFID has remote info and a domain can be reconnected; any other user
        // is returned unchanged.
        if (ufid != null && ufid.getRemoteInfo() != null && ufid.getDomain() != null) 
        {
            // get the old dn and identify the new user that
            // matches the UFID
            String oldDn = ufid.getRemoteInfo().getRemoteObjectId();
            String userAdapter = null;
            try 
            {
                // The adapter comes from the UFID's domain, not from the user's current DN.
                userAdapter = DirContext.getJNDIAdapterForDomain(ufid.getDomain());
            }
            catch(IEException ie) 
            {
                ie.printStackTrace();
                throw new WTException(ie);
            }
            catch(IOException ie) 
            {
                ie.printStackTrace();
                throw new WTException(ie);
            }
            return autoReconnectUser(userAdapter, oldDn, user, preference);
        }
        return user;
    }

    private WTPrincipal autoReconnectUser(String adapter,
                                          String oldDn,
                                          WTUser user,
                                          String preference)
        throws WTException {

        // Returns null, not the user, when the adapter or old DN is empty or no new DN with a
        // service is found.
        if ((adapter == null) || (adapter.length() <= 0) || (oldDn == null) || (oldDn.length() <= 0))
            return null;
        String newDn = null;
        String filter;
        String onlyUserName = getRdnfromDn(oldDn);
        String readTimeStampAttribute = null;
        // combine the RDN with the adapter's search criteria
        filter = OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null)
                                                       .getSearchCriteria(adapter, user.getClass());
               // The RDN and the adapter's search criteria are combined as an LDAP AND filter.
               // Example: "uid=u1" and "objectClass=person" give
               // "(&(uid=u1)(objectClass=person))".
               if (onlyUserName != null && !onlyUserName.trim().isEmpty() && filter != null && !filter.trim().isEmpty()){
                   onlyUserName = "(&("+onlyUserName+")("+filter+"))";
                   if (logger.isDebugEnabled()) {
                       logger.debug(" search criteria with filter included is <" +
                                    onlyUserName + ">");
                   }
               }
        // If we find a new Dn for the user, then verify that it's
        // the one we're looking for before assigning the UFID.
        newDn = OrganizationServicesHelper.ldapManager.queryUserByRdnAndCheckIfUserNamesMatch(adapter, onlyUserName, user);
        if (newDn != null) 
        {
            if (OrganizationServicesHelper.ldapManager.getServiceForDn(newDn) !=null) 
            {
                if (logger.isDebugEnabled()) {
                    logger.debug(" user automatic reconnect preference set to :" +preference);
                }
             return (WTUser) fixUfid(newDn, user, oldDn, preference);
            }
            else if (logger.isDebugEnabled()) {
                   logger.debug("service for DN <" +newDn+ "> is null");
                            }
        }
        else if (logger.isDebugEnabled()) 
            logger.debug("new DN is null");
        
        return null;
    }    

    /**
     * Returns the part of a DN before the first unescaped comma, turning each escaped comma into a
     * plain one. Example: "cn=Smith\, J,ou=x" gives "cn=Smith, J". The DN must contain a comma
     * after its first character.
     */
    private String getRdnfromDn (String dn){
        
        String oldDn = dn;
        boolean dummy=true;
        int i;
        String leftDN;
        String resultDN = "";
        
        // take everything before the first unescaped comma
        while(dummy)
        {
            i = oldDn.indexOf(",");
            // A comma at the start ends the loop and returns what was gathered so far.
            if(i==0)
            {
              dummy = false;
              continue;
            }
            leftDN = oldDn.substring(i - 1, i);
            if (leftDN.equals("\\"))
            {
                resultDN = resultDN+oldDn.substring(0, i - 1) + ",";
                oldDn = oldDn.substring(i + 1, oldDn.length());
            }
            else
            {
                resultDN = resultDN+oldDn.substring(0, oldDn.indexOf(","));
                dummy = false;
                continue;
            }
        }
        return resultDN;
     }

    /**
     * Refreshes the cached membership and parents of the organizations
     * of the given users.
     */
    private void _handleUserCacheUpdates(WTCollection roots)
    throws WTException 
    {
        if (roots == null || roots.isEmpty()) return;
       
        // Nothing is done when the transaction already marks principals updated for ad hoc use.
        if (Transaction.containsKeyInContext(OrganizationServicesHelper.PRINCIPALS_UPDATED_FOR_ADHOCS, false, false)) 
        {
            return;
        }

        //get the users from the input and find their organizations
        Iterator users = roots.persistableIterator(WTUser.class, true);
        //create a hash set to prevent processing more than once
        WTHashSet blackListedOrgs = new WTHashSet();

        // Access checks are off so every user's organization can be read; the previous setting is
        // restored in the finally block.
        boolean restore = SessionServerHelper.manager.setAccessEnforced(false);
        try 
        {
            while (users.hasNext()) 
            {
                WTUser user = (WTUser) users.next();
                WTOrganization organization = null;
                organization = getOrganization(user);
                if (organization != null) 
                {
                    blackListedOrgs.add(organization);
                }
            }
            
            Iterator blackListedOrgsPersistables = blackListedOrgs.persistableIterator();

            // now process each blacklisted org to update the cache
            while (blackListedOrgsPersistables.hasNext()) 
            {
                WTOrganization organization = (WTOrganization)blackListedOrgsPersistables.next();
                // remove the blacklisted org from its parents
                // in the cache
                _removeCachedMembersFromParents(organization);
                // rebuild its membership and parent entries
                PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(organization);
                PrincipalCacheUtil.resetParentAndImmediateParentGroupMap(organization);
            }
        }
        finally 
        {
            SessionServerHelper.manager.setAccessEnforced(restore);
        }
    }

    /**
     * Returns false only when the group is a role group of its container's team or, for an
     * organization container, of a shared team that holds it; with deletePrevalidated set it
     * always returns true.
     */
    private boolean checkIfInternalGroupMembershipsAreDeletable( 
        WTGroup deletingGroup, 
        boolean deletePrevalidated) throws WTException 
    {
        // a group that is a role group of a container team
        // may not be deleted

        WTContainer container = deletingGroup.getContainer();
        // the check is skipped when the deletion was already validated
        if (!deletePrevalidated) 
        {
            if (container instanceof ContainerTeamManaged
                && ContainerTeamHelper.service
                    .findContainerTeamGroup((ContainerTeamManaged)container,
                                            "roleGroups", deletingGroup.getName()) != null) 
            {
                return false;
            } 
            if (container instanceof OrgContainer) {
                // see if there are any shared ContainerTeam that the group is
                // a member of (check will be on roleGroups)
                ContainerTeam containerTeam = 
                    ContainerTeamHelper.service.
                    findSharedContainerTeamForGroup(deletingGroup, (OrgContainer)container);
                if (containerTeam != null
                    && ContainerTeamHelper.service.
                        findContainerTeamGroup(containerTeam,
                                               "roleGroups", deletingGroup.getName()) != null) 
                {
                    return false;
                }
            }
        }
        return true;
    }

    private QuerySpec getBaseQueryNotDisabled( Class c,
                                               boolean search,
                                               String pattern )
        throws WTException 
        {
        QuerySpec qs = new QuerySpec();
        int i = qs.appendClassList(c, true);
        AbstractClassTableExpression ace = (AbstractClassTableExpression) qs.getFromClause().getTableExpressionAt(i);
        // For searches, the classes returned by getValidSubClasses are set as excluded descendants
        // of the queried class.
        if (search) 
        {
            try 
            {
                Set s = OrganizationServicesServerHelper.getValidSubClasses(c);
                ace.setExcludedDescendants(new ArrayList(s));
            }
            catch (WTPropertyVetoException e) 
            {
                throw new WTException(e);
            }
        }
        // Disabled principals are always filtered out; a null or empty pattern adds no name
        // condition.
        qs.appendWhere(new SearchCondition(c, "disabled", "FALSE"),
                       new int[] { i });			
        if ((pattern != null) && (!pattern.equals(""))){
            // convert any wild card * to % for the LIKE query on the name
            pattern = pattern.replace('*','%');
            // The AND joins the name condition to the disabled condition already in the where
            // clause.
            qs.appendAnd();
            qs.appendWhere(
                           new SearchCondition(c,"name","LIKE",pattern,false),
                           new int[] { i });
            
        }
        return qs;
        }

    @Override
    public  Role getRoleForName( String s, WTContainerRef wtcontainerref ) throws WTException
    {
        return RolesHelper.getRoleForName( s, wtcontainerref );
    }
}
