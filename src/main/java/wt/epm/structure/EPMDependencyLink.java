package wt.epm.structure;

import wt.fc.BinaryLink;
import wt.iba.value.AttributeContainer;
import wt.util.WTPropertyVetoException;

public interface EPMDependencyLink extends BinaryLink {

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
