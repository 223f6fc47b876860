package wt.container.batch.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import wt.container.batch.AddAssertion;
import wt.container.batch.BatchContainer;
import wt.container.batch.RemoveAssertion;
import wt.container.batch.ReplaceAssertion;
import wt.container.batch.TransactionContainer;
import wt.util.WTException;

public class GeneralBatchContainerImpl implements BatchContainer, Serializable {

    static final long serialVersionUID = 1;

    private final TransactionContainerImpl transaction;
    private final Set<Object> contents = new LinkedHashSet<Object>();

    public GeneralBatchContainerImpl(TransactionContainer transaction) {
        this.transaction = (TransactionContainerImpl) transaction;
    }

    public boolean populate(Enumeration objects) {
        boolean changed = false;
        while (objects.hasMoreElements()) {
            changed |= contents.add(objects.nextElement());
        }
        return changed;
    }

    public boolean populate(Object object) {
        return contents.add(object);
    }

    public boolean add(Object object) {
        if (!contents.add(object))
            return false;
        transaction.addAssertion(new Added(this, object));
        return true;
    }

    public boolean remove(Object object) {
        if (!contents.remove(object))
            return false;
        transaction.addAssertion(new Removed(this, object));
        return true;
    }

    public boolean replace(Object object) {
        contents.add(object);
        transaction.addAssertion(new Replaced(this, object));
        return true;
    }

    public boolean contains(Object object) {
        return contents.contains(object);
    }

    public Enumeration elements() {
        return Collections.enumeration(new ArrayList<Object>(contents));
    }

    private static class Change implements Serializable {

        static final long serialVersionUID = 1;

        private final Object container;
        private final Object target;
        private WTException exception;

        Change(Object container, Object target) {
            this.container = container;
            this.target = target;
        }

        public Object getContainer() {
            return container;
        }

        public Object getTarget() {
            return target;
        }

        public WTException getException() {
            return exception;
        }

        public void setException(WTException exception) {
            this.exception = exception;
        }
    }

    private static final class Added extends Change implements AddAssertion {

        static final long serialVersionUID = 1;

        Added(Object container, Object target) {
            super(container, target);
        }
    }

    private static final class Replaced extends Change implements ReplaceAssertion {

        static final long serialVersionUID = 1;

        Replaced(Object container, Object target) {
            super(container, target);
        }
    }

    private static final class Removed extends Change implements RemoveAssertion {

        static final long serialVersionUID = 1;

        Removed(Object container, Object target) {
            super(container, target);
        }
    }
}
