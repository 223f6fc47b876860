package wt.identity;

import wt.util.LocalizableMessage;

public interface TypeMessageCalculatorInterface {

    public LocalizableMessage CalculateTypeMessage(Object object);
}
