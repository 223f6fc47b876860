package wt.pom.concurrent;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pom.PersistentObjectManager;
import wt.session.SessionContext;

public class ExecutorServiceFactory
{
    private static final ExecutorServiceFactory DEFAULT = new ExecutorServiceFactory();

    public static ExecutorServiceFactory getDefault()
    {
        return DEFAULT;
    }

    public ExecutorService newExecutorService(int threadCount, boolean shareConnection) throws Exception
    {
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
        MethodContext methodContext = MethodContext.getContext();
        POMHandlerIfc pomHandler = null;
        if (shareConnection)
        {
            POMHandlerIfc handler = methodContext.getCurrentPomHandler();
            if (PersistentObjectManager.getPom().isTransactionActive())
                pomHandler = new SharedConnectionPOMHandler(handler, threadCount, executorService, PersistentObjectManager.getUserConnection());
            else
                pomHandler = new SharedConnectionPOMHandler(handler, threadCount, executorService);
        }
        return new ConnectionExecutorService(executorService, SessionContext.getContext(), methodContext, pomHandler);
    }

    public static void submitAll(ExecutorService executorService, Collection tasks)
    {
        for (Object task : tasks)
        {
            if (task instanceof Callable)
                executorService.submit((Callable) task);
            else
                executorService.submit((Runnable) task);
        }
    }

    private static final class ConnectionExecutorService extends AbstractConnectionExecutorService
    {
        private final POMHandlerIfc pomHandler;

        ConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, MethodContext methodContext,
            POMHandlerIfc pomHandler) throws Exception
        {
            super(executorService, sessionContext, methodContext);
            this.pomHandler = pomHandler;
        }

        @Override
        protected POMHandlerIfc getPomHandler()
        {
            return pomHandler;
        }
    }
}
