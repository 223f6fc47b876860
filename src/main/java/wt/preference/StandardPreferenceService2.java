package wt.preference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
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
        return result.hasMoreElements() ? (PreferenceDefinition) result.nextElement() : storeShippedDefinition(definitionName);
    }

    private volatile Properties shippedDefinitions;

    private PreferenceDefinition storeShippedDefinition(String definitionName) throws WTException {
        Properties shipped = shippedDefinitions;
        if (shipped == null) {
            shipped = new Properties();
            try (InputStream in = StandardPreferenceService2.class.getResourceAsStream("definitions.properties")) {
                shipped.load(in);
            } catch (IOException e) {
                throw new WTException(e);
            }
            shippedDefinitions = shipped;
        }
        String typeAndDefault = shipped.getProperty(definitionName);
        if (typeAndDefault == null)
            return null;
        int comma = typeAndDefault.indexOf(',');
        try {
            PreferenceDefinition definition = PreferenceDefinition.newPreferenceDefinition(definitionName, typeAndDefault.substring(comma + 1),
                    Class.forName(typeAndDefault.substring(0, comma)));
            PersistenceServerHelper.manager.insert(definition);
            return definition;
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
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
        List<PreferenceInstance> instances = applicable(definition, clientName, container, user);
        if (isMultiValued(definition))
            return merged(instances);
        PreferenceInstance instance = effective(instances);
        return definition.toValue((instance == null) ? definition.getDefaultValue() : instance.getValue());
    }

    public PreferenceInstance getPreferenceInstance(String definitionName, WTContainer container, WTUser user) throws WTException {
        return getPreferenceInstance(definitionName, null, container, user);
    }

    public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container, WTUser user) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        if (definition == null)
            return null;
        return effective(applicable(definition, clientName, container, user));
    }

    public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException {
        return getPreferenceInstance(definitionName, clientName, container, null);
    }

    public HashSet getMultiValuedPreferenceInstances(String definitionName, String clientName, WTContainerRef containerRef, WTUser user) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        if (definition == null)
            return null;
        for (PreferenceInstance instance : applicable(definition, clientName, (containerRef == null) ? null : containerRef.getReferencedContainer(), user)) {
            List<MultiValuedPreferenceInstance> values = values(instance);
            if (!values.isEmpty())
                return new HashSet<MultiValuedPreferenceInstance>(values);
        }
        return null;
    }

    public void setValue(String definitionName, Object value, Boolean locked) throws WTException {
        store(definitionName, null, null, null, value, locked);
    }

    public void setValue(String definitionName, Object value, WTUser user) throws WTException {
        store(definitionName, null, null, user, value, null);
    }

    public void setValue(String definitionName, String clientName, Object value, Boolean locked) throws WTException {
        store(definitionName, clientName, null, null, value, locked);
    }

    public void setValue(String definitionName, String clientName, Object value, Boolean locked, WTContainer container) throws WTException {
        store(definitionName, clientName, container, null, value, locked);
    }

    public void deleteSitePreferenceInstance(String definitionName, String clientName) throws WTException {
        remove(definitionName, clientName, null);
    }

    public void deleteOrgContainerPreferenceInstance(String definitionName, String clientName, OrgContainer container) throws WTException {
        remove(definitionName, clientName, container);
    }

    public void deleteWTContainerPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException {
        remove(definitionName, clientName, container);
    }

    public Collection<PreferenceDefinition> getPreferenceDefinitionsFromPreferenceCategories(Set<String> definitionNames, List categories) throws WTException {
        List<PreferenceDefinition> definitions = new ArrayList<PreferenceDefinition>();
        for (Object category : categories) {
            QuerySpec spec = new QuerySpec(PreferenceDefinition.class);
            spec.appendWhere(new SearchCondition(PreferenceDefinition.class, PreferenceDefinition.CATEGORY, SearchCondition.EQUAL, (String) category), new int[] { 0 });
            for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
                PreferenceDefinition definition = (PreferenceDefinition) result.nextElement();
                if (definitionNames.add(definition.getName()))
                    definitions.add(definition);
            }
        }
        return definitions;
    }

    public PreferenceClient getPreferenceClient(String clientName) throws WTException {
        QuerySpec spec = new QuerySpec(PreferenceClient.class);
        spec.appendWhere(new SearchCondition(PreferenceClient.class, PreferenceClient.NAME, SearchCondition.EQUAL, clientName), new int[] { 0 });
        QueryResult result = PersistenceServerHelper.manager.query(spec);
        return result.hasMoreElements() ? (PreferenceClient) result.nextElement() : null;
    }

    public PreferenceClient createPreferenceClient(String clientName, String parentName, String site, String organization, String description,
            String displayName) throws WTException {
        PreferenceClient client = getPreferenceClient(clientName);
        if (client != null)
            return client;
        client = new PreferenceClient();
        client.name = clientName;
        client.site = site;
        client.organization = organization;
        client.description = description;
        client.displayName = displayName;
        if (parentName != null) {
            PreferenceClient parent = getPreferenceClient(parentName);
            if (parent == null)
                parent = createPreferenceClient(parentName, null, null, null, null, parentName);
            client.parentReference = ObjectReference.newObjectReference(parent);
        }
        return (PreferenceClient) PersistenceHelper.manager.store(client);
    }

    public void updatePreferenceClient(String clientName, String parentName, String newName, String description, String displayName) throws WTException {
        PreferenceClient client = existingClient(clientName);
        if (parentName != null)
            client.parentReference = ObjectReference.newObjectReference(existingClient(parentName));
        if (newName != null && !newName.equals(clientName)) {
            if (getPreferenceClient(newName) != null)
                throw new WTException(preferenceResource.class.getName(), preferenceResource.PREFERENCE_ERROR_CLIENT_EXISTS, new Object[] { newName });
            for (PreferenceInstance instance : clientInstances(clientName)) {
                try {
                    instance.setClientName(newName);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                PersistenceServerHelper.manager.update(instance);
            }
            client.name = newName;
        }
        if (description != null)
            client.description = description;
        if (displayName != null)
            client.displayName = displayName;
        PersistenceHelper.manager.modify(client);
    }

    public void deletePreferenceClient(String clientName) throws WTException {
        PreferenceClient client = getPreferenceClient(clientName);
        if (client != null)
            delete(client);
    }

    public Collection getChildClients(PreferenceClient parent, boolean allDescendants) throws WTException {
        List<PreferenceClient> children = new ArrayList<PreferenceClient>();
        if (parent == null)
            return children;
        QuerySpec spec = new QuerySpec(PreferenceClient.class);
        spec.appendWhere(new SearchCondition(PreferenceClient.class, "parentReference.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(parent).getId()), new int[] { 0 });
        for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
            PreferenceClient child = (PreferenceClient) result.nextElement();
            children.add(child);
            if (allDescendants)
                children.addAll(getChildClients(child, true));
        }
        return children;
    }

    private PreferenceClient existingClient(String clientName) throws WTException {
        PreferenceClient client = getPreferenceClient(clientName);
        if (client == null)
            throw new WTException(preferenceResource.class.getName(), preferenceResource.PREFERENCE_ERROR_NO_CLIENT, new Object[] { clientName });
        return client;
    }

    private void delete(PreferenceClient client) throws WTException {
        for (Object child : getChildClients(client, false))
            delete((PreferenceClient) child);
        for (PreferenceInstance instance : clientInstances(client.getName()))
            removeInstance(instance);
        for (QueryResult links = PersistenceHelper.manager.navigate(client, PreferenceClientDefinition.DEFINITION_ROLE, PreferenceClientDefinition.class,
                false); links.hasMoreElements();)
            PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
        PersistenceHelper.manager.delete(client);
    }

    private static List<PreferenceInstance> clientInstances(String clientName) throws WTException {
        QuerySpec spec = new QuerySpec(PreferenceInstance.class);
        spec.appendWhere(new SearchCondition(PreferenceInstance.class, PreferenceInstance.CLIENT_NAME, SearchCondition.EQUAL, clientName), new int[] { 0 });
        List<PreferenceInstance> instances = new ArrayList<PreferenceInstance>();
        for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();)
            instances.add((PreferenceInstance) result.nextElement());
        return instances;
    }

    private void store(String definitionName, String clientName, WTContainer container, WTUser user, Object value, Boolean locked) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        if (definition == null)
            throw new WTException(preferenceResource.class.getName(), preferenceResource.PREFERENCE_ERROR_NO_PREF_DEFINITION, new Object[] { definitionName });
        if (container instanceof ExchangeContainer)
            container = null;
        try {
            PreferenceInstance instance = find(definition, clientName, container, user);
            if (instance == null) {
                instance = PreferenceInstance.newPreferenceInstance();
                instance.setThePreferenceDefinitionReference(ObjectReference.newObjectReference(definition));
                instance.setClientName(clientName);
                if (container != null)
                    instance.setWTContainerReference(WTContainerRef.newWTContainerRef(container));
                if (user != null)
                    instance.setUserReference(ObjectReference.newObjectReference(user));
            }
            instance.setValue((value == null || value instanceof Collection) ? null : value.toString());
            if (locked != null)
                instance.setLocked(locked.booleanValue());
            if (PersistenceHelper.isPersistent(instance))
                PersistenceServerHelper.manager.update(instance);
            else
                PersistenceServerHelper.manager.insert(instance);
            for (MultiValuedPreferenceInstance old : values(instance))
                PersistenceServerHelper.manager.remove(old);
            if (value instanceof Collection) {
                for (Object entry : (Collection) value) {
                    MultiValuedPreferenceInstance given = (MultiValuedPreferenceInstance) entry;
                    MultiValuedPreferenceInstance stored = MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
                    stored.setValueKey(given.getValueKey());
                    stored.setValueValue(given.getValueValue());
                    stored.setLocked(given.getLocked());
                    stored.preferenceInstanceReference = ObjectReference.newObjectReference(instance);
                    PersistenceServerHelper.manager.insert(stored);
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private void remove(String definitionName, String clientName, WTContainer container) throws WTException {
        PreferenceDefinition definition = getPreferenceDefinition(definitionName);
        if (definition == null)
            return;
        PreferenceInstance instance = find(definition, clientName, (container instanceof ExchangeContainer) ? null : container, null);
        if (instance != null)
            removeInstance(instance);
    }

    private static void removeInstance(PreferenceInstance instance) throws WTException {
        for (MultiValuedPreferenceInstance value : values(instance))
            PersistenceServerHelper.manager.remove(value);
        PersistenceServerHelper.manager.remove(instance);
    }

    private static PreferenceInstance find(PreferenceDefinition definition, String clientName, WTContainer container, WTUser user) throws WTException {
        for (PreferenceInstance instance : instances(definition)) {
            if (Objects.equals(instance.getClientName(), clientName) && refersTo(instance.getWTContainerReference(), container)
                    && refersTo(instance.getUserReference(), user))
                return instance;
        }
        return null;
    }

    private static List<MultiValuedPreferenceInstance> values(PreferenceInstance instance) throws WTException {
        QuerySpec spec = new QuerySpec(MultiValuedPreferenceInstance.class);
        spec.appendWhere(new SearchCondition(MultiValuedPreferenceInstance.class, "preferenceInstanceReference.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(instance).getId()), new int[] { 0 });
        List<MultiValuedPreferenceInstance> values = new ArrayList<MultiValuedPreferenceInstance>();
        for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();)
            values.add((MultiValuedPreferenceInstance) result.nextElement());
        return values;
    }

    private static boolean isMultiValued(PreferenceDefinition definition) {
        try {
            return definition.getValueType() != null && Collection.class.isAssignableFrom(Class.forName(definition.getValueType()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static PreferenceInstance effective(List<PreferenceInstance> instances) {
        for (int i = instances.size() - 1; i > 0; i--) {
            if (instances.get(i).getLocked())
                return instances.get(i);
        }
        return instances.isEmpty() ? null : instances.get(0);
    }

    private static HashSet<MultiValuedPreferenceInstance> merged(List<PreferenceInstance> instances) throws WTException {
        Map<String, MultiValuedPreferenceInstance> entries = new LinkedHashMap<String, MultiValuedPreferenceInstance>();
        for (int i = instances.size() - 1; i >= 0; i--) {
            PreferenceInstance instance = instances.get(i);
            for (MultiValuedPreferenceInstance value : values(instance)) {
                MultiValuedPreferenceInstance earlier = entries.get(value.getValueKey());
                if (earlier == null || !earlier.getLocked())
                    entries.put(value.getValueKey(), value);
            }
            if (instance.getLocked())
                break;
        }
        return new HashSet<MultiValuedPreferenceInstance>(entries.values());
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

    private static List<PreferenceInstance> applicable(PreferenceDefinition definition, String clientName, WTContainer container, WTUser user)
            throws WTException {
        List<PreferenceInstance> applicable = new ArrayList<PreferenceInstance>();
        for (PreferenceInstance instance : instances(definition)) {
            if ((instance.getUserReference() == null || refersTo(instance.getUserReference(), user))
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
