package wt.epm.structure;

import wt.epm.EPMObject;
import wt.fc.BinaryLink;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.util.WTPropertyVetoException;

public interface EPMDependencyLink extends BinaryLink, EPMObject, IBAHolder {

    String getAsStoredChildName();

    void setAsStoredChildName(String asStoredChildName) throws WTPropertyVetoException;

    int getDepType();

    void setDepType(int depType) throws WTPropertyVetoException;

    boolean isRequired();

    void setRequired(boolean required) throws WTPropertyVetoException;

    void setUniqueLinkID(long uniqueLinkID) throws WTPropertyVetoException;

    String getUniqueNDId();

    boolean isHasIBAValues();

    AttributeContainer getAttributeContainer();
}
