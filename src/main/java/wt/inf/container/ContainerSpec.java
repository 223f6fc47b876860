package wt.inf.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

public class ContainerSpec implements Serializable {

    static final long serialVersionUID = 1;

    public static final int SELECT_OID = 1;
    public static final int SELECT_PERSISTABLE = 2;
    public static final int SELECT_REFERENCE = 4;
    public static final int DELETE_UNMARKED = 8;
    public static final int DELETE_MARKED = 16;
    public static final int DELETE_ALL = 32;
    public static final int MEMBERSHIP_MEMBER = 256;
    public static final int MEMBERSHIP_ALL = 512;

    private final Collection resultClasses = new LinkedHashSet();
    private Collection searchContainers;
    private WTPrincipalReference user;
    private int selectState = SELECT_PERSISTABLE;
    private int deleteState = DELETE_UNMARKED;
    private int membershipState = MEMBERSHIP_ALL;
    private boolean filterByNamespace;
    private boolean includeShared;

    public ContainerSpec() {
        resultClasses.add(WTContainer.class);
    }

    public ContainerSpec(Class resultClass) {
        resultClasses.add(resultClass);
    }

    public ContainerSpec(Class[] classes) {
        for (int i = 0; i < classes.length; i++) {
            if (classes[i] != null) {
                resultClasses.add(classes[i]);
            }
        }
    }

    public Collection getResultClasses() {
        return Collections.unmodifiableCollection(resultClasses);
    }

    public Collection getSearchContainers() {
        return searchContainers == null ? null : Collections.unmodifiableCollection(searchContainers);
    }

    public void addSearchContainer(WTContainerRef containerRef) {
        if (searchContainers == null) {
            searchContainers = new ArrayList();
        }
        if (!searchContainers.contains(containerRef)) {
            searchContainers.add(containerRef);
        }
    }

    public void setSearchContainers(Collection containerRefs) {
        searchContainers = null;
        for (Object containerRef : containerRefs) {
            addSearchContainer((WTContainerRef) containerRef);
        }
    }

    public WTPrincipalReference getUser() {
        return user;
    }

    public void setUser(WTPrincipalReference user) throws WTPropertyVetoException {
        this.user = user;
    }

    public int getSelectState() {
        return selectState;
    }

    public int getDeleteState() {
        return deleteState;
    }

    public int getMembershipState() {
        return membershipState;
    }

    public void setMembershipState(int membershipState) {
        this.membershipState = membershipState;
    }

    public boolean isFilterByNamespace() {
        return filterByNamespace;
    }

    public void setFilterByNamespace(boolean filterByNamespace) {
        this.filterByNamespace = filterByNamespace;
    }

    public boolean isIncludeShared() {
        return includeShared;
    }

    public String toString() {
        return "ContainerSpec[results=" + resultClasses + ", containers=" + searchContainers + ", user=" + user + ", select=" + selectState + ", delete=" + deleteState + ", membership=" + membershipState + "]";
    }
}
