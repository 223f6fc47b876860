package wt.associativity;

import java.util.ArrayList;

import wt.occurrence.UsesOccurrence;

public class LightWeightPath extends ArrayList<UsesOccurrence> {

    static final long serialVersionUID = 1;
}
