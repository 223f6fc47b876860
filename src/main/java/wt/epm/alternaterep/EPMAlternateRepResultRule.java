package wt.epm.alternaterep;

public interface EPMAlternateRepResultRule extends AlternateRepRule {
}
