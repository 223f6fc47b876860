package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.iba.value.litevalue.AbstractValueView;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.util.WTContext;

public abstract class ValueContentConstraint implements ValueConstraint, Externalizable {

    private static final String CLASSNAME = ValueContentConstraint.class.getName();

    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    protected void initialize() {
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        readVersion(this, input, readSerialVersionUID, false, false);
    }

    protected boolean readVersion(ValueContentConstraint vcc, ObjectInput input, long serialVersionUID, boolean superC, boolean superS)
            throws IOException, ClassNotFoundException {
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID)
            return true;
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    public String toString() {
        return getConceptualClassname();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getLocalizedDisplayString() {
        return getDisplayName(WTContext.getContext().getLocale());
    }

    protected void dumpState(String funcName, AbstractValueView avv) {
        if (logger.isTraceEnabled()) {
            StringBuilder trace = new StringBuilder();
            trace.append("===> ").append(getClass().getName()).append(" : ").append(funcName).append(" got invoked\n");
            trace.append("        abstValueView = ").append(avv).append("\n");
            if (avv != null) {
                trace.append("        abstValueView.getLocalizedDisplayString() = ").append(avv.getLocalizedDisplayString()).append("\n");
                trace.append("        abstValueView.getState() = ").append(avv.getState());
            }
            logger.trace(trace.toString());
        }
    }
}
