package wt.session;

import wt.method.MethodContext;

public class SessionThread extends Thread
{
	private final Runnable target;
	private final MethodContext parentContext;

	public SessionThread(Runnable target) {
		this.target = target;
		this.parentContext = MethodContext.getContext(Thread.currentThread());
		if (parentContext != null) {
			SessionContext.getContext(true);
		}
	}

	@Override
	public void run() {
		MethodContext context = (parentContext != null) ? new MethodContext(parentContext) : new MethodContext((String) null, (Object) null);
		try {
			target.run();
		}
		finally {
			context.unregister();
		}
	}
}
