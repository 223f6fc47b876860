package wt.alternaterep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.fc.PersistenceHelper;
import wt.navigation.NavigationMarkerInstruction;

/**
 * A change to the definition rules of a representation that a marked navigation takes on: the operation, the rules
 * it concerns and, for an insert or a reorder, the position of each rule. The marker's cache gives each rule the
 * identifier it keeps it under.
 */
public class FilterInstruction implements NavigationMarkerInstruction
{
   private static final long serialVersionUID = 1L;

   private final RuleOperationType operationType;
   private final List<AlternateRepDefinitionRule> rules;
   private final Map<AlternateRepDefinitionRule, Integer> positions;
   private final Map<AlternateRepDefinitionRule, Long> identifiers = new HashMap<AlternateRepDefinitionRule, Long>();

   public FilterInstruction(RuleOperationType operationType, List<AlternateRepDefinitionRule> rules,
         Map<AlternateRepDefinitionRule, Integer> positions)
   {
      this.operationType = operationType;
      this.rules = rules;
      this.positions = positions;
   }

   public RuleOperationType getOperationType()
   {
      return operationType;
   }

   public List<AlternateRepDefinitionRule> getRules()
   {
      return rules;
   }

   public Map<AlternateRepDefinitionRule, Integer> getInsertPositionsMap()
   {
      return positions;
   }

   /**
    * @return the position the rule moves to; -1 when the instruction has none for it
    */
   public int getNewRuleOrder(AlternateRepDefinitionRule rule)
   {
      Integer order = positions == null ? null : positions.get(rule);
      return order == null ? -1 : order.intValue();
   }

   public void setRule(Long identifier, AlternateRepDefinitionRule rule)
   {
      identifiers.put(rule, identifier);
   }

   /**
    * @return the identifier set for the rule, else the id of a stored rule
    */
   public Long getRuleIdentifier(AlternateRepDefinitionRule rule)
   {
      Long identifier = identifiers.get(rule);
      if (identifier == null && PersistenceHelper.isPersistent(rule)) {
         identifier = rule.getPersistInfo().getObjectIdentifier().getId();
      }
      return identifier;
   }
}
