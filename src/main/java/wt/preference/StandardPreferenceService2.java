package wt.preference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardPreferenceService2 extends StandardManager implements PreferenceService2 {

    private static final String CLASSNAME = StandardPreferenceService2.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardPreferenceService2 newStandardPreferenceService2() throws WTException {
        StandardPreferenceService2 instance = new StandardPreferenceService2();
        instance.initialize();
        return instance;
    }

    public PreferenceDefinition getPreferenceDefinition(String definitionName) throws WTException {
        QuerySpec spec = new QuerySpec(PreferenceDefinition.class);
        spec.appendWhere(new SearchCondition(PreferenceDefinition.class, PreferenceDefinition.NAME, SearchCondition.EQUAL, definitionName), new int[] { 0 });
        QueryResult result = PersistenceServerHelper.manager.query(spec);
        return result.hasMoreElements() ? (PreferenceDefinition) result.nextElement() : null;
    }

    public void setDefaultValue(String definitionName, String defaultValue) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        try {
            if (definition == null) {
                definition = PreferenceDefinition.newPreferenceDefinition(definitionName, defaultValue, String.class);
                PersistenceServerHelper.manager.insert(definition);
            } else {
                definition.setDefaultValue(defaultValue);
                PersistenceServerHelper.manager.update(definition);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public Object getValue(String definitionName, String clientName) throws WTException {
        return getValue(definitionName, clientName, null, null);
    }

    public Object getValue(String definitionName, String clientName, WTContainer container) throws WTException {
        return getValue(definitionName, clientName, container, null);
    }

    public Object getValue(String definitionName, WTContainer container, WTUser user) throws WTException {
        return getValue(definitionName, null, container, user);
    }

    public Object getValue(String definitionName, String clientName, WTUser user) throws WTException {
        return getValue(definitionName, clientName, null, user);
    }

    public Object getValue(WTUser user, String definitionName, String clientName) throws WTException {
        return getValue(definitionName, clientName, null, user);
    }

    public Object getValue(WTContainerRef containerRef, String definitionName, String clientName, WTUser user) throws WTException {
        return getValue(definitionName, clientName, (containerRef == null) ? null : containerRef.getReferencedContainer(), user);
    }

    public Object getValue(String definitionName, String clientName, WTContainer container, WTUser user) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        if (definition == null)
            return null;
        List<PreferenceInstance> instances = applicable(definition, clientName, container, user, false);
        return definition.toValue(instances.isEmpty() ? definition.getDefaultValue() : instances.get(0).getValue());
    }

    public PreferenceInstance getPreferenceInstance(String definitionName, WTContainer container, WTUser user) throws WTException {
        return getPreferenceInstance(definitionName, null, container, user);
    }

    public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container, WTUser user) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        if (definition == null)
            return null;
        List<PreferenceInstance> instances = applicable(definition, clientName, container, user, false);
        return instances.isEmpty() ? null : instances.get(0);
    }

    public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException {
        return getPreferenceInstance(definitionName, clientName, container, null);
    }

    public HashSet getMultiValuedPreferenceInstances(String definitionName, String clientName, WTContainerRef containerRef, WTUser user) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        if (definition == null)
            return null;
        List<PreferenceInstance> instances = applicable(definition, clientName, (containerRef == null) ? null : containerRef.getReferencedContainer(), user, true);
        if (instances.isEmpty())
            return null;
        int level = specificity(instances.get(0));
        HashSet<MultiValuedPreferenceInstance> values = new HashSet<MultiValuedPreferenceInstance>();
        for (PreferenceInstance instance : instances) {
            if (specificity(instance) != level)
                break;
            MultiValuedPreferenceInstance value = MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
            value.setValueKey(instance.getValueKey());
            value.setValueValue(instance.getValue());
            value.setPreferenceInstance(instance);
            values.add(value);
        }
        return values;
    }

    public void setValue(String definitionName, Object value, Boolean locked) throws WTException {
        setValue(definitionName, value, (WTUser) null);
    }

    public void setValue(String definitionName, Object value, WTUser user) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        if (definition == null)
            throw new WTException(preferenceResource.class.getName(), preferenceResource.PREFERENCE_ERROR_NO_PREF_DEFINITION, new Object[] { definitionName });
        String text = (value == null) ? null : value.toString();
        try {
            for (PreferenceInstance instance : instances(definition)) {
                if (instance.getValueKey() == null && instance.getWTContainerReference() == null && instance.getClientName() == null
                        && refersTo(instance.getUserReference(), user)) {
                    instance.setValue(text);
                    PersistenceServerHelper.manager.update(instance);
                    return;
                }
            }
            PreferenceInstance instance = PreferenceInstance.newPreferenceInstance();
            instance.setThePreferenceDefinitionReference(ObjectReference.newObjectReference(definition));
            if (user != null)
                instance.setUserReference(ObjectReference.newObjectReference(user));
            instance.setValue(text);
            PersistenceServerHelper.manager.insert(instance);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private static List<PreferenceInstance> instances(PreferenceDefinition definition) throws WTException {
        QuerySpec spec = new QuerySpec(PreferenceInstance.class);
        spec.appendWhere(new SearchCondition(PreferenceInstance.class, "thePreferenceDefinitionReference.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(definition).getId()), new int[] { 0 });
        QueryResult result = PersistenceServerHelper.manager.query(spec);
        List<PreferenceInstance> instances = new ArrayList<PreferenceInstance>();
        while (result.hasMoreElements())
            instances.add((PreferenceInstance) result.nextElement());
        return instances;
    }

    private static List<PreferenceInstance> applicable(PreferenceDefinition definition, String clientName, WTContainer container, WTUser user,
            boolean multiValued) throws WTException {
        List<PreferenceInstance> applicable = new ArrayList<PreferenceInstance>();
        for (PreferenceInstance instance : instances(definition)) {
            if ((instance.getValueKey() != null) == multiValued
                    && (instance.getUserReference() == null || refersTo(instance.getUserReference(), user))
                    && (instance.getWTContainerReference() == null || refersTo(instance.getWTContainerReference(), container))
                    && (instance.getClientName() == null || instance.getClientName().equals(clientName)))
                applicable.add(instance);
        }
        applicable.sort((a, b) -> specificity(b) - specificity(a));
        return applicable;
    }

    private static int specificity(PreferenceInstance instance) {
        return ((instance.getUserReference() != null) ? 4 : 0) + ((instance.getWTContainerReference() != null) ? 2 : 0)
                + ((instance.getClientName() != null) ? 1 : 0);
    }

    private static boolean refersTo(ObjectReference reference, Object obj) {
        if (reference == null || obj == null)
            return reference == null && obj == null;
        ObjectIdentifier key = reference.getKey();
        return key != null && key.equals(PersistenceHelper.getObjectIdentifier((Persistable) obj));
    }
}
