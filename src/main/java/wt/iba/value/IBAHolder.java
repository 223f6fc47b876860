package wt.iba.value;

public interface IBAHolder {

    public AttributeContainer getAttributeContainer();

    public void setAttributeContainer(AttributeContainer attributeContainer);
}
