package wt.maturity;

import wt.inf.container.WTContained;
import wt.org.OrganizationOwned;

public abstract class PromotionNotice implements WTContained, OrganizationOwned {
}
