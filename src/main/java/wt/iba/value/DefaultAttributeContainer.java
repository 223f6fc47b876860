package wt.iba.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTPropertyVetoException;

public class DefaultAttributeContainer implements AttributeContainer, Serializable {

    static final long serialVersionUID = 1;

    private final Map<AttributeDefDefaultView, List<AbstractValueView>> values = new LinkedHashMap<AttributeDefDefaultView, List<AbstractValueView>>();
    private final List<AbstractValueView> newValues = new ArrayList<AbstractValueView>();
    private final List<AbstractValueView> changedValues = new ArrayList<AbstractValueView>();
    private final List<AbstractValueView> deletedValues = new ArrayList<AbstractValueView>();
    private Vector constraintGroups;
    private Object constraintParameter;
    private Object fromServer;

    public DefaultAttributeContainer() {
    }

    public DefaultAttributeContainer(Vector constraintGroups) {
        this.constraintGroups = constraintGroups;
    }

    public AttributeDefDefaultView[] getAttributeDefinitions() {
        return values.keySet().toArray(new AttributeDefDefaultView[values.size()]);
    }

    public AbstractValueView[] getAttributeValues() {
        List<AbstractValueView> all = new ArrayList<AbstractValueView>();
        for (List<AbstractValueView> list : values.values()) {
            all.addAll(list);
        }
        return all.toArray(new AbstractValueView[all.size()]);
    }

    public AbstractValueView[] getAttributeValues(AttributeDefDefaultView definition) {
        List<AbstractValueView> list = values.get(definition);
        return list == null ? new AbstractValueView[0] : list.toArray(new AbstractValueView[list.size()]);
    }

    public void addAttributeValue(AbstractValueView value) throws WTPropertyVetoException {
        AttributeDefDefaultView definition = value.getDefinition();
        List<AbstractValueView> list = values.get(definition);
        if (list == null) {
            list = new ArrayList<AbstractValueView>();
            values.put(definition, list);
        }
        list.add(value);
        newValues.add(value);
    }

    public void updateAttributeValue(AbstractValueView value) throws WTPropertyVetoException {
        List<AbstractValueView> list = values.get(value.getDefinition());
        int index = indexOf(list, value);
        if (index < 0) {
            addAttributeValue(value);
            return;
        }
        list.set(index, value);
        if (indexOf(newValues, value) < 0 && indexOf(changedValues, value) < 0) {
            changedValues.add(value);
        }
    }

    public void deleteAttributeValue(AbstractValueView value) throws WTPropertyVetoException {
        List<AbstractValueView> list = values.get(value.getDefinition());
        int index = indexOf(list, value);
        if (index < 0) {
            return;
        }
        list.remove(index);
        if (list.isEmpty()) {
            values.remove(value.getDefinition());
        }
        int newIndex = indexOf(newValues, value);
        if (newIndex >= 0) {
            newValues.remove(newIndex);
        } else {
            int changedIndex = indexOf(changedValues, value);
            if (changedIndex >= 0) {
                changedValues.remove(changedIndex);
            }
            deletedValues.add(value);
        }
    }

    public void deleteAttributeValues(AttributeDefDefaultView definition) throws WTPropertyVetoException {
        AbstractValueView[] existing = getAttributeValues(definition);
        for (int i = 0; i < existing.length; i++) {
            deleteAttributeValue(existing[i]);
        }
    }

    public void purgeValue(AbstractValueView value) {
        List<AbstractValueView> list = values.get(value.getDefinition());
        int index = indexOf(list, value);
        if (index >= 0) {
            list.remove(index);
            if (list.isEmpty()) {
                values.remove(value.getDefinition());
            }
        }
        removeFrom(newValues, value);
        removeFrom(changedValues, value);
        removeFrom(deletedValues, value);
    }

    public AbstractValueView[] getNewAttributeValues() {
        return newValues.toArray(new AbstractValueView[newValues.size()]);
    }

    public AbstractValueView[] getChangedAttributeValues() {
        return changedValues.toArray(new AbstractValueView[changedValues.size()]);
    }

    public AbstractValueView[] getDeletedAttributeValues() {
        return deletedValues.toArray(new AbstractValueView[deletedValues.size()]);
    }

    public boolean isContainerDirty() {
        return !newValues.isEmpty() || !changedValues.isEmpty() || !deletedValues.isEmpty();
    }

    public void clearContainer() {
        values.clear();
        newValues.clear();
        changedValues.clear();
        deletedValues.clear();
    }

    public Vector getConstraintGroups() {
        return constraintGroups;
    }

    public void setConstraintGroups(Vector constraintGroups) {
        this.constraintGroups = constraintGroups;
    }

    public Object getConstraintParameter() {
        return constraintParameter;
    }

    public void setConstraintParameter(Object constraintParameter) {
        this.constraintParameter = constraintParameter;
    }

    public Object getFromServer() {
        return fromServer;
    }

    public void setFromServer(Object fromServer) {
        this.fromServer = fromServer;
    }

    private static int indexOf(List<AbstractValueView> list, AbstractValueView value) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            AbstractValueView candidate = list.get(i);
            if (candidate == value || candidate.isPersistedObjectEqual(value)) {
                return i;
            }
        }
        return -1;
    }

    private static void removeFrom(List<AbstractValueView> list, AbstractValueView value) {
        for (Iterator<AbstractValueView> it = list.iterator(); it.hasNext();) {
            AbstractValueView candidate = it.next();
            if (candidate == value || candidate.isPersistedObjectEqual(value)) {
                it.remove();
            }
        }
    }
}
