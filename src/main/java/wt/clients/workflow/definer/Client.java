package wt.clients.workflow.definer;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class Client {

    private static final String SERVER = "wt.clients.workflow.definer.Server";

    public static IXBExpImpStatus validateAndImportTemplates(WTContainerRef ref, IXBStreamer processes, IXBStreamer localEnv,
            Boolean importAddrs, String fileName, Boolean mapEntryVar, Boolean mapTrigger, String whereClause,
            IXBStreamer attributes, IXBStreamer addrs, Locale locale) throws WTException {
        return (IXBExpImpStatus) invoke("validateAndImportTemplates",
                new Class[] { WTContainerRef.class, IXBStreamer.class, IXBStreamer.class, Boolean.class, String.class, Boolean.class,
                        Boolean.class, String.class, IXBStreamer.class, IXBStreamer.class, Locale.class },
                new Object[] { ref, processes, localEnv, importAddrs, fileName, mapEntryVar, mapTrigger, whereClause, attributes, addrs,
                        locale });
    }

    public static IXBExpImpStatus importTemplates(WTContainerRef ref, IXBStreamer processes, IXBStreamer localEnv, Boolean importAddrs,
            String fileName, Boolean mapEntryVar, Boolean mapTrigger, String whereClause, IXBStreamer attributes, IXBStreamer addrs,
            Locale locale) throws WTException {
        return (IXBExpImpStatus) invoke("importTemplates",
                new Class[] { WTContainerRef.class, IXBStreamer.class, IXBStreamer.class, Boolean.class, String.class, Boolean.class,
                        Boolean.class, String.class, IXBStreamer.class, IXBStreamer.class, Locale.class },
                new Object[] { ref, processes, localEnv, importAddrs, fileName, mapEntryVar, mapTrigger, whereClause, attributes, addrs,
                        locale });
    }

    public static Hashtable getTemplates(WTContainerRef ref) {
        try {
            return (Hashtable) invoke("getTemplates", new Class[] { WTContainerRef.class }, new Object[] { ref });
        }
        catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public static Hashtable getSelectedWfTemplates(String selection) throws WTException {
        return (Hashtable) invoke("getSelectedWfTemplates", new Class[] { String.class }, new Object[] { selection });
    }

    public static void setTemplateEnable(String name, Boolean enable, WTContainerRef ref) throws WTException {
        invoke("setTemplateEnable", new Class[] { String.class, Boolean.class, WTContainerRef.class }, new Object[] { name, enable, ref });
    }

    public static IXBExpImpStatus exportObjects(WTContainerRef ref, Vector processes, ObjectExportParameters options) throws WTException {
        return (IXBExpImpStatus) invoke("exportObjects", new Class[] { WTContainerRef.class, Vector.class, ObjectExportParameters.class },
                new Object[] { ref, processes, options });
    }

    private static Object invoke(String method, Class[] argTypes, Object[] args) throws WTException {
        try {
            return RemoteMethodServer.getDefault().invoke(method, SERVER, null, argTypes, args);
        }
        catch (InvocationTargetException e) {
            Throwable exception = e.getTargetException();
            if (exception instanceof WTException)
                throw (WTException) exception;
            throw new WTException(exception);
        }
        catch (RemoteException e) {
            throw new WTException(e);
        }
    }
}
