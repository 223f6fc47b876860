package wt.iba.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.iba.constraint.AttributeConstraint;
import wt.iba.constraint.ConstraintGroup;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.constraint.ValueConstraint;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.serviceResource;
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

    public void addAttributeValue(AbstractValueView value) throws IBAConstraintException {
        check(value, ADD);
        AttributeDefDefaultView definition = value.getDefinition();
        List<AbstractValueView> list = values.get(definition);
        if (list == null) {
            list = new ArrayList<AbstractValueView>();
            values.put(definition, list);
        }
        list.add(value);
        newValues.add(value);
    }

    public void addServerAttributeValue(AbstractValueView value) {
        AttributeDefDefaultView definition = value.getDefinition();
        List<AbstractValueView> list = values.get(definition);
        if (list == null) {
            list = new ArrayList<AbstractValueView>();
            values.put(definition, list);
        }
        list.add(value);
    }

    public void updateAttributeValue(AbstractValueView value) throws IBAConstraintException {
        check(value, UPDATE);
        List<AbstractValueView> list = values.get(value.getDefinition());
        int index = indexOf(list, value);
        if (index < 0) {
            addAttributeValue(value);
            return;
        }
        list.set(index, value);
        if (value.getState() == 0) {
            setState(value, 1);
        }
        if (indexOf(newValues, value) < 0 && indexOf(changedValues, value) < 0) {
            changedValues.add(value);
        }
    }

    public void deleteAttributeValue(AbstractValueView value) throws IBAConstraintException {
        check(value, DELETE);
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
            setState(value, 2);
            deletedValues.add(value);
        }
    }

    public void deleteAttributeValues(AttributeDefDefaultView definition) throws IBAConstraintException {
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

    public AbstractValueView[] getDirtyAttributeValues() {
        List<AbstractValueView> dirty = new ArrayList<AbstractValueView>(newValues);
        dirty.addAll(changedValues);
        return dirty.toArray(new AbstractValueView[dirty.size()]);
    }

    public boolean isAddValid(AbstractValueView value) throws IBAConstraintException {
        check(value, ADD);
        return true;
    }

    public boolean isDeleteValid(AbstractValueView value) throws IBAConstraintException {
        check(value, DELETE);
        return true;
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

    public boolean isContainerValid(DefaultAttributeContainer container) throws IBAConstraintException {
        Vector groups = container.getConstraintGroups();
        if (groups == null) {
            return true;
        }
        AbstractValueView[] all = container.getAttributeValues();
        for (int i = 0; i < groups.size(); i++) {
            Enumeration constraints = ((ConstraintGroup) groups.elementAt(i)).getConstraints();
            while (constraints.hasMoreElements()) {
                ValueConstraint constraint = ((AttributeConstraint) constraints.nextElement()).getValueConstraint();
                for (int j = 0; constraint != null && j < all.length; j++) {
                    if (!constraint.isValueValid(container, all[j])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public Vector getConstraintGroups() {
        return constraintGroups;
    }

    public void setConstraintGroups(Vector constraintGroups) throws WTPropertyVetoException {
        this.constraintGroups = constraintGroups;
    }

    public Object getConstraintParameter() {
        return constraintParameter;
    }

    public void setConstraintParameter(Object constraintParameter) throws WTPropertyVetoException {
        this.constraintParameter = constraintParameter;
    }

    public Object getFromServer() {
        return fromServer;
    }

    public void setFromServer(Object fromServer) {
        this.fromServer = fromServer;
    }

    private static final int ADD = 0;
    private static final int UPDATE = 1;
    private static final int DELETE = 2;

    private void check(AbstractValueView value, int change) throws IBAConstraintException {
        if (constraintGroups == null) {
            return;
        }
        for (int i = 0; i < constraintGroups.size(); i++) {
            Enumeration constraints = ((ConstraintGroup) constraintGroups.elementAt(i)).getConstraints();
            while (constraints.hasMoreElements()) {
                ValueConstraint constraint = ((AttributeConstraint) constraints.nextElement()).getValueConstraint();
                if (constraint == null) {
                    continue;
                }
                boolean valid = change == ADD ? constraint.isAddValueValid(this, value)
                        : change == UPDATE ? constraint.isUpdateValueValid(this, value) : constraint.isDeleteValueValid(this, value);
                if (!valid) {
                    throw new IBAConstraintException("wt.iba.value.service.serviceResource", serviceResource.CONTAINER_INVALID, null);
                }
            }
        }
    }

    private static void setState(AbstractValueView value, int state) throws IBAConstraintException {
        try {
            value.setState(state);
        } catch (WTPropertyVetoException e) {
            throw new IBAConstraintException(e);
        }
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
