package wt.epm.upload;

import com.ptc.windchill.option.model.Choice;

import wt.util.WTException;

public class CacheChoice extends CacheObject implements Cache.IDManaged {

    private final String choiceName;

    public CacheChoice(CacheObjectOwner owner, Choice choice, String choiceName) throws WTException {
        super(owner, choice);
        this.choiceName = choiceName;
    }

    public Choice getChoice() {
        return (Choice) getPersistableObject();
    }

    public String getCacheID() throws WTException {
        return choiceName;
    }
}
