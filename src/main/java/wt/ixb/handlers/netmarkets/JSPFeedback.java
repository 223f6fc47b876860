package wt.ixb.handlers.netmarkets;

import wt.feedback.StatusFeedback;
import wt.method.MethodContext;
import wt.util.WTMessage;

public final class JSPFeedback
{
	private JSPFeedback ()
	{
	}

	public static boolean sendFeedback (WTMessage message)
	{
		MethodContext context = MethodContext.getContext();
		return context == null || context.sendFeedback(new StatusFeedback(message.getLocalizedMessage()));
	}
}
