package wt.method;

public interface MethodContextMBeanFilter {

    boolean accept(MethodContextMBean mbean);
}
