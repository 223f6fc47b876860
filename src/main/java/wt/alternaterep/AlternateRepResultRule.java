package wt.alternaterep;

public interface AlternateRepResultRule {
}
