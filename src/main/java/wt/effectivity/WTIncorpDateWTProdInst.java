package wt.effectivity;

public class WTIncorpDateWTProdInst extends _WTIncorpDateWTProdInst {
    static final long serialVersionUID = 1;
}
