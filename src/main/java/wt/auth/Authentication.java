package wt.auth;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import wt.method.MethodAuthenticator;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;

public final class Authentication implements RemoteAccess {

    private static volatile boolean defaultAllowUserInteraction = true;

    private Authentication() {}

    public static void setDefaultAllowUserInteraction(boolean allow) {
        defaultAllowUserInteraction = allow;
    }

    public static boolean getDefaultAllowUserInteraction() {
        return defaultAllowUserInteraction;
    }

    public static String getUserName() throws RemoteException {
        if (RemoteMethodServer.ServerFlag) {
            return AuthenticationServer.getUserName();
        }
        return (String) invokeInServer("getUserName", null, null);
    }

    public static MethodAuthenticator init(MethodAuthenticator authenticator) throws RemoteException {
        if (RemoteMethodServer.ServerFlag) {
            return AuthenticationServer.init(authenticator);
        }
        return (MethodAuthenticator) invokeInServer("init",
            new Class[] { MethodAuthenticator.class }, new Object[] { authenticator });
    }

    public static void reauthenticateUser() throws RemoteException {
        if (RemoteMethodServer.ServerFlag) {
            AuthenticationServer.reauthenticateUser();
        } else {
            invokeInServer("reauthenticateUser", null, null);
        }
    }

    private static Object invokeInServer(String method, Class[] argTypes, Object[] args)
        throws RemoteException
    {
        try {
            return RemoteMethodServer.getDefault().invoke(method, Authentication.class.getName(),
                null, argTypes, args);
        } catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            }
            if (target instanceof Error) {
                throw (Error) target;
            }
            if (target instanceof RemoteException) {
                throw (RemoteException) target;
            }
            throw new RemoteException(target.toString(), target);
        }
    }
}
