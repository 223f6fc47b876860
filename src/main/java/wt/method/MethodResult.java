package wt.method;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import wt.util.WTThread;

public class MethodResult implements Externalizable {

    static final long serialVersionUID = 1L;

    private static final String WRITER_CLASS = "wt.method.MethodResultWriter";

    private static volatile MethodResultWriterIfc writer;

    public Object result;
    public Throwable serverException;
    public List<MethodFeedback> feedback;

    public long jdbcCalls;
    public long jdbcElapsedNanos;
    public long jndiCalls;
    public long jndiElapsedNanos;

    transient Method targetMethod;
    transient MethodArgs args;

    public MethodResult() {}

    public void writeExternal(ObjectOutput out) throws IOException {
        if (writer == null) try {
            writer = (MethodResultWriterIfc) Class.forName(WRITER_CLASS).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        writer.writeExternal(this, out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        if (in.readBoolean()) {
            in = new ObjectInputStream((InputStream) in);
        }
        Object o = in.readObject();
        while (o instanceof FeedbackWrapper) {
            if (feedback == null) {
                feedback = new ArrayList<MethodFeedback>();
            }
            feedback.add(((FeedbackWrapper) o).feedback);
            if (Thread.currentThread() instanceof WTThread) {
                ((WTThread) Thread.currentThread()).fireFeedback(((FeedbackWrapper) o).feedback);
            }
            o = in.readObject();
        }
        if (o instanceof MethodResultException) {
            serverException = ((MethodResultException) o).getCause();
        } else {
            result = o;
        }
        if (in.readBoolean()) {
            jdbcCalls = in.readLong();
            if (jdbcCalls > 0L) {
                jdbcElapsedNanos = in.readLong();
            }
            jndiCalls = in.readLong();
            if (jndiCalls > 0L) {
                jndiElapsedNanos = in.readLong();
            }
        }
    }
}
