/*
 * Builds an EXISTS or NOT EXISTS subquery that holds when the aliased object is the member side
 * (bid) of a member link whose owner side (aid) is a given baseline. The public constructors each
 * resolve that baseline's identifier from a different source and record a readable description,
 * which only toString uses. build(BuildContext, ...) binds the identifier as a named parameter,
 * while build(NavigatorQuery, ...) writes its numeric id into the text. negate() switches between
 * EXISTS and NOT EXISTS, and the identifier's class name decides which link table is queried.
 */
package wt.epm.navigator.filter;

import java.util.HashSet;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Constant;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.workspaces.EPMAsStoredConfig;
import wt.epm.workspaces.EPMAsStoredMember;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerRef;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineMember;

public class InBaseline extends AbstractExpression {
	
	/**
	 * The two candidate link tables; getLinkClass returns AS_STORED_MEMBER only for as-stored
	 * configurations and BASELINE_MEMBER for every other baseline.
	 */
	private static final Class<? extends BinaryLink> BASELINE_MEMBER = BaselineMember.class;
	private static final Class<? extends BinaryLink> AS_STORED_MEMBER = EPMAsStoredMember.class;
	
	private ClassAlias object;
	/**
	 * Drives both the link table choice (through its class name) and the value compared with
	 * bl.aid.
	 */
	private ObjectIdentifier baseline;
	/**
	 * Stays null when only the private constructor runs; toString then falls back to
	 * generateDefaultDescription.
	 */
	private String description;
	private boolean negate;
	
	public InBaseline(ClassAlias object, EPMWorkspace workspace) {
		// The workspace's checkpoint reference key is cast to ObjectIdentifier, so the filter
		// tests membership in that checkpoint baseline.
		this(object, (ObjectIdentifier)workspace.getCheckpointReference().getKey());
		this.description = generateDescription(workspace, "checkpoint");
	}

	public InBaseline(ClassAlias object, Baseline baseline) {
		this(object, PersistenceHelper.getObjectIdentifier(baseline));
		this.description = generateDescription(baseline, "");
	}
	
	/**
	 * Uses the document's as-stored configuration, whose class name later makes getLinkClass pick
	 * EPMAsStoredMember.
	 */
	public InBaseline(ClassAlias object, EPMDocument stored) throws WTException {
		this(object, (ObjectIdentifier)stored.getAsStoredConfigReference().getKey());
		this.description = generateDescription(stored, "as_stored_config");
	}
	
	public InBaseline(ClassAlias object, WTContainerRef container) throws WTException {
		// Asks the sandbox service for the container's sandbox baseline and keeps only its
		// identifier.
		this(object, PersistenceHelper.getObjectIdentifier(SandboxHelper.service.getSandboxBaseline(container)));
		this.description = generateDescription(container);
	}
	
	/**
	 * Shared by the public constructors and duplicate; it leaves description for the caller to
	 * set.
	 */
	private InBaseline(ClassAlias object, ObjectIdentifier baseline) {
		this.object = object;
		this.baseline = baseline;
		this.negate = false;
	}
	
	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#duplicate()
	 */
	@Override
	public InBaseline duplicate() {
		// The copy holds the same alias and identifier references, then takes over description and
		// the negation state, so it renders identically.
		InBaseline copy = new InBaseline(object, baseline);
		copy.description = this.description;
		copy.negate = this.negate;
		return copy;
	}
	
	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#negate()
	 */
	@Override
	public void negate() {
		// Toggles rather than sets, so two calls restore the original EXISTS form.
		negate = !negate;
	}

	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#build(BuildContext, java.lang.StringBuilder)
	 */
	@Override
	public void build(BuildContext context, StringBuilder buffer) throws WTException {
		// The name is generated before the text is written so that the placeholder in the query
		// and the value registered below share it.
		String paramName = context.getBuilder().generateParamaterName();
		
		// Example, not negated, with an ordinary baseline: " EXISTS ( SELECT 1 FROM
		// wt.vc.baseline.BaselineMember no descendants bl WHERE <alias>.id = bl.bid  AND bl.aid =
		// :<param>)".
		buffer.append(negate ? " NOT EXISTS " : " EXISTS ")
			.append("( SELECT 1 ")
			.append("FROM ").append(getLinkClass().getName()).append(" ").append("no descendants bl ")
			.append("WHERE ").append(context.getAlias(object)).append(".id = bl.bid ")
			.append(" AND bl.aid = :").append(paramName)
			.append(")");
		
		// Binds the whole ObjectIdentifier, whereas the NavigatorQuery path uses only its numeric
		// id.
		context.getBuilder().addParameterValue(paramName, baseline);
	}
	
	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#build(NavigatorQuery, java.lang.StringBuilder)
	 */
	@Override
	public void build(NavigatorQuery query, StringBuilder buffer) throws WTException {
		// The object side comes from the attribute alias built by the query; resolveAttributes
		// registers this same alias with the query.
		AttributeAlias attribute = new AttributeAlias(object);
		Constant baselineValue = new Constant(Long.valueOf(baseline.getId()));
		
		// Embeds the baseline id directly into the query string.
		buffer.append(negate ? " NOT EXISTS " : " EXISTS ")
			.append("( SELECT 1 ")
			.append("FROM ").append(getLinkClass().getName()).append(" ").append("no descendants bl ")
			.append("WHERE ").append(attribute.build(query)).append(" = bl.bid ")
			.append(" AND bl.aid = ").append(baselineValue.build(query))
			.append(")");
	}

	/**
	 * Performs the neccessary resolveAttribute() calls on the given NavigatorQuery. 
	 * 
	 * @see wt.epm.navigator.filter.AbstractExpression#resolveAttributes(wt.epm.navigator.query.NavigatorQuery)
	 */
	@Override
	public void resolveAttributes(NavigatorQuery nQuery) throws WTException  {
		// Uses the same AttributeAlias(object) that build(NavigatorQuery, ...) renders.
		nQuery.resolveAttribute(new AttributeAlias(object));
	}

	/**
	 * @see wt.epm.navigator.filter.Expression#getAttributeAliases()
	 */
	@Override
	public Set<AttributeAlias> getAttributeAliases() {
		// Returns a new set on each call, always holding exactly the one alias of the filtered
		// object.
		Set<AttributeAlias> attributes = new HashSet<AttributeAlias>();
		attributes.add(new AttributeAlias(object));
		return attributes;
	}

	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		// Mirrors the build text, but uses the alias name and the description in place of a
		// parameter or id, so it is meant for reading only.
		buffer.append(negate ? " NOT EXISTS " : " EXISTS ")
			.append("( SELECT 1 ")
			.append("FROM ").append(getLinkClass().getName()).append(" ").append("no descendants bl ")
			.append("WHERE ").append(object.getName()).append(".id = bl.bid ")
			.append(" AND bl.aid = ").append(description != null ? description : generateDefaultDescription())
			.append(")");
		return buffer.toString();
	}

	/**
	 * @return The member link class matching the kind of baseline.
	 */
	private Class<? extends BinaryLink> getLinkClass() {
		// Compares class names as strings, so an identifier of any other class uses
		// BaselineMember.
		return baseline.getClassname().equals(EPMAsStoredConfig.class.getName()) 
				? AS_STORED_MEMBER : BASELINE_MEMBER;
	}

	/**
	 * @param persistable The object holding the baseline.
	 * @param append Optional suffix naming the baseline attribute.
	 * @return The baseline description.
	 */
	private static String generateDescription(Persistable persistable, String append) {
		StringBuilder buffer = new StringBuilder();
		// For example, the workspace constructor yields "<" + log text + ">.checkpoint", while the
		// Baseline constructor passes "" and gets no suffix.
		buffer.append("<").append(EPMLogHelper.toString(persistable)).append(">");
		if (append != null && !append.isEmpty()) buffer.append(".").append(append);
		return buffer.toString();
	}

	/**
	 * @param container The container whose sandbox baseline is used.
	 * @return The baseline description.
	 */
	private static String generateDescription(WTContainerRef container) {
		StringBuilder buffer = new StringBuilder();
		// Produces "<name (identifier text)>.baseline" from the container reference alone.
		buffer.append("<")
			.append(container.getName())
			.append(" (").append(EPMLogHelper.toString((ObjectIdentifier)container.getKey())).append(")")
			.append(">")
			.append(".baseline");
		return buffer.toString();
	}

	/**
	 * @return The description built from the baseline identifier.
	 */
	private String generateDefaultDescription() {
		StringBuilder buffer = new StringBuilder();
		// Used by toString only when description is null.
		buffer.append("<").append(EPMLogHelper.toString(baseline)).append(">");
		return buffer.toString();		
	}
}
