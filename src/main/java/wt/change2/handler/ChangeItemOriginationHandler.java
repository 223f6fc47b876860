package wt.change2.handler;

import wt.fc.ObjectReference;

public interface ChangeItemOriginationHandler {

    boolean isOriginatedByValid(ObjectReference originatedBy);

    Class<?>[] getSupportedOriginatedByClasses();

    boolean isOriginatingLocationValid(ObjectReference originatingLocation);

    Class<?>[] getSupportedOriginatingLocationClasses();
}
