/*
 * Holds the configuration a wrapper receives through its setters (proxy interface, property name,
 * scope method, proxy type and delegate type) and uses it to look up and check a ProxyRecord in
 * the registry reached through getBaseProxyRecord(). A lookup succeeds only when the registry has
 * a record scoped to the delegate type and at least one of that record's interface classes is
 * assignable to the requested proxy type. Otherwise the failure is reported through the logger,
 * with the property and interface named in the message. Wrapping a single value is handed to
 * wrapProxyRecord, so that field must hold a record before any non-null value is wrapped.
 */
package wt.epm.util.proxy.wrapper;

import java.lang.reflect.Method;

import wt.epm.util.log.EPMLogger;
import wt.epm.util.proxy.ProxyContext;
import wt.epm.util.proxy.ProxyRecord;
import wt.util.WTException;

/**
 * Abstract helper {@code Wrapper} class that abstracts our <code>ProxyRecord</code> mechanism.
 */
public abstract class ProxyRecordWrapper
    extends Wrapper
{
    //----------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------

    private static final EPMLogger logger = EPMLogger.getLogger(ProxyRecordWrapper.class);


    //----------------------------------------------------------------
    // Instance variables
    //----------------------------------------------------------------

    protected Class<?> interfaceClass = null;
    /**
     * Name of the wrapped property; the lookup code uses it only as context in error messages.
     */
    protected String   interfacePropName = null;
    /**
     * Scope handed to getScopedProxyRecord together with the delegate type, and logged on each
     * lookup.
     */
    protected Method   proxyScope = null;

    /**
     * Types used by the no-argument findProxyRecord(); proxyReturnType must be non-null for a
     * lookup, since both the assignability check and the error messages call into it.
     */
    protected Class<?>  proxyReturnType = null;
    protected Class<?>  delegateReturnType = null;

    /**
     * Record that wrapInProxy uses to build each proxy; nothing in this class assigns it, so it
     * must be set before a non-null value is wrapped.
     */
    protected ProxyRecord wrapProxyRecord = null;


    /**
     * Looks up the record for the types configured through setDelegateType and setProxyType.
     */
    protected ProxyRecord findProxyRecord()
        throws WTException
    {
        return findProxyRecord(delegateReturnType, proxyReturnType);
    }

    /**
     * Keeps the configured interface, property and scope but takes both types from the caller.
     */
    protected ProxyRecord findProxyRecord(
        Class<?> delegateValueType,
        Class<?> proxyReturnType)
        throws WTException
    {
        return findProxyRecord(interfaceClass, interfacePropName, proxyScope, delegateValueType, proxyReturnType);
    }

    protected ProxyRecord findProxyRecord(
        Class<?>  interfaceClass,
        String    propertyName,
        Method    nestedWrapperScope,
        Class<?>  delegateValueType,
        Class<?>  proxyReturnType)
        throws WTException
    {
        logger.trace("findProxyRecord: delegateValueType=\"%s\", scope=\"%s\"", delegateValueType, nestedWrapperScope);

        ProxyRecord pr = getBaseProxyRecord().getRegistry()
                                             .getScopedProxyRecord(delegateValueType, nestedWrapperScope);
            // A missing record is reported with the delegate and proxy type names; the message
            // also calls getName() on interfaceClass, so that must be set as well.
            if (pr == null)
                logger.throwWTException("Can not wrap \"%s\" to \"%s\". Proxy is not registred. "+
                                        "Context: property=\"%s\", class=\"%s\"",
                                        delegateValueType.getName(),
                                        proxyReturnType.getName(),
                                        propertyName,
                                        interfaceClass.getName());

            boolean found = false;
            for (Class<?> intc : pr.getInterfaceClasses()) {
                if (proxyReturnType.isAssignableFrom(intc)) {
                    found = true;
                    break;
                }
            }

            if (!found)
                logger.throwWTException("Proxy of \"%s\" class does not implements \"%s\"."+
                                        " Context: property=\"%s\", class=\"%s\"",
                                        delegateValueType.getName(),
                                        proxyReturnType.getName(),
                                        propertyName,
                                        interfaceClass.getName());

        return pr;
    }


    //----------------------------------------------------------------
    // Setter(s) for configuration information
    //----------------------------------------------------------------

    /* (non-Javadoc)
     * @see wt.epm.util.proxy.wrapper.Wrapper#setProxyInterfaceClass(java.lang.Class)
     */
    @Override
    public void setProxyInterfaceClass(Class<?> interfaceClass)
    {
        this.interfaceClass = interfaceClass;
    }

    @Override
    public void setProxyPropertyName(String name)
    {
        this.interfacePropName = name;
    }

    /* (non-Javadoc)
     * @see wt.epm.util.proxy.wrapper.Wrapper#setProxyScope(java.lang.reflect.Method)
     */
    @Override
    public void setProxyScope(Method scope)
    {
        proxyScope = scope;
    }

    /* (non-Javadoc)
     * @see wt.epm.util.proxy.wrapper.Wrapper#setProxyType(java.lang.Class)
     */
    @Override
    public void setProxyType(Class<?> returnType)
    {
        proxyReturnType = returnType;
    }

    /* (non-Javadoc)
     * @see wt.epm.util.proxy.wrapper.Wrapper#setDelegateType(java.lang.Class)
     */
    @Override
    public void setDelegateType(Class<?> returnType)
    {
        delegateReturnType = returnType;
    }


    //----------------------------------------------------------------
    // Wrapper overrides
    //----------------------------------------------------------------

    @Override
    protected Object wrapInProxy(
        ProxyContext context,
        Object method,
        Object value)
        throws WTException
    {
        // Null passes through unwrapped, so no record is needed for it.
        if (value == null)
            return null;

        return wrapProxyRecord.createInstance(context, value);
    }

}
