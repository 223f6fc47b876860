package wt.part;

public class ProductInstanceMasterProductInstance extends _ProductInstanceMasterProductInstance {

   static final long serialVersionUID = 1;
}
