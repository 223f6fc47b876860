package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class WfInternalMethodTemplate extends WfNodeTemplate {

    static final long serialVersionUID = 1;

    public static final String METHOD_NAME = "methodName";
    public static final String SERVICE_NAME = "serviceName";
    public static final String HOST = "host";
    public static final String METHOD_RETURN = "methodReturn";
    public static final String SIGNATURE = "signature";
    public static final String CONTAINER_REFERENCE = "containerReference";

    public static final long EXTERNALIZATION_VERSION_UID = -7361152250318207517L;

    private String methodName;
    private String serviceName;
    private String host;
    private String methodReturn;
    private SignatureVector signature;
    private WTContainerRef containerReference;

    public static WfInternalMethodTemplate newWfInternalMethodTemplate(WTContainerRef containerReference) throws WTException {
        WfInternalMethodTemplate template = new WfInternalMethodTemplate();
        template.containerReference = containerReference;
        template.signature = new SignatureVector();
        return template;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMethodReturn() {
        return methodReturn;
    }

    public void setMethodReturn(String methodReturn) {
        this.methodReturn = methodReturn;
    }

    public SignatureVector getSignature() {
        return signature;
    }

    public void setSignature(SignatureVector signature) {
        this.signature = signature;
    }

    public String getConceptualClassname() {
        return WfInternalMethodTemplate.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(methodName);
        output.writeObject(serviceName);
        output.writeObject(host);
        output.writeObject(methodReturn);
        output.writeObject(signature);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        methodName = (String) input.readObject();
        serviceName = (String) input.readObject();
        host = (String) input.readObject();
        methodReturn = (String) input.readObject();
        signature = (SignatureVector) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(METHOD_NAME, methodName);
        output.setString(SERVICE_NAME, serviceName);
        output.setString(HOST, host);
        output.setString(METHOD_RETURN, methodReturn);
        output.setSmallObject(SIGNATURE, signature);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        methodName = input.getString(METHOD_NAME);
        serviceName = input.getString(SERVICE_NAME);
        host = input.getString(HOST);
        methodReturn = input.getString(METHOD_RETURN);
        signature = (SignatureVector) input.getSmallObject(SIGNATURE);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }
}
