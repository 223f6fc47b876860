package wt.configuration;

public class SNIMSNIV extends _SNIMSNIV {
    static final long serialVersionUID = 1;
}
