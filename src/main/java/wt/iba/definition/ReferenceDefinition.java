package wt.iba.definition;

public class ReferenceDefinition extends AbstractAttributeDefinition {
   static final long serialVersionUID = 1L;
}
