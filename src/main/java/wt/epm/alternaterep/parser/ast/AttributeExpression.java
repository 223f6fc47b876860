package wt.epm.alternaterep.parser.ast;

/**
 * An attribute condition of a rule statement: a comparison of one attribute, or two joined by AND or OR.
 */
public abstract class AttributeExpression {
}
