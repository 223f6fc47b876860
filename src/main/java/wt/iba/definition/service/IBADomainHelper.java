/*
 * Maps dotted attribute domains such as "com.acme" to container references and back, and uses that
 * mapping to filter attribute views by container hierarchy and to decide whether the current user
 * may change attributes. Null domains, names in the com.ptc space and domains matching no
 * container all resolve to the exchange container. Any other domain is turned into internet-domain
 * form by reversing its segments, and container domains are turned back the same way; each
 * direction has its own cache, sized from a server property. Container lookups and hierarchy
 * checks run with access enforcement off, and each restores the previous setting in a finally
 * block.
 */
package wt.iba.definition.service;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.iba.definition.litedefinition.AbstractAttributeDefinizerNodeView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.log4j.LogR;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.Cache;
import wt.util.WTException;
import wt.util.WTProperties;

public class IBADomainHelper {

    private static final Logger log = LogR.getLogger(
        IBADomainHelper.class.getName());

    /**
     * Domains equal to this value or starting with it plus a dot are tied to the exchange
     * container and are never reversed or looked up.
     */
    public static final String PTC_DOMAIN = "com.ptc";
	/** Classification Administrators Group Name
	 *  This Group Name can be configured in Properties File.
	 * **/
	public static final String CLASSIFICATION_ADMIN_GROUP = "Classification Administrators";

    /**
     * Shared by both converter caches and read once when the class loads; if the property read
     * fails, the class cannot be initialized at all.
     */
    private static final int CACHE_SIZE;

    static {
        try {
            CACHE_SIZE =
                WTProperties.getServerProperties().getProperty(
                    "com.ptc.core.meta.IBADomainHelper.DomainCache.size", 20);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Converts attribute-domain form into internet-domain form, for example "com.acme_corp"
     * becomes "acme-corp.com".
     */
    private static final class IBADomainConverter {
        private static final Cache cache = new Cache(CACHE_SIZE);

        protected static final String convert(String s) {
            if (s == null) {
                return null;
            }
            // Empty and one-character strings are returned at once and never enter the cache,
            // since reversing them could not change them anyway.
            if ("".equals(s)) {
                return s;
            }
            if (s.length() == 1) {
                return s;
            }
            String s2 = (String) cache.get(s);
            if (s2 == null) {
                s2 = reverse(s, '_', '-');
                cache.put(s, s2);
            }

            return s2;
        }
    }

    /**
     * Inverse of IBADomainConverter: "acme-corp.com" becomes "com.acme_corp". It is used for
     * values read from containers, so names built from them reverse cleanly through
     * getContainerRef.
     */
    private static final class LDAPDomainConverter {
        private static final Cache cache = new Cache(CACHE_SIZE);

        protected static final String convert(String s) {
            if (s == null) {
                return null;
            }
            if ("".equals(s)) {
                return s;
            }
            if (s.length() == 1) {
                return s;
            }
            String s2 = (String) cache.get(s);
            if (s2 == null) {
                s2 = reverse(s, '-', '_');
                cache.put(s, s2);
            }
            return s2;
        }
    }

    /**
     * simple filtering based on full attribute name including domain
     */
    public static AttributeOrgNodeView[] filterByDomain(
        AttributeOrgNodeView[] aat, String domain) {

        // With no domain to filter by, the caller gets back the same array unfiltered rather than
        // a copy.
        if ((aat == null) || (domain == null) || (domain.length() == 0)) {
            return aat;
        }
        boolean debug = log.isDebugEnabled();
        Vector accessibleNodes = new Vector();
        for (int i = 0; i < aat.length; i++) {
            try {
                if (debug) log.debug("filterByDomain() domainName: " + domain);
                if (debug) log.debug("filterByDomain() rootName: " +
                    aat[i].getName());

                // Both directions are checked, so a node passes when its domain is the given
                // container, one of its ancestors or one of its descendants. A node whose check
                // throws is left out of the result.
                if (isAssociatedWith(aat[i].getName(), domain, true, true)) {
                    accessibleNodes.addElement(aat[i]);
                }
            } catch (Exception e) {
                //do nothing
            }
        }
        AttributeOrgNodeView[] realNodes = new AttributeOrgNodeView[accessibleNodes.
            size()];
        accessibleNodes.copyInto(realNodes);
        return realNodes;
    }

    /**
     * simple filtering based on full attribute name including domain
     */
    public static AbstractAttributeDefinizerNodeView[] filterByDomain(
        AbstractAttributeDefinizerNodeView[] nodes, String domain) {

        if ((nodes == null) || (domain == null) || (domain.length() == 0)) {
            return nodes;
        }
        Vector accessibleNodes = new Vector();
        boolean debug = log.isDebugEnabled();
        for (int i = 0; i < nodes.length; i++) {
            try {
                if (debug) log.debug("filterByDomain() domainName: " + domain);
                if (debug) log.debug("filterByDomain() nodeName: " +
                    nodes[i].getName());
                // The same rule as the other overload: a matching ancestor or descendant
                // container, or the container itself; a node that throws is dropped.
                if (isAssociatedWith(nodes[i].getName(), domain, true, true)) {
                    if (debug) log.debug("filterByDomain() adding node");
                    accessibleNodes.addElement(nodes[i]);
                }
            } catch (Exception e) {
                //do nothing
            }
        }

        AbstractAttributeDefinizerNodeView[] realNodes =
            new AbstractAttributeDefinizerNodeView[accessibleNodes.size()];

        accessibleNodes.copyInto(realNodes);

        return realNodes;
    }

    /**
     * Gets the fully qualified attribute name for creating either the attribute or a folder.
     */
    public static String getIBANameForCreate(
        String valueOfNameText, String cDomain) throws
        WTException {

        StringBuffer name = new StringBuffer("");
        log.debug("getIBANameForCreate() name: " + valueOfNameText);
        log.debug("getIBANameForCreate() containerDomain: " + cDomain);

        // A com.ptc domain is used as the prefix exactly as given, so "com.ptc" with the name
        // "x.weight" yields "com.ptc.weight".
        if (cDomain != null &&
            (cDomain.equals( (PTC_DOMAIN)) ||
             cDomain.startsWith( (PTC_DOMAIN + "."))
            )
            ) {
            name.append(cDomain);
            name.append(".");
        } else {
            // Any other domain goes through getContainerRef, so an unknown domain falls back to
            // the exchange container, and its prefix is rebuilt from the container's internet
            // domain rather than copied from the input.
            String qual = getDomain(getContainerRef(cDomain));
            if (qual != null) {
                name.append(qual);
                name.append(".");
            }
        }

        String shortName = valueOfNameText;
        // Only the text after the last dot is kept, so any domain the caller put into the name is
        // replaced by the resolved one.
        int index = valueOfNameText.lastIndexOf(".");

        if (index >= 0) {
            shortName = shortName.substring(index + 1);
        }

        name.append(shortName);

        log.debug("getIBANameForCreate() returning: " + name.toString());
        return name.toString();
    }

    public static boolean isAssociatedWith(
        String atrFullName, String domain, boolean ancestor,
        boolean desecndant) throws
        WTException {

        // The attribute's container comes from everything before the last dot of its full name,
        // and the current container comes from the domain argument.
        WTContainerRef attDomainRef = getContainerRefFromAttributeName(
            atrFullName);
        WTContainerRef currentContainerRef = getContainerRef(domain);

        return isAssociatedWith(attDomainRef, currentContainerRef, ancestor,
                                desecndant);
    }

    private static boolean isAssociatedWith(
        WTContainerRef attDomainRef, WTContainerRef currentContainerRef,
        boolean ancestor, boolean desecndant) throws WTException {

          // Equal references match without a hierarchy lookup, so this case never switches off
          // access enforcement.
          if (attDomainRef.equals(currentContainerRef)) {
              return true;
          }

        boolean previousAccessEnforced =
            SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // The ancestor flag matches when the current container lies below the attribute's
            // container.
            if ( (ancestor) &&
                (WTContainerHelper.service.isDescendedFrom(
                currentContainerRef, attDomainRef))) {
                return true;
            }
            // The descendant flag matches when the attribute's container lies below the current
            // container.
            if ( (desecndant) &&
                (WTContainerHelper.service.isDescendedFrom(
                attDomainRef,
                currentContainerRef))) {
                return true;
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(previousAccessEnforced);
        }

        return false;
    }

    /**
     * Return true if the current user is administrator on the attribute's container
     * or a member of the classification administrators group.
     */
    public static boolean isModifiableByCurrentUser(String name) throws
        WTException {
        WTContainerRef attDomainRef = getContainerRefFromAttributeName(name);

		// Either condition is enough; container administrator rights are checked against the
		// container resolved from the attribute name.
		if (WTContainerHelper.service.isAdministrator(attDomainRef,
                 (WTUser) SessionHelper.getPrincipal()) || isMemberOfClfAdminGroup())
            return true;

        return false;
    }

	/**
	 * This method checks whether Logged In User is act as Classification Admin or not.
	 * @return boolean
	 * @throws WTException
	 */
	private static boolean isMemberOfClfAdminGroup() throws WTException {

		boolean bool = false;

		try {
			DirectoryContextProvider dir = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[])null, (String[])null);
			// The group name can be overridden through the local property
			// wt.csm.defaultCSMAdminGroup. A missing group, or an IOException while reading
			// properties, makes this check return false.
			String adminGroupName = WTProperties.getLocalProperties().getProperty("wt.csm.defaultCSMAdminGroup", CLASSIFICATION_ADMIN_GROUP);
			log.debug("Classification Administrators group name : "+adminGroupName);
			WTGroup group = OrganizationServicesHelper.manager.getGroup(adminGroupName,dir);
			if(group != null){
				bool = OrganizationServicesHelper.manager.isMember((WTGroup)group,(WTUser) SessionHelper.getPrincipal());
			}
		} catch (IOException e) {
			log.debug("Exception at : IBADomainHelper.isMemberOfClfAdminGroup : "+e.getLocalizedMessage(),e);
		}
		return bool;
	}

    /**
     * Return true if current user is administrator on the specified domain
     */
    public static boolean areAttributesModifiableByCurrentUser(String domain) throws
        WTException {
        if (WTContainerHelper.service.isAdministrator(getContainerRef(domain),
                 (WTUser) SessionHelper.getPrincipal())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return weither or not attributes can be created in the specified domain
     */
    public static boolean canAssociateAttributesWith(String domain) throws
        WTException {
        WTContainerRef ref = getContainerRef(domain);
        // The exchange container always allows attributes; any other container allows them only if
        // it is a metadata namespace.
        if (WTContainerHelper.isExchangeRef(ref)) {
            return true;
        }
        return ref.getReferencedContainer().isMetaDataNamespace();

    }

    public static WTContainerRef getContainerRef(String domain) throws
        WTException {
        WTContainerRef ref;
        boolean previousAccessEnforced =
            SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // Null and com.ptc domains skip conversion and go straight to the exchange container.
            if (domain == null || domain.equals(PTC_DOMAIN) || domain.startsWith( (PTC_DOMAIN + "."))) {
                ref = WTContainerHelper.getExchangeRef();
            } else {
                String internetDomain = IBADomainConverter.convert(domain);
                // The converted form is also compared with the exchange's own internet domain, so
                // the exchange is found by name without a service lookup.
                if (internetDomain.equals(
                    WTContainerServerHelper.getExchangeInternetDomain())) {
                    ref = WTContainerHelper.getExchangeRef();
                } else {
                    ref = WTContainerHelper.service.getByInternetDomain(
                        internetDomain);
                    // A domain that matches no container falls back to the exchange rather than
                    // returning null, so callers can always use the result.
                    if (ref == null) {
                        ref = WTContainerHelper.getExchangeRef();
                    }
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(previousAccessEnforced);
        }
        return ref;
    }

    public static WTContainerRef getContainerRefFromAttributeName(String
        name) throws WTException {
        // A name with no dot is treated as belonging to the exchange; otherwise everything before
        // the last dot is the domain, so "com.acme.weight" resolves "com.acme".
        int index = name.lastIndexOf('.');
        if (index < 0) {
            return WTContainerHelper.getExchangeRef();
        } else {
            String domain = name.substring(0, index);
            return getContainerRef(domain);
        }
    }

    public static String getDomain(WTContainerRef ref) throws
        WTException {
        boolean previousAccessEnforced =
            SessionServerHelper.manager.setAccessEnforced(false);
        try {
            if (WTContainerHelper.isExchangeRef(ref)) {
                return getExchangeDomain();
            } else {
                // The container's internet domain is reversed back into attribute-domain form, for
                // example "acme.com" becomes "com.acme".
                return LDAPDomainConverter.convert(ref.
                    getReferencedContainer().getInternetDomain());
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(previousAccessEnforced);
        }

    }

    public static String getExchangeDomain() throws WTException {
        boolean previousAccessEnforced =
            SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return LDAPDomainConverter.convert(WTContainerServerHelper.
                getExchangeInternetDomain());
        } finally {
            SessionServerHelper.manager.setAccessEnforced(previousAccessEnforced);
        }

    }

    /**
     * Reverses the order of the dot-separated segments, replacing repA with repB.
     */
    private static final String reverse(String in, char repA, char repB) {
        // Each segment is copied to the mirror position at the end of res, and repA is swapped for
        // repB along the way. Tracing "a.b.c": "a" goes to res[4] with a dot at res[3], "b" goes
        // to res[2] with a dot at res[1], and the final copy puts "c" at res[0], giving "c.b.a".
        char[] org = in.toCharArray();
        char[] res = new char[org.length];
        int index = 0;
        int end = 0;
        while (index < org.length) {
            if (org[index] == '.') {
                System.arraycopy(org, end, res, res.length - index,
                                 index - end);
                end = ++index;
                // After end and index move past the dot, res.length - index is the slot just
                // before the segment that was copied.
                res[res.length - index] = '.';
            } else {
                if (org[index] == repA) {
                    // The swap changes the char array copy only, and it happens before the segment
                    // is copied into res.
                    org[index] = repB;
                }
                index++;
            }
        }
        // The last segment has no trailing dot to trigger a copy, so it is placed at the front of
        // res here.
        System.arraycopy(org, end, res, res.length - index,
                         index - end);
        return new String(res);
    }

    public static String getDomainFromFullyQualifiedAttributeName(String
        fullName) {
        int index = fullName.lastIndexOf('.');
        // A name with no dot, or with its only dot at position 0, has no domain and yields the
        // empty string; "com.acme.weight" yields "com.acme".
        if (index <= 0)
            return "";
        return fullName.substring(0, index);
    }

    public static String getNameFromFullyQualifiedAttributeName(String
        fullName) {
        int index = fullName.lastIndexOf('.');
        // With no dot the whole name is the short name; otherwise "com.acme.weight" yields
        // "weight".
        if (index < 0)
            return fullName;
        return fullName.substring(index + 1);
    }

}
