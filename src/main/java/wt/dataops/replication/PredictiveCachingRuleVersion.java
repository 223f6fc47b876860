package wt.dataops.replication;

import wt.vc.ObjectToVersionLink;

/**
 * Links a predictive caching rule (role A) to a version of an object that it selected (role B).
 */
public class PredictiveCachingRuleVersion extends ObjectToVersionLink {

	static final long serialVersionUID = 1;
}
