package wt.configurablelink.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

public abstract class ExpImpForConfigurableLink extends ExpImpForLinkObject {
}
