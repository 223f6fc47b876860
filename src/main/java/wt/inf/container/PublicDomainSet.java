/*
 * Keeps a sorted set of administrative domains made of a base domain and domains whose paths lie
 * below it, tied to a container class. Each element is a PublicDomainInfo whose path is looked up
 * once, when the info is built, and then orders the set. add accepts such an info or a bare
 * AdminDomainRef and rejects any path outside the base path. Equality and hash code depend only on
 * the container class and base domain, not on the other elements.
 */
package wt.inf.container;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public final class PublicDomainSet extends AbstractSet implements SortedSet, Cloneable, Serializable {

    private static final String RESOURCE = "wt.inf.container.containerResource";

    private static final String CLASSNAME = PublicDomainSet.class.getName();

    private Class containerClass;

    /**
     * Backing TreeSet ordered by element path; it holds baseInfo from construction on.
     */
    private SortedSet data;

    private PublicDomainInfo baseInfo;

    /**
     * Pairs a domain reference with its path: ordering and hashCode follow the path, while equals
     * compares the domain reference. As an inner class, it reads the enclosing set's base path to
     * build its display text.
     */
    public final class PublicDomainInfo implements Comparable, Cloneable, Serializable {

        private String path;

        private AdminDomainRef domainRef;

        private transient String display;

        public PublicDomainInfo() {
            super();
        }

        /**
         * The path lookup runs here, and its WTException is rethrown unchecked.
         */
        public PublicDomainInfo(AdminDomainRef domainRef) {
            this.domainRef = domainRef;
            try {
                this.path = AdministrativeDomainHelper.manager.getDomainPath(this.domainRef);
            }
            catch (WTException e) {
                throw new WTRuntimeException(e);
            }
        }

        public int compareTo(Object o) {
            return this.path.compareTo(((PublicDomainInfo)o).getPath());
        }

        public boolean equals(Object o) {
            if ( o == this ) {
                return true;
            }
            if ( o instanceof PublicDomainInfo ) {
                return (this.domainRef.equals(((PublicDomainInfo)o).domainRef));
            }
            else {
                return false;
            }
        }

        public String getPath() {
            return this.path;
        }

        public AdminDomainRef getDomainRef() {
            return this.domainRef;
        }

        /**
         * The first call caches the text for the context locale, and later calls return that text
         * even if the locale has changed; getDisplay(Locale) does not cache.
         */
        public String getDisplay() {
            if ( this.display == null ) {
                this.display =
                    WTContainerHelper.getPublicParentDisplay(
                        this.path,
                        PublicDomainSet.this.baseInfo.path,
                        WTContext.getContext().getLocale());
            }
            return this.display;
        }

        public String getDisplay(Locale locale) {
            return WTContainerHelper.getPublicParentDisplay(
                this.path,
                PublicDomainSet.this.baseInfo.path,
                locale);
        }

        public int hashCode() {
            return path.hashCode();
        }
    }

    public Class getContainerClass() {
        return this.containerClass;
    }

    /**
     * Seeds the set with the base domain, so a set built this way is never empty.
     */
    protected PublicDomainSet(Class containerClass, AdminDomainRef baseDomainRef) {
        this.containerClass = containerClass;
        this.baseInfo = new PublicDomainInfo(baseDomainRef);
        this.data = new TreeSet();
        this.data.add(this.baseInfo);
    }

    /**
     * Leaves every field null; only the protected constructor sets the base domain and the backing
     * set.
     */
    public PublicDomainSet() {
        super();
    }

    public boolean add(Object o) {
        PublicDomainInfo info;
        if ( o instanceof PublicDomainInfo ) {
            info = (PublicDomainInfo)o;
        }
        else {
            info = new PublicDomainInfo((AdminDomainRef)o);
        }
        // The path must equal the base path or lie below it. For example, with base "/a", "/a/b"
        // passes the test but "/ab" does not.
        if ( !info.path.equals(this.baseInfo.path)
            && !info.path.startsWith(this.baseInfo.path.endsWith("/") ? this.baseInfo.path : this.baseInfo.path + "/") ) {
            throw new WTRuntimeException(
                RESOURCE,
                containerResource.NOT_A_PUBLIC_DOMAIN,
                new Object[] { info.path });
        }
        // The TreeSet compares by path, so an info whose path is already present is not added and
        // false is returned.
        return this.data.add(info);
    }

    public Comparator comparator() {
        return this.data.comparator();
    }

    public boolean equals(Object o) {
        if ( o == this ) {
            return true;
        }

        if ( o instanceof PublicDomainSet ) {
            PublicDomainSet pds = (PublicDomainSet)o;
            return this.containerClass.equals(pds.containerClass)
                && this.baseInfo.equals(pds.baseInfo);
        }
        else {
            return false;
        }
    }

    /**
     * Combines the class hash, multiplied by 31, with the hash of the base domain reference, the
     * same fields that equals compares.
     */
    public int hashCode() {
        return this.containerClass.hashCode() * 31 + this.baseInfo.domainRef.hashCode();
    }

    public Object first() {
        return this.data.first();
    }

    public SortedSet headSet(Object toElement) {
        throw new UnsupportedOperationException();
    }

    public Iterator iterator() {
        return this.data.iterator();
    }

    public Object last() {
        return this.data.last();
    }

    public int size() {
        return this.data.size();
    }

    public SortedSet subSet(Object fromElement, Object toElement) {
        throw new UnsupportedOperationException();
    }

    public SortedSet tailSet(Object fromElement) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans every element in turn and matches on domain reference rather than path.
     */
    public boolean containsDomain(AdminDomainRef domainRef) {
        for ( Iterator iter = this.iterator(); iter.hasNext(); ) {
            PublicDomainSet.PublicDomainInfo pdi = (PublicDomainSet.PublicDomainInfo)iter.next();
            if ( pdi.domainRef.equals(domainRef) ) {
                return true;
            }
        }
        return false;
    }
}
