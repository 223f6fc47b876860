/*
 * Offers static helpers that build object numbers, decide whether an object is auto-numbered, read
 * a multi-owner preference and share a copy-link map within a transaction. Its externalized form
 * carries only a version number. Class loading sets up shared state first: a rule facade, the
 * classic container reference and that container's organization, and then the service. Numbers
 * come from two sources. The array and string forms of getNumber expand {GEN:class:arg:length:pad}
 * segments by calling a static generateValue(Object) through reflection and left-padding the
 * result, copying other text as is. The (Object, WTContainerRef) form of getNumber and the
 * isAutoNumber methods consult the rule facade instead.
 */
package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import wt.fc.EvolvableHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.OrganizationOwned;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.rule.init.InitRuleFacade;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Holds only static members and static state; instances exist for serialization and read or write
 * nothing but a version number.
 */
public class EnterpriseHelper
    implements Externalizable
{
    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    /**
     * Used as the class name in the InvalidClassException thrown for an unknown stream version.
     */
    private static final String CLASSNAME = EnterpriseHelper.class.getName();

    /**
     * Assigned once, by the second static block, through ServiceFactory.
     */
    public static final EnterpriseService service;

    /**
     * @prefill_serial_version_uid
     */
    static final long serialVersionUID = 1L;

    /**
     * @prefill_externalization_version_uid
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Version UID for implementation that directly implements Externalizable with default read and write form
     */
    protected static final long OLD_FORMAT_VERSION_UID = -7191605678067423681L;

    /**
     * Preference name read by isMultiOwnerEnabled; its value must equal Boolean.TRUE to enable
     * multi-owner associations.
     */
    private static final String MULTIOWNER_ASSOCIATIONS_ENABLED =
        "allow.multiple.rep.associations";

    /**
     * Context-based key for disabling multiowner checks.
     */
    public static final String DISABLE_MULTIOWNER_ASSOCIATIONS_KEY =
        "DISABLE_MULTIOWNER_ASSOCIATIONS";

    /**
     * Cached classic container reference, used as the container by isAutoNumber(Object,
     * WTOrganization).
     */
    private static WTContainerRef classicRef = null;
    /**
     * Organization of the classic container's organization container; isAutoNumber uses it as the
     * fallback organization and always accepts it.
     */
    private static WTOrganization defaultOrg = null;

    /**
     * Logical attribute id passed to the rule facade when asking for a number value.
     */
    public static final String NUMBER_LOGICAL_ID = "number";

    /**
     * One facade shared by all callers, used both for the auto-number test and for the number
     * value.
     */
    private static InitRuleFacade ruleFac = null;

    static
    {
        ruleFac = new InitRuleFacade();
        
        // Any failure in these lookups is swallowed, leaving classicRef and defaultOrg null while
        // the class still loads.
        try 
        {
            classicRef = WTContainerHelper.service.getClassicRef();
            // The organization container is found from the classic container itself, so defaultOrg
            // is the organization that owns classicRef.
            defaultOrg = ((OrgContainer)WTContainerHelper.service.getOrgContainer(
                                                classicRef.getContainer())).getOrganization();          
        }
        catch (Exception e) {}
    }
    
    /**
     * Static initializers run in source order, so ruleFac and the cached references are set before
     * the service is fetched.
     */
    static
    {
        service = ServiceFactory.getService(EnterpriseService.class);
    }

    public EnterpriseHelper()
    {
    }

    // --------------------------------------------------------------- <proto>

    /**
     * {@inheritDoc}
     * @prefillexternalize
     */
    public void writeExternal(java.io.ObjectOutput output)
        throws IOException
    {
        // Only the version UID is written; there is no instance state to save.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * {@inheritDoc}
     * @prefillexternalize
     */
    public void readExternal(java.io.ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // The leading long selects the reader; preRead and superDone are both passed as false.
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * @prefillexternalize
     */
    protected boolean readVersion(
        EnterpriseHelper         thisObject,
        java.io.ObjectInput      input,
        long                     readEVUID,
        boolean                  preRead,
        boolean                  superDone)
        throws IOException, ClassNotFoundException
    {
        // Nothing follows the current UID in the stream, so the matching reader just reports
        // success.
        if (readEVUID == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion957977401221134810L(input, readEVUID, superDone);
        }
        else
        {
            // For any other UID the old-format UID is accepted, and anything else throws
            // InvalidClassException before the rewrite request below is reached.
            boolean assigned =
                readOldVersion(input, readEVUID, preRead, superDone);

            // Only for a PDS stream is EvolvableHelper asked to rewrite the evolved blob, which
            // was read with an older UID.
            if (input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }

            return assigned;
        }
    }

    /**
     * @prefillexternalize
     */
    private boolean readOldVersion(
        java.io.ObjectInput      input,
        long                     readEVUID,
        boolean                  preRead,
        boolean                  superDone)
        throws IOException, ClassNotFoundException
    {
        boolean localAssigned = true;

        // The old format, like the current one, has no fields, so there is nothing to read.
        if (readEVUID == OLD_FORMAT_VERSION_UID)
        {
        }
        else
        {
            throw new InvalidClassException(
                CLASSNAME,
                "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" + readEVUID +
                " local class externalizationVersionUID=" +
                EXTERNALIZATION_VERSION_UID);
        }

        return localAssigned;
    }

    /**
     * @prefillexternalize
     */
    private boolean readVersion957977401221134810L(
        java.io.ObjectInput      input,
        long                     readEVUID,
        boolean                  superDone)
        throws IOException, ClassNotFoundException
    {
        // Always true; the current format has no fields after the version.
        boolean localAssigned = true;

        return localAssigned;
    }

    // ---------------------------- <public static methods>

    /**
     * Generate a number given an array of values. The array of arguments may
     * contain strings whose syntax defines rules for using the arguments as
     * seeds with other generator objects to obtain the number. For example,
     * consider the following:
     * 
     * <code>{GEN:wt.generator.LotNumberGenerator:arg1:5:0}00{GEN:wt.generator.SerialNumberGenerator:arg2:8:A}</code>
     * 
     * In the above example, the number generated consists of three segments:
     * "{GEN:wt.generator.LotNumberGenerator:arg1:5:0}", the string "00", and
     * "{GEN:wt.generator.SerialNumberGenerator:arg2:8:A}". For each segment
     * that matches the above format, there is a class name, an argument to
     * pass to that class, a length (say "n"), and a padding character. This
     * means the following:
     * 
     * Call the method generateValue on the class specified. Pass it the
     * argument. The return value is a string. If the length of the string is
     * not at least "n" characters, prepend enough copies of the padding
     * character to the string so that its length equals at least "n"
     * characters.
     * 
     * The segment of the number that matches the above example may be thought
     * of as being equivalent to:
     * 
     * char padCh; String value =
     * ((String)Class.forName("wt.generator.LotNumberGenerator").
     * getMethod("generateValue", Object.class).invoke(null, "arg1"));
     * 
     * if (value.length() < 5) { StringBuffer sb = new StringBuffer(); for (int
     * i = 0; i < 5 - value.length(); i++) { sb.append(padCh); } value =
     * sb.toString() + value; }
     */
    public static String getNumber(Object[] arg)
        throws WTException
    {
        String number = null;
        // A null or empty array yields null, not an empty string.
        if ((arg == null) || (arg.length == 0))
        {
            return number;
        }
        else
        {
            StringBuffer sb = new StringBuffer(200);
            for (int i = 0; i < arg.length; i++)
            {
                // Nested arrays are refused with IllegalArgumentException because each element is
                // turned into text with toString.
                if (arg[i] instanceof Object[])
                {
                    throw new IllegalArgumentException(
                        "Cannot pass Object[] as one of the argument values");
                }

                String value = arg[i].toString();
                // The element must be exactly one segment: the five-character prefix and the last
                // character are cut off before splitting on colons. For example, "{GEN:a.B:x:5:0}"
                // gives the tokens a.B, x, 5 and 0.
                if (value.indexOf("{GEN:") == 0)
                {
                    StringTokenizer strtk = new StringTokenizer(
                            value.substring(5, (value.length() - 1)), ":");
                    String genclass = strtk.nextToken();
                    // Because tokens are split on colons, the argument cannot contain one. Missing
                    // tokens make nextToken throw NoSuchElementException, and a non-numeric length
                    // makes Integer.valueOf throw NumberFormatException.
                    String genarg = strtk.nextToken();
                    int len = Integer.valueOf(strtk.nextToken()).intValue();
                    // Only the first character of the fourth token pads; any tokens after the
                    // fourth are ignored.
                    char padCh = strtk.nextToken().charAt(0);
                    try
                    {
                        // generateValue is looked up with one Object parameter and invoked with a
                        // null target, so it must be static and return a String.
                        String val = (String)Class
                                .forName(genclass)
                                .getMethod("generateValue",
                                        new Class[] { Object.class })
                                .invoke(
                                        null,
                                        new Object[] { genarg });
                        // Padding goes in front of the value. With length 5, pad '0' and generated
                        // "42", "000" is appended and then "42", giving "00042". A value of 5 or
                        // more characters is appended unchanged, never cut.
                        if (val.length() < len)
                        {
                            StringBuffer padsb = new StringBuffer(len -
                                val.length());
                            for (int j = 0; j < (len - val.length()); j++)
                            {
                                padsb.append(padCh);
                            }
                            sb.append(padsb.toString());
                        }
                        sb.append(val);
                    }
                    catch (ClassNotFoundException ex)
                    {
                        // Every reflection failure, including an exception thrown inside
                        // generateValue, is wrapped in WTException.
                        throw new WTException(ex);
                    }
                    catch (IllegalAccessException ex)
                    {
                        throw new WTException(ex);
                    }
                    catch (InvocationTargetException ex)
                    {
                        throw new WTException(ex);
                    }
                    catch (NoSuchMethodException ex)
                    {
                        throw new WTException(ex);
                    }
                }
                else
                {
                    // Plain elements are appended as they are, so {"PN-", "{GEN:...:5:0}"} with
                    // generator result "42" yields "PN-00042".
                    sb.append(value);
                }
            }
            number = sb.toString();
        }
        return number;
    }
    
    public static String getNumber( Object typedObject, WTContainerRef wtContainerRef )
        throws WTException
    {
        // Returns null when the rules say the object is not auto-numbered; otherwise asks the rule
        // facade for the number attribute's value in the given container.
        if( !isAutoNumber( typedObject, wtContainerRef ) ) return null;
        
        try
        {
            Object result = ruleFac.getValue(NUMBER_LOGICAL_ID, typedObject, wtContainerRef);
            
            // Only a String counts as a result; null or any other type falls through to the
            // WTException at the end.
            if( result != null && result instanceof String )
                return (String) result;
        }
        catch( WTException we )
        {
            // A WTException from the rule is rethrown as is; other exceptions are wrapped.
            throw we;
        }
        catch( Exception e )
        {
            throw new WTException(e);
        }
       
        throw new WTException("Rule returned null or some non-string object.");
    }

    public static String getNumber(String numberExpr)
        throws WTException
    {
        // Null yields null, while an empty string yields an empty string because the first pass
        // appends the empty remainder. Unlike the array form, segments may sit anywhere in the
        // string and repeat.
        if (numberExpr == null)
        {
            return null;
        }
        else
        {
            String number = null;
            String value = null;
            int start = 0;
            int pos = 0;
            String genclass = null;
            String genarg = null;
            int len;
            char padCh;

            while (start != -1)
            {
                // start becomes -1 only after the remaining text is appended, which ends the loop.
                pos = numberExpr.indexOf("{GEN:", start);
               
	            if (pos == -1)
	            {
	                number = (number == null ? "" : number) + 
	                             numberExpr.substring(start);
	                start = pos;
	            }
	            else
	            {
	                if (start < pos)
	                {
	                    number = (number == null ? "" : number) +
	                                 numberExpr.substring(start, pos);
	                }
	                // A segment ends at the first closing brace after its "{GEN:".
	                // substring(pos+1, closePos) gives "GEN:cls:arg:len:pad", and substring(4)
	                // strips "GEN:" before the split on colons.
	                int closePos = numberExpr.indexOf("}", pos);
	                String genStr = numberExpr.substring(pos+1, closePos);
	                StringTokenizer strtk = new StringTokenizer(genStr.substring(4), ":");
	                genclass = strtk.nextToken();
	                genarg = strtk.nextToken();
	                len = Integer.valueOf(strtk.nextToken()).intValue();
	                padCh = strtk.nextToken().charAt(0);
	
	                try
	                {
	                    value =
	                        ((String)Class.forName(genclass).getMethod(
	                            "generateValue",
	                            new Class[] { Object.class }).invoke(
	                            null, new Object[] { genarg }));
	
	                    // One pad character is prepended at a time until the length reaches len;
	                    // longer values stay unchanged.
	                    while (value.length() < len)
	                    {
	                        value = padCh + value;
	                    }
	
	                }
	                catch (ClassNotFoundException e) 
	                {
	                    throw new WTException(e); 
	                }
	                catch (IllegalAccessException e)
	                {
	                    throw new WTException(e);
	                }
	                catch (InvocationTargetException e)
	                {
	                    throw new WTException(e);
	                }
	                catch (NoSuchMethodException e)
	                {
	                    throw new WTException(e);
	                }
	                
	                // For "A-{GEN:c:x:4:0}-B" with generator result "7", the first pass adds "A-"
	                // and "0007", and the next adds "-B", giving "A-0007-B".
	                number = (number == null ? "" : number) + value;
	                // Scanning resumes just after the closing brace.
	                start = closePos + 1;
	            }
	        }
            return number;
        }
    }

    public static boolean isAutoNumber(Object typedObject, WTOrganization org)
        throws WTException
    {
        // Uses the cached classicRef set by the static block rather than fetching the reference
        // again.
        return isAutoNumber(typedObject, classicRef, org);
    }

    public static boolean isAutoNumber(Object typedObject,
        WTContainerRef wtContainerRef, WTOrganization org)
        throws WTException
    {       
        boolean isOrgOwned = typedObject instanceof OrganizationOwned;
        
        // The organization is resolved in order: the one passed, else the object's own if it is
        // OrganizationOwned, else defaultOrg.
        if (org == null && isOrgOwned) 
        {  
            org = ((OrganizationOwned)typedObject).getOrganization();
        }

        if (org == null) 
        {
            org = defaultOrg; 
        }

        // True only when the rule facade says auto-number and one more condition holds. Either the
        // object is not organization-owned (neither an OrganizationOwned instance nor a Class
        // assignable to it), or the organization is the default one or an internal one.
        // typedObject may therefore be a Class as well as an instance.
        return isAutoNumber(typedObject, wtContainerRef) && 
            ( ( !isOrgOwned && 
                ! (typedObject instanceof Class && 
                   OrganizationOwned.class.isAssignableFrom((Class)typedObject))
              ) ||
                 org.equals(defaultOrg) || 
                 OrganizationServicesHelper.isInternalOrganization(org));
    }
    
    public static boolean isAutoNumber(Object typedObject)
        throws WTException
    {
        // Fetches the classic reference from the container service on every call instead of using
        // the cached one.
        return isAutoNumber(typedObject, 
            WTContainerHelper.service.getClassicRef());
    }

    public static boolean isAutoNumber(Object typedObject,
        WTContainerRef wtContainerRef)
        throws WTException
    {
        // A null container is refused with NullPointerException before the rule facade is called.
        if (wtContainerRef == null)
        {
            throw new NullPointerException();
        }    

        return ruleFac.isAutoNumber(typedObject, wtContainerRef);
    }

    public static boolean isMultiOwnerEnabled(OrgContainer orgContainer)
        throws WTException
    {
        // The key's mere presence in the method context disables the feature, whatever value it
        // holds.
        if (MethodContext.getContext().containsKey(
            DISABLE_MULTIOWNER_ASSOCIATIONS_KEY))
        {
            return false;
        }

        boolean isEnabled = false;

        // A null container gives false without reading the preference.
        if (orgContainer != null)
        {
            Object prefValue = PreferenceHelper.service.getValue(
                MULTIOWNER_ASSOCIATIONS_ENABLED, "WINDCHILL", orgContainer);

            // Only a value equal to Boolean.TRUE enables the feature; null or any other value,
            // such as the String "true", gives false.
            isEnabled = (prefValue != null && prefValue.equals(Boolean.TRUE))
                            ? true : false;
        }

        return isEnabled;
    }

    public static WTKeyedMap getOriginalToCopyLinkMap()
        throws WTException
    {
        final String COPY_LINK_MAP = "ORIGINAL_TO_COPY_LINK_MAP";

        // The map lives in the transaction's global map under a fixed key, so calls that see the
        // same global map share one instance.
        WTKeyedMap result = (WTKeyedMap)
            (Transaction.getGlobalMap().get(COPY_LINK_MAP));

        if (result == null)
        {
            // A fresh map is stored so that entries added to it are seen by later calls.
            result = new WTKeyedHashMap();
            Transaction.getGlobalMap().put(COPY_LINK_MAP, result);
        }

        return result;
    }
}
