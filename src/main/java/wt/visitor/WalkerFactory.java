package wt.visitor;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class WalkerFactory {

	public Walker newWalker(Object requestor) {
		return (Walker) DefaultServiceProvider.getService(Walker.class, "depthFirst", requestor);
	}
}
