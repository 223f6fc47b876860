package wt.inf.template;

public interface ContainerTemplateDefinition {
}
