package wt.occurrence;

import java.rmi.RemoteException;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class IBAHelper {

    public static void copyIBAValues(IBAHolder source, IBAHolder target) throws WTException {
        try {
            IBAHolder holder = source;
            if (holder.getAttributeContainer() == null && holder instanceof Persistable && PersistenceHelper.isPersistent((Persistable) holder))
                holder = IBAValueHelper.service.refreshAttributeContainer(holder, null, null, null);
            AttributeContainer container = holder.getAttributeContainer();
            if (!(container instanceof DefaultAttributeContainer))
                return;
            DefaultAttributeContainer from = (DefaultAttributeContainer) container;
            DefaultAttributeContainer to = (target.getAttributeContainer() instanceof DefaultAttributeContainer)
                    ? (DefaultAttributeContainer) target.getAttributeContainer()
                    : new DefaultAttributeContainer(from.getConstraintGroups());
            AbstractValueView[] values = from.getAttributeValues();
            for (int i = 0; i < values.length; i++) {
                AbstractValueView copy = (AbstractValueView) values[i].clone();
                copy.setObjectID(null);
                copy.setUpdateCount(0);
                to.addAttributeValue(copy);
            }
            target.setAttributeContainer(to);
        } catch (RemoteException e) {
            throw new WTException(e);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
