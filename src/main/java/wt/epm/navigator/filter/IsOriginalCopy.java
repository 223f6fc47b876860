/*
 * Builds an EXISTS or NOT EXISTS subquery that holds when the aliased object is the original side
 * (aid) of a checkout link whose working copy (bid) is a member of the workspace's checkpoint
 * baseline. The checkpoint is read from the workspace each time a build method runs, not at
 * construction. One build path binds it as a named parameter and the other embeds its numeric id,
 * and negate() flips EXISTS to NOT EXISTS.
 */
package wt.epm.navigator.filter;

import java.util.HashSet;
import java.util.Set;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Constant;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.util.WTException;
import wt.vc.baseline.BaselineMember;
import wt.vc.wip.CheckoutLink;

public class IsOriginalCopy extends AbstractExpression {

	/**
	 * Fully qualified link class names go into the query text; toString writes short names
	 * instead.
	 */
	private static final String BASELINE_MEMBER = BaselineMember.class.getName();
	private static final String CHECKOUT_LINK = CheckoutLink.class.getName();
	
	private ClassAlias object;
	/**
	 * Kept as the workspace itself so that each build reads its checkpoint reference at that
	 * moment.
	 */
	private EPMWorkspace workspace;
	private boolean negate;
	
	public IsOriginalCopy(ClassAlias object, EPMWorkspace workspace) {
		this.object = object;
		this.workspace = workspace;
		this.negate = false;
	}
	
	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#duplicate()
	 */
	@Override
	public IsOriginalCopy duplicate() {
		// The copy shares the alias and workspace references and keeps the negation state.
		IsOriginalCopy copy = new IsOriginalCopy(object, workspace);
		copy.negate = this.negate;
		return copy;
	}
	
	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#negate()
	 */
	@Override
	public void negate() {
		negate = !negate;
	}

	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#build(BuildContext, StringBuilder)
	 */
	@Override
	public void build(BuildContext context, StringBuilder buffer) throws WTException {
		// Generated before the text so that the placeholder and the bound value share one name.
		String paramName = context.getBuilder().generateParamaterName();
		
		// The join runs object.id = cl.aid, then cl.bid = bl.bid, then bl.aid = checkpoint, so
		// only originals whose working copy is in the checkpoint match.
		buffer.append(negate ? " NOT EXISTS " : " EXISTS ")
			.append("( SELECT 1 ")
			.append("FROM ").append(CHECKOUT_LINK).append(" cl, ").append(BASELINE_MEMBER).append(" ").append("no descendants bl ")
			.append("WHERE ").append(context.getAlias(object)).append(".id = cl.aid ")
			.append(" AND cl.bid = bl.bid ")
			.append(" AND bl.aid = :").append(paramName)
			.append(")");
		
		// Binds the checkpoint reference key unchanged, unlike the other build, which extracts its
		// long id.
		context.getBuilder().addParameterValue(paramName, workspace.getCheckpointReference().getKey());
	}
	
	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#build(NavigatorQuery, java.lang.StringBuilder)
	 */
	@Override
	public void build(NavigatorQuery query, StringBuilder buffer) throws WTException {
		AttributeAlias attribute = new AttributeAlias(object);
		// Casts the checkpoint key to ObjectIdentifier and boxes its id as a Long literal for the
		// query.
		Constant baselineValue = new Constant(Long.valueOf(((ObjectIdentifier)workspace.getCheckpointReference().getKey()).getId()));
		
		// Embeds the checkpoint baseline id directly into the query string.
		buffer.append(negate ? " NOT EXISTS " : " EXISTS ")
			.append("( SELECT 1 ")
			.append("FROM ").append(CHECKOUT_LINK).append(" cl, ").append(BASELINE_MEMBER).append(" ").append("no descendants bl ")
			.append("WHERE ").append(attribute.build(query)).append(" = cl.aid ")
			.append(" AND cl.bid = bl.bid ")
			.append(" AND bl.aid = ").append(baselineValue.build(query))
			.append(")");
	}

	/**
	 * @see wt.epm.navigator.filter.AbstractExpression#resolveAttributes(NavigatorQuery)
	 */
	@Override
	public void resolveAttributes(NavigatorQuery nQuery) throws WTException  {
		// Registers the same alias that build(NavigatorQuery, ...) renders.
		nQuery.resolveAttribute(new AttributeAlias(object));
	}

	/**
	 * @see wt.epm.navigator.filter.Expression#getAttributeAliases()
	 */
	@Override
	public Set<AttributeAlias> getAttributeAliases() {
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
		// For reading only: the checkpoint appears as "<workspace text>.checkpoint_id" rather than
		// as a value.
		buffer.append(negate ? " NOT EXISTS " : " EXISTS ")
			.append("( SELECT 1 ")
			.append("FROM ").append("CheckoutLink").append(" ").append("cl, BaselineMember").append(" ").append("no descendants bl ")
			.append("WHERE ").append(object.getName()).append(".id = cl.aid ")
			.append(" AND cl.bid = bl.bid ")
			.append(" AND bl.aid = <").append(EPMLogHelper.toString(workspace)).append(">.checkpoint_id")
			.append(")");
		return buffer.toString();
	}
}
