package wt.fv;

import wt.pom.Transaction;

public class FvTransaction extends Transaction {
}
