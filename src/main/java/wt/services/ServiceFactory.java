package wt.services;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import wt.method.RemoteAccessProxy;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public final class ServiceFactory
{
	private static final String RESOURCE = "wt.services.servicesResource";

	private ServiceFactory() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> serviceInterface) {
		if (!serviceInterface.isInterface()) {
			return (T) ManagerServiceFactory.getDefault().getManager(serviceInterface);
		}
		return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[] {serviceInterface},
				new ServiceInvocationHandler(serviceInterface));
	}

	public static Object getManagerImpl(Object service) {
		if (Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof ServiceInvocationHandler) {
			return ((ServiceInvocationHandler) Proxy.getInvocationHandler(service)).getManager();
		}
		return service;
	}

	private static final class ServiceInvocationHandler implements InvocationHandler
	{
		private final Class<?> serviceInterface;

		ServiceInvocationHandler(Class<?> serviceInterface) {
			this.serviceInterface = serviceInterface;
		}

		Manager getManager() {
			Manager service = ManagerServiceFactory.getDefault().getManager(serviceInterface);
			if (service == null) {
				throw new WTRuntimeException(RESOURCE, servicesResource.SERVICE_NOT_STARTED, new Object[] {serviceInterface.getName()});
			}
			return service;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return serviceInterface.getName() + " service";
					default:
						break;
				}
			}
			if (!RemoteMethodServer.ServerFlag) {
				return invokeRemote(method, args);
			}
			Manager service = getManager();
			try {
				return method.invoke(service, args);
			}
			catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}

		private Object invokeRemote(Method method, Object[] args) throws Throwable {
			try {
				return RemoteMethodServer.getDefault().invoke(method.getName(), null, new RemoteService(serviceInterface.getName()),
						method.getParameterTypes(), args);
			}
			catch (InvocationTargetException e) {
				Throwable target = e.getTargetException();
				if (target instanceof RuntimeException || target instanceof Error) {
					throw target;
				}
				throw declared(method, target);
			}
			catch (RemoteException e) {
				throw declared(method, e);
			}
		}

		private static Throwable declared(Method method, Throwable e) {
			for (Class<?> declared : method.getExceptionTypes()) {
				if (declared.isInstance(e)) {
					return e;
				}
				if (declared.isAssignableFrom(WTException.class)) {
					return new WTException(e);
				}
			}
			return new WTRuntimeException(e);
		}
	}

	private static final class RemoteService implements RemoteAccessProxy
	{
		static final long serialVersionUID = 1;

		private final String serviceInterfaceName;

		RemoteService(String serviceInterfaceName) {
			this.serviceInterfaceName = serviceInterfaceName;
		}

		public String getRemoteInterfaceName() {
			return serviceInterfaceName;
		}

		public Object getInvocationTarget() {
			try {
				return new ServiceInvocationHandler(Class.forName(serviceInterfaceName)).getManager();
			}
			catch (ClassNotFoundException e) {
				throw new WTRuntimeException(e);
			}
		}
	}
}
