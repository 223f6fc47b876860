package wt.fc;

public final class EvolvableHelper
{
	private static final ThreadLocal<Boolean> REWRITE_REQUESTED = new ThreadLocal<Boolean>();

	private EvolvableHelper()
	{
	}

	public static void requestRewriteOfEvolvedBlobbedObject()
	{
		REWRITE_REQUESTED.set(Boolean.TRUE);
	}

	public static boolean isRewriteOfEvolvedBlobbedObjectRequested()
	{
		return Boolean.TRUE.equals(REWRITE_REQUESTED.get());
	}

	public static void clearRewriteOfEvolvedBlobbedObjectRequest()
	{
		REWRITE_REQUESTED.remove();
	}
}
