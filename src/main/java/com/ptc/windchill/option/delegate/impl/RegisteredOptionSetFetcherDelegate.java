package com.ptc.windchill.option.delegate.impl;

import com.ptc.windchill.option.delegate.AbstractOptionSetFetcherDelegate;
import com.ptc.windchill.option.delegate.OptionSetDelegateResult;
import com.ptc.windchill.option.delegate.OptionSetDelegateResultEntry;
import com.ptc.windchill.option.model.OptionSet;
import com.ptc.windchill.option.model.RegisteredOptionSetLink;

import java.util.Iterator;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContained;
import wt.option.OptionSetAssignable;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;

public class RegisteredOptionSetFetcherDelegate extends AbstractOptionSetFetcherDelegate {

    @Override
    public OptionSetDelegateResult getAssignedOptionSets(WTCollection optionSetAssignees) throws WTException {
        OptionSetDelegateResult result = new OptionSetDelegateResult();
        for (Iterator iter = optionSetAssignees.referenceIterator(); iter.hasNext();) {
            WTReference assigneeRef = (WTReference) iter.next();
            Persistable assignee = assigneeRef.getObject();
            Persistable owner = assignee instanceof Iterated ? ((Iterated) assignee).getMaster() : assignee;
            RegisteredOptionSetLink ownLink = getRegisteredLink(owner);
            RegisteredOptionSetLink containerLink = assignee instanceof WTContained ? getRegisteredLink(((WTContained) assignee).getContainer()) : null;
            RegisteredOptionSetLink link = ownLink != null ? ownLink : containerLink;
            if (link != null) {
                OptionSet optionSet = link.getOptionSet();
                result.addResultEntry(new OptionSetDelegateResultEntry(assigneeRef, ObjectReference.newObjectReference(optionSet),
                        optionSet.getMasterReference(), link.getRoleAObjectRef(), ownLink != null && containerLink != null));
            }
        }
        return result;
    }

    private static RegisteredOptionSetLink getRegisteredLink(Persistable assignable) throws WTException {
        if (!(assignable instanceof OptionSetAssignable) || !PersistenceHelper.isPersistent(assignable)) {
            return null;
        }
        QuerySpec qs = new QuerySpec();
        int idx = qs.appendClassList(RegisteredOptionSetLink.class, true);
        qs.appendWhere(new SearchCondition(RegisteredOptionSetLink.class, "roleAObjectRef.key.id", "=",
                PersistenceHelper.getObjectIdentifier(assignable).getId()), new int[] { idx });
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        return qr.hasMoreElements() ? (RegisteredOptionSetLink) ((Persistable[]) qr.nextElement())[0] : null;
    }
}
