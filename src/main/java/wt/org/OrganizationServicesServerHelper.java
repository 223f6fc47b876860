/*
 * Static server-side helpers for organization services. They parse a person's full name into
 * prefix, first, middle, last and suffix parts, checked against configured prefix and suffix
 * lists. They also translate and escape search criteria, normalize distinguished names, and
 * promote an internal user inside an administrator transaction. Name parsing runs from
 * parseFullName through one of two format parsers; both split on spaces and hand the leading parts
 * to getFirstAndMiddleNames. Repositories and directory attribute lists are cached lazily per
 * service in tables held on StandardOrganizationServicesManager. Several logging helpers write
 * extra detail about ambiguous-principal, uniqueness and repair failures.
 */
package wt.org;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.introspection.ClassInfo;
import wt.lifecycle.LifeCycleServerHelper;
import wt.log4j.LogR;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class OrganizationServicesServerHelper
{
    /**
     * Manager instance created once in the static block and used by promoteInternalUser to rewrite
     * a promoted user's ufid.
     */
    private static final StandardOrganizationServicesManager orgService;
    private static final Logger logger;
    /**
     * Logger used only by the detailed exception-logging helpers; the static block makes sure it
     * is info-enabled.
     */
    private static final Logger infoLogger;
    protected static final String CLASSNAME = OrganizationServicesServerHelper.class.getName();
    /**
     * Matches every Unicode space-separator character, such as a no-break space, so names can be
     * split on a plain ASCII space.
     */
    private static final String ALL_UNICODE_SPACES_REGEX = "\\p{Zs}";
    private static final String UNICODE_ASCII_SPACE = " ";

    static
    {
        try
        {		
        	// Any failure while creating the manager or loggers becomes an
        	// ExceptionInInitializerError, and the class is then unusable.
        	orgService = StandardOrganizationServicesManager.newStandardOrganizationServicesManager();
        	logger = LogR.getLogger(OrganizationServicesServerHelper.class.getName());
        	infoLogger = LogR.getLogger(OrganizationServicesServerHelper.class.getName());
        	// Raising the level here means the exception details written through infoLogger are
        	// emitted even when the configured level is higher.
        	if (!infoLogger.isInfoEnabled())
        		infoLogger.setLevel(Level.INFO);
        }
        catch (Exception ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Copies full name, surname (into the last field), and e-mail from wtuser onto user, then
     * stamps the current time as the last sync time. Returns the same user object it was given; a
     * property veto is rethrown as WTException.
     */
    protected static WTUser syncUserPersistedNameFields(WTUser user, WTUser wtuser) throws WTException
    {
        try
        {
            user.setFullName(wtuser.getFullName());
            user.setLast(wtuser.getSurname());
            user.setEMail(wtuser.getEMail());
            user.setLastSyncTime(new Date(System.currentTimeMillis()));
            return user;
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }

    protected static WTUser setUsersPersistedNameFields(WTUser user) throws WTException
    {
        return setUsersPersistedNameFields(user, true);
    }

    protected static WTUser setUsersPersistedNameFields(WTUser user, boolean setLastSyncTime) throws WTException
    {
        try
        {
            // Takes the surname from the user's "sn" attribute, which must hold a String or the
            // cast fails.
            user.setLast((String)user.getAttributes().getSingleValue("sn"));

            // Callers pass false to refresh the stored surname without marking the user as
            // synchronized.
            if (setLastSyncTime) {
                user.setLastSyncTime(new Date(System.currentTimeMillis()));
            }
            return user;
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }

    public static HashMap<String, String> parseFullName(String fullName)
    {
        HashMap<String, String> map = null;

        // Unicode spaces become ASCII spaces before the comma test and the split, so a no-break
        // space still separates name parts.
        String fullNameSanitized = convertUnicodeSpaces(fullName).trim();

        // A comma past position zero selects "Last, First Middle" parsing; a leading comma at
        // index 0 falls through to "First Middle Last".
        if (fullNameSanitized.indexOf(",") > 0)
        {
            map = parseFullNameInLastFirstMiddleFormat(fullNameSanitized);
        }
        else
        {
            map = parseFullNameInFirstMiddleLastFormat(fullNameSanitized);
        }

        return map;
    }

    /**
     * Returns only the surname, using the same comma rule as parseFullName. Without a comma it
     * takes the last space-separated word, and if that word is a configured suffix it steps back
     * one word.
     */
    public static String getSurNameFromFullName(String fullName)
    {
        String fullNameConverted = convertUnicodeSpaces(fullName);

        String surname = fullNameConverted.trim();

        if (surname.indexOf(",") > 0)
        {
            surname = surname.substring(0, surname.indexOf(",")).trim();
        }
        else
        {
            // A name with no space, such as "Smith", is returned whole after trimming.
            int idx = surname.lastIndexOf(' ');
            if (idx != -1)
            {
                surname = surname.substring(idx+1).trim();
                String suffixList = getSuffixList();
                StringTokenizer tok = new StringTokenizer(suffixList, ",");
                while (tok.hasMoreTokens())
                {
                    String suffix = tok.nextToken().trim();
                    // The containment test plus the length check amounts to a case-sensitive exact
                    // match against a trimmed list entry, unlike validateSuffix, which ignores
                    // case.
                    if (surname.indexOf(suffix) >= 0)
                    {
                        if (surname.length() == suffix.length())
                        {
                            // Example: with "Jr" listed, "John Smith Jr" gives surname "Jr", the
                            // text before its last occurrence is "John Smith", and its last word
                            // "Smith" is returned.
                            idx = fullNameConverted.lastIndexOf(surname);
                            if (idx != -1)
                            {
                                surname = fullNameConverted.substring(0, idx).trim();
                                idx = surname.lastIndexOf(' ');
                                if (idx != -1)
                                {
                                    surname = surname.substring(idx+1).trim();
                                }
                            }

                            // Stops at the first matching suffix, so only one trailing suffix is
                            // stripped.
                            break;
                        }
                    }
                }
            }
        }

        return surname;
    }

    /**
     * Handles "Last, First Middle Suffix": everything before the first comma is the last name, and
     * the rest is split into parts. Example: "Smith, John Paul Jr" with Jr listed gives
     * last=Smith, suffix=Jr, first=John, middle=Paul.
     */
    private static HashMap<String, String> parseFullNameInLastFirstMiddleFormat(String fullName)
    {
        HashMap<String, String> map = new HashMap<>();

        int beforeFirst = fullName.indexOf(",");

        map.put("last", fullName.substring(0, beforeFirst).trim());

        String fullNameWithoutLast = fullName.substring(beforeFirst + 1, fullName.length()).trim();

        List<String> list = getFullNameParts(fullNameWithoutLast);

        int lastIndex = list.size();

        // Nothing after the comma leaves the map with only the last name.
        if (lastIndex == 0)
        {
            return map;
        }

        lastIndex--;

        String entry = list.get(lastIndex);

        if (validateSuffix(entry))
        {
            map.put("suffix", entry);
        }
        else
        {
            // When the final part is not a suffix, the count is restored so that part is treated
            // as a first or middle name rather than dropped.
            lastIndex++;
        }

        return getFirstAndMiddleNames(list, lastIndex, map);
    }

    /**
     * Handles "Prefix First Middle Last Suffix". A trailing listed suffix is taken first, and then
     * the part before it becomes the last name. Example: "John Paul Mary Smith" gives last=Smith,
     * first=John, middle="Paul Mary".
     */
    private static HashMap<String, String> parseFullNameInFirstMiddleLastFormat(String fullName)
    {
        HashMap<String, String> map = new HashMap<>();
        String entry = null;

        List<String> list = getFullNameParts(fullName);

        int lastIndex = list.size();

        if (lastIndex == 0)
        {
            return map;
        }

        lastIndex--;

        entry = list.get(lastIndex);

        if (validateSuffix(entry))
        {
            map.put("suffix", entry);

            // A name that is only a suffix, such as "Jr", stores suffix and a null last name.
            if (lastIndex > 0)
            {
                lastIndex--;
                entry = list.get(lastIndex);
            }
            else
            {
                entry = null;
            }
        }

        map.put("last", entry);

        // lastIndex now counts the parts before the last name, which are handed on as first,
        // middle or prefix.
        return getFirstAndMiddleNames(list, lastIndex, map);
    }

    /**
     * Fills prefix, first and middle from the first lastIndex parts of list. An optional listed
     * prefix comes first, then one first name, and every remaining part is joined with spaces as
     * the middle name. Example: [Dr, John, Paul, Smith, Jr] with lastIndex 3 gives prefix=Dr,
     * first=John, middle=Paul.
     */
    private static HashMap<String, String> getFirstAndMiddleNames(List<String> list, int lastIndex, HashMap<String, String> map)
    {
        // number of leading parts that hold prefix, first and middle names
        int nameCount = lastIndex;
        int index = lastIndex;
        String entry = null;
        
        // Zero leading parts means only last or suffix was present, so no first or middle entries
        // are added.
        if (index > 0)
        {
            index = 0;

            entry = list.get(index);

            // lastIndex is decremented for each part consumed, so it keeps counting parts not yet
            // assigned.
            lastIndex--;
            if (validatePrefix(entry))
            {
                map.put("prefix", entry);
                index++;
                
                if (lastIndex > 0)
                {
                    entry = list.get(index);
                    lastIndex--;
                }
                else
                {
                    // A name such as "Dr Smith" stores prefix=Dr with a null first name.
                    entry = null;
                }
            }

            map.put("first", entry);
        }

        if (lastIndex > 0)
        {
            index++;

            String middleName = list.get(index);
            lastIndex--;
            if (lastIndex > 0)
            {
                index++;
                // Starts after the first middle part and appends up to nameCount, which excludes
                // the last-name and suffix parts.
                for ( ; index < nameCount; index++)
                {
                    middleName += " " + list.get(index);
                }
            }
            
        	map.put("middle", middleName);
        }

        return map;
    }

    private static List<String> getFullNameParts(String fullName)
    {
    	// Splitting on a single space leaves empty strings wherever spaces repeat, for example
    	// "John  Smith" gives [John, "", Smith]. The loop below drops them.
    	String[] arrStr = fullName.split(UNICODE_ASCII_SPACE, 0);
    	
    	List<String> blankStringFreeList = new ArrayList<>();
    	
    	for (int ii = 0; ii < arrStr.length; ii++)
    	{
    		if (!arrStr[ii].isEmpty())
    		{
    			blankStringFreeList.add(arrStr[ii]);
    		}
    	}
        
        return blankStringFreeList;
    }

    private static String convertUnicodeSpaces(String fullName)
    {
    	// Null or empty input is returned unchanged; the callers then trim it.
    	if (fullName == null || fullName.isEmpty())
    		return fullName;
    	
        return fullName.replaceAll(ALL_UNICODE_SPACES_REGEX, UNICODE_ASCII_SPACE);
    }

    /**
     * Reads the configured comma-separated prefix display list; a null becomes "", so validation
     * simply finds no match.
     */
    private static String getPrefixList()
    {
        String prefixList = UserPrefixAndSuffix.PREFIX.getDisplay();

        return (prefixList == null ) ? "" : prefixList;
    }

    private static String getSuffixList()
    {
        String suffixList = UserPrefixAndSuffix.SUFFIX.getDisplay();

        return (suffixList == null ) ? "" : suffixList;
    }

    /**
     * True when prefix equals, ignoring case, any trimmed comma-separated entry of the configured
     * prefix list; an empty list always gives false.
     */
    public static boolean validatePrefix(String prefix)
    {
        boolean result = false;

        String prefixList = getPrefixList();

        StringTokenizer tok = new StringTokenizer(prefixList, ",");

        while (tok.hasMoreTokens())
        {
            String pref = tok.nextToken();
            if (prefix.equalsIgnoreCase(pref.trim()))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Same case-insensitive list match as validatePrefix, against the configured suffix list.
     */
    public static boolean validateSuffix(String suffix)
    {
        boolean result = false;

        String suffixList = getSuffixList();

        StringTokenizer tok = new StringTokenizer(suffixList, ",");

        while (tok.hasMoreTokens())
        {
            String suff = tok.nextToken();
            if (suffix.equalsIgnoreCase(suff.trim()))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Promotes an internal user.
     *
     * @param internalUserToPromote wtuser promoted
     * @param userToPersist external user
     * @return WTUser promoted user
     * @exception wt.util.WTException
     */
    protected static WTUser promoteInternalUser(WTUser internalUserToPromote, WTUser userToPersist) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Enter >promoteInternalUser");
            logger.debug("userToPersist is <" +
                         (( userToPersist != null ) ? userToPersist.toString() : "null") + ">");
            logger.debug("internalUserToPromote is <" +
                         (( internalUserToPromote != null ) ? internalUserToPromote.toString() : "null") + ">");
        }

        // Null input returns null before the session context or transaction is touched.
        if (userToPersist == null || internalUserToPromote == null)
        {
            return null;
        }

        // Installs a fresh session context and keeps the caller's, so the administrator identity
        // set below never leaks; the finally block restores it.
        SessionContext prevContext = SessionContext.newContext();

        // The DN is read before any change so fixUfid receives the DN the internal user held on
        // entry.
        String internalUserToPromoteDN = internalUserToPromote.getDn();

        WTUser userAfterUpdate = null;

        Transaction tx = new Transaction();

        try
        {

            SessionHelper.manager.setAdministrator();
            tx.start();

            // Case one: the incoming user is an internal replicated user. The stored internal user
            // takes over its name, full name, e-mail and REPLICATED status.
            if ( userToPersist.isInternal() &&
                 userToPersist.getStatus().equals(PrincipalStatus.REPLICATED) &&
                 internalUserToPromote.isInternal() )
            {
                if (logger.isDebugEnabled())
                    logger.debug("Changing internalUserToPromote's status to replicated");

                // Refresh oid
                try
                {
                    userAfterUpdate = ( WTUser ) PersistenceHelper.manager.refresh(internalUserToPromote, true, true);

                    String origName = userAfterUpdate.getName();
                    String newName  = userToPersist.getName();

                    userAfterUpdate.setName(newName);
                    userAfterUpdate.setFullName(userToPersist.getFullName());
                    userAfterUpdate.setEMail(userToPersist.getEMail());
                    userAfterUpdate.setLastSyncTime(new Date(System.currentTimeMillis()));
                    userAfterUpdate.setStatus(PrincipalStatus.REPLICATED);

                    //update the user
                    PersistenceServerHelper.manager.update(userAfterUpdate);

                    // remove the stale users name in the cache
                    StandardOrganizationServicesManager.getPrincipalCache()
                            .remove(PersistenceHelper.getObjectIdentifier(userAfterUpdate));

                    // Lifecycle history is updated only when the name has changed, so references
                    // to origName move to newName.
                    if (!origName.equals(newName))
                    {
                        // Update any references in the lifecycle history
                        LifeCycleServerHelper.service.updateHistory(newName, origName);
                    }
                }
                catch(WTPropertyVetoException e)
                {
                    throw new WTException(e);
                }
            }
            else
            if ( !userToPersist.isInternal() &&
                 internalUserToPromote.isInternal() )
            {
                if (logger.isDebugEnabled())
                    logger.debug("Changing internalUserToPromote's status to unset(active)");

                //unset status
                try
                {
                    internalUserToPromote.setStatus(PrincipalStatus.UNSET);
                }
                catch(WTPropertyVetoException e)
                {
                   throw new WTException(e);
                }

                // change ufid
                userAfterUpdate =
                    ( WTUser ) OrganizationServicesServerHelper.orgService.fixUfid(
                                   userToPersist.getDn(), internalUserToPromote, internalUserToPromoteDN, "Enable");
            }
            else
            {
                // Any other combination is rejected; the exception passes through the finally
                // block, which rolls back the transaction.
                throw new IllegalArgumentException();
            }

            // set domain if necessary
            AdminDomainRef userDomain = DirectoryHelperSvr.getDomainForPrincipal(userAfterUpdate);

            if (userDomain != null && !userDomain.equals(DomainAdministeredHelper.getAdminDomainRef(userAfterUpdate)))
            {
                userAfterUpdate = ( WTUser ) AdministrativeDomainHelper.manager.changeAdministrativeDomain(userAfterUpdate, userDomain);
            }

            tx.commit();
            // Clearing tx after the commit is what tells the finally block not to roll back; any
            // exception before this line leaves tx set and undoes all the updates.
            tx = null;

        }
        finally
        {
            if (tx != null)
                tx.rollback();

            SessionContext.setContext(prevContext);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("User after updates is <" + userAfterUpdate + ">");
            logger.debug("Exit  <promoteInternalUser");
        }
        
        return userAfterUpdate;
    }

    /**
     * Used to log more detailed information about principal queries producing more than one result
     * @param e the exception being raised
     * @param queryDesc  description of the query observing the ambiguity
     * @param amb the principals the query produced
     */
    protected static void logAmbiguousPrincipalException(AmbiguousPrincipalException e, String queryDesc, WTCollection amb)
    {
    	// Logs nothing when there is no exception.
    	if (e == null) {
    		return;
    	}

    	infoLogger.info("An AmbiguousPrincipalException is being raised because an internal query for principals" +
    					" produced more results than expected. Additional details are as follows:", e);
    	infoLogger.info("---start: exception detail---");

    	infoLogger.info("\t Query criteria used <" + queryDesc + ">");
    	if (amb != null) {
    		infoLogger.info("\t Number of results produced is <" + amb.size() + ">");
    		infoLogger.info("\t Number of results expected is <1>");

			try {
				// The ambiguous principals are refreshed so each logged line shows current
				// persisted state.
				WTCollection qr = CollectionsHelper.manager.refresh(amb);

				Iterator qri = qr.persistableIterator();
				int ccc = 1;
				while (qri.hasNext()) {
					WTPrincipal prinResult = (WTPrincipal) qri.next();
		    		infoLogger.info("\t Result " + ccc++ + " is <" + ((prinResult != null) ? prinResult.toString() : "null"));
				}
			}
			catch (Throwable ex) {
				infoLogger.info("\t An error occurred in logAmbiguousPrincipalException", ex);
			}
    	}

    	infoLogger.info("---end: exception detail---");

    }

    /**
     * Used to log more detailed information about UniquenessExceptions
     * @param e the exception being raised
     * @param amb the objects whose save was rejected
     */
    protected static void logUniquenessExceptionWithUsers(UniquenessException e, WTCollection amb)
    {
    	if (e == null) {
    		return;
    	}

    	// Only users among the rejected objects get detailed logging; other objects lead to the
    	// one-line message in the else branch.
    	WTCollection ambUsers = (amb != null) ? amb.subCollection(WTUser.class, true) : null;

    	if ((ambUsers != null) && (ambUsers.size() > 0)) {
        	infoLogger.info("A UniquenessException is being raised because an attempt to save one or more " +
        					"users resulted in duplicate user names. There may be existing active, pending or " +
        					"replicated users with the same user name. Additional details are as follows:", e);
        	infoLogger.info("---start: exception detail---");

			try {
				Iterator qri = ambUsers.persistableIterator();
				int ccc = 1;
				while (qri.hasNext()) {
					WTUser user = (WTUser) qri.next();
		    		infoLogger.info("\t Rejected user " + ccc++ + " is <" +
		    						((user != null) ? user.toString() : "null"));

		    		if (user !=  null) {
		    			String[] name = {user.getName()};
		    			// Looks up the already persisted user holding the same name, so the log
		    			// shows both sides of the clash.
		    			WTUser tmp = QueryPrincipalsServerHelper.findPersistedUser(name, null,
		    							null, null, null, null, null);
		    			infoLogger.info("\t Existing user found with the same user name is <" +
		    							((tmp != null) ? tmp.toString() : "null"));
		    		}
				}
			}
			catch (Throwable ex) {
				infoLogger.info("\t An error occurred in logUniquenessExceptionWithPrincipals", ex);
			}

        	infoLogger.info("---end: exception detail---");
    	}
    	else {
    		infoLogger.info("A UniquenessException is being raised", e);
    	}
    }

    // Substitute % for *.
    protected static String translateWildcards(String criteria)
    {
        // Converts user wildcards to SQL LIKE form. Example: "ab*c*" becomes "ab%c%", and an empty
        // string becomes "%", which matches everything.
        String result;
        if (criteria.equals(""))
        {
            result = "%";       // Match all        
        } 
        else
        {
            // Returning the "*" delimiters as tokens lets each one be replaced while the text
            // between them is kept.
            StringTokenizer st = new StringTokenizer(criteria, "*", true);
            StringBuffer sb = new StringBuffer(criteria.length());
            while (st.hasMoreTokens())
            {
                String nextToken = st.nextToken();
                if (nextToken.equals("*"))
                {
                    sb.append("%");  // Replace * with %
                } 
                else
                {
                    sb.append(nextToken);
                }
            }
            result = sb.toString();
        }
        return result;
    }
    
    // Substitute * for the SQL wild card "%". A "%" preceded by "/" is kept and the "/" is removed.
    protected static String translateSQLWildcards(String criteria)
    {
        // Reverse of translateWildcards: an empty string becomes "*". Example: "a/%b%" becomes
        // "a%b*", because the escaped percent is kept and the bare one is converted.
        if (criteria.equals(""))
        {
            return "*";       // Match all        
        } 
        char[] criteriaChars = criteria.toCharArray();
        int criteriaCharsLength = criteriaChars.length;
        for (int i = 0; i < criteriaCharsLength; i++)
        {
            if (criteriaChars[i] == '%')
            {
                if (i > 0 && criteriaChars[i-1] == '/')
                {
                    // Shift the characters down
                    for (int j = i - 1; j < criteriaCharsLength - 1; j++)
                    {
                        criteriaChars[j] = criteriaChars[j + 1];
                    }
                    criteriaCharsLength--;
                    // The padding spaces are removed by the final trim, which also strips any
                    // leading or trailing spaces the criteria had.
                    criteriaChars[criteriaCharsLength] = ' ';
                    // Revisit index i, which now holds the next unprocessed character.
                    i--;
                }
                else
                {
                    criteriaChars[i] = '*';
                }
            }
        }
        return (new String(criteriaChars)).trim();
            
    }

    /**
     * Normalizes the specified distinguished name.
     *
     * The normalized form:
     * <ul>
     * <li> has spaces stripped from around the comma-separated parts.
     * <li> has all attribute names and values converted to lowercase
     * <li> has a part that contains an escape sequence before its ending
     *    comma unescaped and then re-escaped.
     * </ul>
     *
     * @param   principalName  Distinguished name to be normalized.
     * @return  Normalized principal name.
     * @see     wt.federation.FederationUtilities#escapeDn
     * @see     wt.federation.FederationUtilities#unescapeDn
     * @see     #getLocalId
     */
    protected static String normalizeDn(String principalName)
        
    {
        // Example: "CN=Joe , O=Acme" becomes "cn=joe,o=acme". Empty parts from doubled commas are
        // skipped without adding extra commas.
        if (principalName == null)
            return null;

        int len = principalName.length();
        StringBuffer sb = new StringBuffer(len);  // Will probably be same size

        for (int i = 0; i < len; ++i)
        {
            boolean escapesExist = false;
            int start = i;
            for (;;)
            {
                // The inner loop moves i past each backslash pair that comes before the next
                // comma, so an escaped comma such as "a\,b" stays inside its part.
                int backSlash = principalName.indexOf('\\', i);
                int comma = principalName.indexOf(',', i);

                // If no comma, the rest of the name is the last part
                if (comma == -1)
                {
                    // The final part has no ending comma, so it is copied as is even when it holds
                    // a backslash; escapesExist stays false for it.
                    i = len;
                    break;  // Done!
                }
                //
                // If the backslash occurs before the comma, then skip the escape sequence.
                // Otherwise, stop at the comma.
                //
                if ((backSlash != -1) && (backSlash < comma))
                {
                    escapesExist = true;
                    i = backSlash + 2; // Skip backslash and following character
                }
                else
                {
                    i = comma;
                    break;
                }
            }

            // i is the index of the next comma (or len if no comma).
            if (i > len)  // E.g., "xyz\".
                i = len;

            // The outer loop's ++i then steps over the comma at i before the next part starts.
            String nextToken = principalName.substring(start, i).trim();

            if (nextToken.length() > 0)
            {
                if (sb.length() > 0)
                    sb.append(',');

                if (escapesExist)  // Must use relatively-slow algorithm.
                {
                    sb.append(FederationUtilities.escapeDn(
                        FederationUtilities.unescapeDn(nextToken)));
                }
                else
                {
                    // Skip the expensive escape/unescape processing when
                    // no escape sequence was found.
                    sb.append(nextToken);
                }
            }
        }

        principalName = sb.toString();
        
        // Lowercasing the whole result, escapes included, makes DNs that differ only in case or
        // spacing compare equal.
        return principalName.toLowerCase();
    }
    
    /**
     * Prefixes every backslash and single quote with a backslash. Example: O'Brien\x becomes
     * O\'Brien\\x.
     */
    protected static String escapeCriteria(String criteria)
    {
		// Escape all the backslashes and single quotes
		StringTokenizer st = new StringTokenizer(criteria, "\\\'", true);
        StringBuffer sb = new StringBuffer(criteria.length());
		while (st.hasMoreTokens())
		{
			String nextToken = st.nextToken();
			if (nextToken.equals("\\") || nextToken.equals("\'"))
			{
				sb.append('\\');
			}
			sb.append(nextToken);
		}
		return sb.toString();
    }

    /**
     * Obtains normalized DN of WTPrincipal.
     * @param wtPrincipal Principal whose DN and local identifier are desired.
     * @return Normalized local identifier of wtPrincipal.
     * @see     #normalizeDn
     * @see     wt.federation.FederationUtilities#escapeDn
     * @see     wt.federation.FederationUtilities#unescapeDn
     */
    protected static String getLocalId(WTPrincipal wtPrincipal)
    {
        // A principal without a DN yields null (with a debug message) rather than an empty
        // identifier.
        String dn = wtPrincipal.getDn();

        if (dn == null)
        {
            if (logger.isDebugEnabled())
                logger.debug(CLASSNAME + "._getLocalId: " + wtPrincipal.getClass().getName() + ' ' +
                             wtPrincipal.getName() + " has no DN");

            return null;
        }
        else
            return normalizeDn(dn);
    }

    /**
     * Returns the repository for a directory service. It checks the shared per-service table
     * first, then looks the repository up by the service's domain name, and stores a new one under
     * that name if none exists.
     */
    protected static Repository getRepositoryForService(String service) throws WTException {
    	try {
    		Repository repository =
    			(Repository)StandardOrganizationServicesManager.serviceRepositoryTable.get(service);

    		if (repository == null) {
    			String repositoryName = DirContext.getDomain(service);
    			repository = FederatableServerHelper.getRepository(repositoryName);

    			if (repository == null) {
    				repository = Repository.newRepository(repositoryName, repositoryName);
    				repository = (Repository)PersistenceHelper.manager.store(repository);
    				if (logger.isDebugEnabled())
    					logger.debug ("_getRepositoryForService: created new repository: " + repositoryName);
    			}

    			// Caching by service name means the lookup and the possible store happen only on
    			// the first request for each service.
    			StandardOrganizationServicesManager.serviceRepositoryTable.put(service, repository);
    		}


    		return repository;
    	}
		catch (WTException e) {
			// A WTException is rethrown unchanged; any other exception is wrapped in one.
			throw e;
		}
		catch (Exception ex) {
			throw new WTException(ex);
		}
    }


    /**
     * Returns the valid subclasses of a given class, excluding the class itself.
     * @see     wt.pds.DatabaseInfoUtilities#getValidSubClassInfos
     */
    public static Set getValidSubClasses(Class rootClass) throws WTException
    {

    	Collection validInfos = DatabaseInfoUtilities.getValidSubClassInfos(rootClass);
    	Set subclasses = new HashSet(validInfos.size());
    	Iterator i = validInfos.iterator();

    	while (i.hasNext())
    	{
    		ClassInfo validInfo = (ClassInfo) i.next();
    		Class nextClazz = validInfo.getBusinessClass();
    		// DatabaseInfoUtilities may list the root class itself; it is skipped so only
    		// subclasses remain.
    		if (rootClass.equals(nextClazz)) {	// rootClass isn't a valid sub-class
    			continue;
    		}
    		subclasses.add(nextClazz);
    	}	
    	// The returned set cannot be modified by callers.
    	return  Collections.unmodifiableSet(subclasses);
    }
    
    
    /**
     * Returns the attribute list to be used in the search. Besides the mapped
     * attributes, an additional set of attributes defined by the directory
     * context is included. The result is cached per service and class.
     * @param service - directory service name
     * @param clazz - Named Class
     * @return attribute list
     */
    protected static String[] getAttributeList(String service, Class clazz)  throws WTException 
    {
        try 
        {
            // Two-level cache: the service name maps to a table keyed by class, which holds the
            // attribute set built on the first call.
            Hashtable serviceTable = (Hashtable) StandardOrganizationServicesManager.serviceAttributeLists.get(service);
            if (serviceTable == null) 
            {
                serviceTable = new Hashtable(4);
                StandardOrganizationServicesManager.serviceAttributeLists.put(service, serviceTable);
            }

            HashSet attrList = (HashSet) serviceTable.get(clazz);
            if (attrList == null) 
            {
                attrList = new HashSet(16);

                // Starts from the directory attribute names that the service's attribute map
                // assigns to the class.
                Iterator elements = OrganizationServicesHelper.getAttributeMap(service, clazz).values().iterator();
                while (elements.hasNext()) 
                {
                    attrList.add(elements.next());
                }

                String attributes = null;
                // The test succeeds when clazz is WTUser or one of its supertypes or interfaces. A
                // type shared by several branches therefore takes the first branch that matches.
                if (clazz.isAssignableFrom(WTUser.class)) 
                {
                    attributes = DirContext.getMapping(service, "user.attributes", null);
                } 
                else if (clazz.isAssignableFrom(WTGroup.class)) 
                {
                    attributes = DirContext.getMapping(service, "group.attributes", null);
                } 
                else if (clazz.isAssignableFrom(WTOrganization.class)) 
                {
                    attributes = DirContext.getMapping(service, "org.attributes", null);
                }

                if (attributes != null) 
                {
                    // Extra attribute names in the mapping may be separated by spaces, commas or
                    // both; the HashSet drops duplicates.
                    StringTokenizer st = new StringTokenizer(attributes, " ,");
                    while (st.hasMoreTokens()) 
                    {
                        String attrName = st.nextToken();
                        if (!attrName.equals("")) 
                        {
                            attrList.add(attrName);
                        }
                    }
                }

                serviceTable.put(clazz, attrList);
            }

            // Each call returns a new array copied from the cached set, in no guaranteed order.
            return (String[]) attrList.toArray(new String[attrList.size()]);
        }
        catch (Exception ex) 
        {
            if (ex instanceof WTException) 
            {
                throw (WTException) ex;
            } 
            throw new WTException(ex);
        }
    }
   

    /**
     * Used to log more detailed information about PrincipalRepairFailedExceptions
     * @param e the exception being raised
     */
    protected static void logPrincipalRepairFailedExceptionWithUsers(PrincipalRepairFailedException e)
    {
    	if (e == null) {
    		return;
    	}

    	// The map's keys are the principals that failed, and its values are the exceptions that
    	// caused each failure.
    	HashMap failedPrincipals = e.getFailedPrincipalsAndCauses();

    	WTCollection amb = ((failedPrincipals != null) ? new WTHashSet(failedPrincipals.keySet()) : null);
    	WTCollection ambUsers = ((amb != null) ? amb.subCollection(WTUser.class, true) : null);

    	if ((ambUsers != null) && (ambUsers.size() > 0)) {
        	infoLogger.info("A PrincipalRepairFailedException is being raised because an attempt to repair one or more " +
        					"users was unsuccessful. Additional details are as follows:", e);
        	infoLogger.info("---start: exception detail---");

			try {
				Iterator qri = ambUsers.persistableIterator();
				int ccc = 1;
				while (qri.hasNext()) {
					WTUser user = (WTUser) qri.next();
		    		infoLogger.info("Broken user <" + ccc++ + "> of <" + ((ambUsers != null) ? ambUsers.size() : "null")
		    						+ "> is <" + ((user != null) ? user.toString() : "null"));

		    		// Looks up this user's own cause in the map and logs it with the user's
		    		// position in the set.
		    		Exception thisException = ((user != null) ? (Exception) failedPrincipals.get(user) : null);
		    		infoLogger.info("Exception encountered in repairing this user is", thisException);
				}
			}
			catch (Throwable ex) {
				infoLogger.info("\t An error occurred in logPrincipalRepairExceptionWithUsers", ex);
			}

        	infoLogger.info("---end: exception detail---");
    	}
    	else {
    		// Without any user among the failures, only the exception itself is logged.
    		infoLogger.info("A PrincipalRepairFailedException is being raised", e);
    	}
    }
    
}
