package wt.alternaterep;

/**
 * What a filter instruction does to the definition rules of a representation.
 */
public enum RuleOperationType
{
   NEW_RULE, INSERT_RULE, EDIT_RULE, DELETE_RULE, REORDER_RULE
}
