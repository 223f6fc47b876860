package wt.org;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public class WTPrincipalCacheElement implements Serializable {

    static final long serialVersionUID = 1;

    private WTPrincipal principal;
    private long cachedTime;
    private ObjectIdentifier organization;
    private ObjectIdentifier[] parentGroups;
    private ObjectIdentifier[] immediateParentGroups;
    private ObjectIdentifier[] members;
    private ObjectIdentifier[] immediateMembers;
    private ObjectIdentifier[] subordinates;

    public WTPrincipalCacheElement(WTPrincipal principal) {
        this.principal = principal;
    }

    public WTPrincipal getPrincipal() {
        return principal;
    }

    public void setPrincipal(WTPrincipal principal) {
        this.principal = principal;
    }

    public void setCachedTime(long time) {
        cachedTime = time;
    }

    public void setCachedTime(long time, long randomizer) {
        cachedTime = (randomizer > 0) ? time - ThreadLocalRandom.current().nextLong(randomizer) : time;
    }

    public boolean timeToLiveExpired(long timeToLive) {
        return timeToLive > 0 && System.currentTimeMillis() - cachedTime > timeToLive * 1000;
    }

    public ObjectIdentifier getOrganization() {
        return organization;
    }

    public void setOrganization(ObjectIdentifier organization) {
        this.organization = organization;
    }

    public void setParentGroups(ObjectIdentifier[] parentGroups) {
        this.parentGroups = parentGroups;
    }

    public void setImmediateParentGroups(ObjectIdentifier[] immediateParentGroups) {
        this.immediateParentGroups = immediateParentGroups;
    }

    public ObjectIdentifier[] getMembers() {
        return members;
    }

    public void setMembers(ObjectIdentifier[] members) {
        this.members = members;
    }

    public void setImmediateMembers(ObjectIdentifier[] immediateMembers) {
        this.immediateMembers = immediateMembers;
    }

    public ObjectIdentifier[] getSubordinates() {
        return subordinates;
    }

    public void setSubordinates(ObjectIdentifier[] subordinates) {
        this.subordinates = subordinates;
    }

    public Map getParentReferences() throws WTException {
        return toReferences(parentGroups);
    }

    public Map getImmediateParentReferences() throws WTException {
        return toReferences(immediateParentGroups);
    }

    public Map getMemberReferences() throws WTException {
        return toReferences(members);
    }

    public Map getImmediateMemberReferences() throws WTException {
        return toReferences(immediateMembers);
    }

    private static Map toReferences(ObjectIdentifier[] oids) throws WTException {
        if (oids == null) {
            return null;
        }
        Map refs = new HashMap(oids.length);
        for (ObjectIdentifier oid : oids) {
            refs.put(oid, WTPrincipalReference.newWTPrincipalReference(oid));
        }
        return refs;
    }
}
