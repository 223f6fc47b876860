package wt.iba.definition;

public class TimestampDefinition extends AbstractAttributeDefinition {
   static final long serialVersionUID = 1L;
}
