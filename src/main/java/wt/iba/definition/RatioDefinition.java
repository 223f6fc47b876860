package wt.iba.definition;

public class RatioDefinition extends AbstractAttributeDefinition {
   static final long serialVersionUID = 1L;
}
