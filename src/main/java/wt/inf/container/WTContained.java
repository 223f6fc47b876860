package wt.inf.container;

import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface WTContained extends Persistable {

    public static final String CONTAINER = "container";
    public static final String CONTAINER_REFERENCE = "containerReference";
    public static final String CONTAINER_ID = CONTAINER_REFERENCE + ".key.id";

    public WTContainerRef getContainerReference();

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException;

    public WTContainer getContainer();

    public default void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
    }

    public String getContainerName();
}
