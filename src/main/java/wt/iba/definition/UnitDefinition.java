package wt.iba.definition;

public class UnitDefinition extends AbstractAttributeDefinition {
   static final long serialVersionUID = 1L;
}
