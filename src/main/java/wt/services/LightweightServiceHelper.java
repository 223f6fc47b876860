package wt.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import wt.method.RemoteMethodServer;
import wt.util.WTException;

public final class LightweightServiceHelper
{
	private LightweightServiceHelper() {
	}

	public static Object invoke(String methodName, String className, Class[] argTypes, Object[] args) throws WTException {
		if (argTypes == null)
			argTypes = new Class[0];
		if (args == null)
			args = new Object[0];
		try {
			if (RemoteMethodServer.ServerFlag) {
				Method method = Class.forName(className).getMethod(methodName, argTypes);
				return method.invoke(null, args);
			}
			return RemoteMethodServer.getDefault().invoke(methodName, className, null, argTypes, args);
		}
		catch (InvocationTargetException e) {
			throw new WTException(e.getTargetException());
		}
		catch (RemoteException | ReflectiveOperationException e) {
			throw new WTException(e);
		}
	}
}
