package wt.inf.template;

public interface GeneratedTemplateInstanceAttributes {

    public String getName();

    public String getDescription();
}
