package wt.enterprise;

import java.util.HashMap;
import java.util.Map;

import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class EnterpriseServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String PRE_COPY = "PRE_COPY";

    public static final String POST_COPY = "POST_COPY";

    public static final String PRE_MULTI_COPY = "PRE_MULTI_COPY";

    public static final String POST_MULTI_COPY = "POST_MULTI_COPY";

    public static final String DUPLICATE_LINK = "DUPLICATE_LINK";

    private Map copyRuleMap;

    private RevisionControlled original;

    private RevisionControlled copy;

    private BinaryLink originalLink;

    private CopyRules copyRules;

    private CopyObjectInfo[] copyObjectInfo;

    private CopyMultiRules copyMultiRules;

    public EnterpriseServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public EnterpriseServiceEvent(String eventType, WTKeyedMap copies, Map copyRuleMap) {
        super(eventType, copies);
        this.copyRuleMap = copyRuleMap;
    }

    public EnterpriseServiceEvent(String eventType, RevisionControlled original, RevisionControlled copy, CopyRules rules) {
        super(eventType, copy);
        this.original = original;
        this.copy = copy;
        this.copyRules = rules;
    }

    public EnterpriseServiceEvent(String eventType, BinaryLink originalLink, BinaryLink copiedLink, CopyRules rules) {
        super(eventType, copiedLink);
        this.originalLink = originalLink;
        this.copyRules = rules;
    }

    public EnterpriseServiceEvent(String eventType, CopyObjectInfo[] copyObjectInfo, CopyMultiRules rules) {
        super(eventType, copyObjectInfo);
        this.copyObjectInfo = copyObjectInfo;
        this.copyMultiRules = rules;
    }

    public Map getCopyRuleMap() {
        return copyRuleMap;
    }

    public RevisionControlled getOriginal() {
        return original;
    }

    public RevisionControlled getCopy() {
        return copy;
    }

    public CopyObjectInfo[] getCopyObjectInfo() {
        return copyObjectInfo;
    }

    public KeyedEvent toMultiObjectEvent() {
        if (original == null || copy == null)
            return super.toMultiObjectEvent();
        WTKeyedMap copies = new WTKeyedHashMap(1);
        copies.put(original, copy);
        Map rules = new HashMap(1);
        try {
            rules.put(ObjectReference.newObjectReference(original), copyRules);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
        return new EnterpriseServiceEvent(getEventType(), copies, rules);
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(EnterpriseServiceEvent.class.getName(), eventType);
    }
}
