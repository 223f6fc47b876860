/*
 * Base for sandbox events whose target is a collection of objects. toSingleObjectEvents splits
 * such an event into one clone per target object for single-object listeners, and the
 * singleObjectEvent flag marks those clones. The two static flags set how splitting behaves. With
 * the values shown, splitting proceeds with a warning on standard error, and calling
 * getEventTarget on a split clone throws UnsupportedOperationException.
 */
package wt.sandbox;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public abstract class SandboxServiceMultiEvent extends KeyedEvent
    implements Cloneable, Serializable
{

    public SandboxServiceMultiEvent(String eventName, Object eventTarget)
    {
        super(eventName, eventTarget);
    }

    public final KeyedEvent[] toSingleObjectEvents()
        throws WTException
    {
        // A clone that was already split returns itself as the only element.
        if(singleObjectEvent)
            return (new KeyedEvent[] {
                this
            });
        String errVal = getClass().getName() + " is a multi-object only event.";
        if(throwInToSingleObjectEvents)
            throw new UnsupportedOperationException(errVal);
        if(throwInSingleObjectEventGetEventTarget)
            System.err.println("WARNING: Inappropriate single-object listener - " + errVal);
        // split into one cloned event per target object
        Object st = getEventTarget();
        Collection c = st instanceof Collection ? (Collection)st : null;
        // One slot per target object, or one slot when the target is not a Collection. For
        // example, a three-element target gives three clones.
        KeyedEvent arr[] = new KeyedEvent[c != null ? c.size() : 1];
        if(c != null)
        {
            int i = 0;
            for(Iterator iter = c.iterator(); iter.hasNext();)
            {
                Object o = iter.next();
                // Each clone differs from this event only in the two single-object fields set
                // next.
                SandboxServiceMultiEvent clone = cloneNoExceptions();
                clone.singleObjectEvent = true;
                clone.singleObjectEventTarget = o;
                arr[i] = clone;
                i++;
            }

        } else
        {
            SandboxServiceMultiEvent clone = cloneNoExceptions();
            clone.singleObjectEvent = true;
            clone.singleObjectEventTarget = st;
            arr[0] = clone;
        }
        return arr;
    }

    public final KeyedEvent toMultiObjectEvent()
    {
        return this;
    }

    public final Object getEventTarget()
    {
        if(!singleObjectEvent)
            return super.getEventTarget();
        else
        if(throwInSingleObjectEventGetEventTarget)
            throw new UnsupportedOperationException(getClass().getName() + " is a multi-object only event.");
        else
            return singleObjectEventTarget;
    }

    private SandboxServiceMultiEvent cloneNoExceptions()
    {
        try
        {
            return (SandboxServiceMultiEvent)clone();
        }
        catch(CloneNotSupportedException e)
        {
            // Wraps the checked clone failure in an unchecked exception so the splitting loop
            // needs no throws clause for it.
            throw new WTRuntimeException(e);
        }
    }

    private static final String RESOURCE = "wt.sandbox.sandboxResource";
    private static final String CLASSNAME = SandboxServiceMultiEvent.class.getName();
    private static boolean throwInToSingleObjectEvents = false;
    private static boolean throwInSingleObjectEventGetEventTarget = true;
    private boolean singleObjectEvent;
    private Object singleObjectEventTarget;

}
