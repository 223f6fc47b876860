package wt.inf.container;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExchangeContainer extends _ExchangeContainer {

    static final long serialVersionUID = 1;

    public static ExchangeContainer newExchangeContainer() throws WTException {
        ExchangeContainer instance = new ExchangeContainer();
        instance.initialize();
        return instance;
    }

    protected void initialize() throws WTException {
        super.initialize();
        try {
            setContainerInfo(WTContainerInfo.newWTContainerInfo());
            setBusinessNamespace(true);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public WTOrganization getOrganization() {
        WTPrincipalReference ref = getOrganizationReference();
        return ref == null ? null : (WTOrganization) ref.getObject();
    }

    boolean readVersion4795368419084734798L(ObjectInput input, long sUID, boolean localOnly) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + sUID + " predates the current ExchangeContainer layout " + EXTERNALIZATION_VERSION_UID);
    }

    boolean readVersion_7168228185336743257L(ObjectInput input, long sUID, boolean localOnly) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + sUID + " predates the current ExchangeContainer layout " + EXTERNALIZATION_VERSION_UID);
    }
}
