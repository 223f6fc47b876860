package wt.effectivity;

public class ConfigItemNotFoundException extends EffectivityException {

    static final long serialVersionUID = 1;

    public ConfigItemNotFoundException(String resource, String key, Object[] params) {
        super(resource, key, params);
    }
}
