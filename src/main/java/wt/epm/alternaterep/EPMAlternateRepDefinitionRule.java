package wt.epm.alternaterep;

public interface EPMAlternateRepDefinitionRule extends AlternateRepRule {
}
