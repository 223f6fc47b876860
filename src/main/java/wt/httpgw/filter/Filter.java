package wt.httpgw.filter;

public interface Filter extends javax.servlet.Filter {
}
