package wt.iba.definition;

public class FloatDefinition extends AbstractAttributeDefinition {
   static final long serialVersionUID = 1L;
}
