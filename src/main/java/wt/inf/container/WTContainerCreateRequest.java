package wt.inf.container;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class WTContainerCreateRequest implements Serializable {

    static final long serialVersionUID = 1;

    private WTContainer container;
    private boolean migrateRequest;

    public WTContainerCreateRequest(WTContainer container) {
        this.container = container;
    }

    public WTContainer getContainer() {
        return container;
    }

    public void setContainer(WTContainer container) throws WTPropertyVetoException {
        this.container = container;
    }

    public boolean isMigrateRequest() {
        return migrateRequest;
    }

    public void setMigrateRequest(boolean migrateRequest) throws WTPropertyVetoException {
        this.migrateRequest = migrateRequest;
    }
}
