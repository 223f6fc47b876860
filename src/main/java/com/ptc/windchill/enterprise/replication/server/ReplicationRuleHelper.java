package com.ptc.windchill.enterprise.replication.server;

import java.util.Arrays;

import wt.dataops.objectcol.CollectionCriteria;
import wt.dataops.objectcol.ContextValueObject;
import wt.dataops.objectcol.CriterionObject;
import wt.dataops.objectcol.DomainValueObject;
import wt.dataops.objectcol.InputValue;
import wt.dataops.objectcol.StringValueObject;
import wt.dataops.objectcol.TypeValueObject;
import wt.dataops.objectcol.ValueObject;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class ReplicationRuleHelper {

	public static final String CONTEXT_REFERENCE = "context-reference";
	public static final String DOMAIN_REFERENCE = "domain-reference";
	public static final String INCLUDE_TYPES = "include-types";
	public static final String ITERATION = "iteration";
	public static final String LIFECYCLE_STATE = "lifecycle-state";

	private static final String CONTEXT_ONLY = "context";
	private static final String ALL_ITERATIONS = "ALL";

	private ReplicationRuleHelper() {
	}

	public static void addContextCriterion(CollectionCriteria criteria, String contextOid) throws WTException {
		addCriterion(criteria, CONTEXT_REFERENCE, new ContextValueObject(new ReferenceFactory().getReference(contextOid), CONTEXT_ONLY));
	}

	public static void addDomainCriterion(CollectionCriteria criteria, WTReference domain) throws WTException {
		addCriterion(criteria, DOMAIN_REFERENCE, new DomainValueObject(domain, true));
	}

	public static void addObjectTypeCriterion(CollectionCriteria criteria, String className) throws WTException {
		addCriterion(criteria, INCLUDE_TYPES, new TypeValueObject(className));
	}

	public static void addIterationCriterion(CollectionCriteria criteria) throws WTException {
		addCriterion(criteria, ITERATION, new StringValueObject(ALL_ITERATIONS));
	}

	public static void addLifecycleCriterion(CollectionCriteria criteria, String state) throws WTException {
		addCriterion(criteria, LIFECYCLE_STATE, new StringValueObject(state));
	}

	private static void addCriterion(CollectionCriteria criteria, String inputName, ValueObject value) throws WTException {
		InputValue input = new InputValue(inputName);
		input.getValueObjectList().add(value);
		CriterionObject[] current = criteria.getCriterionObjects();
		CriterionObject[] added = Arrays.copyOf(current, current.length + 1);
		added[current.length] = new CriterionObject(new InputValue[] { input });
		try {
			criteria.setCriterionObjects(added);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
}
