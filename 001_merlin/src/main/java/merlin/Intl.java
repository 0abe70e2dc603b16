package merlin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class which handles international stuff.
 * Most importantly, it gets the string from the resource bundle, so the method
 * __(String) it provides must be used whenever user-visible text is to be
 * presented.
 */
public class Intl
{
    /**
     * Null when the bundle is missing; every lookup then returns its key unchanged.
     */
    private static final ResourceBundle localBndl;
    
    static
    {
        ResourceBundle tmpBndl;
        try
        {
            // A missing bundle is caught so class loading never fails over translations.
            tmpBndl = ResourceBundle.getBundle("merlin.MerlinIntl");
        }
        catch (MissingResourceException e)
        {
            tmpBndl = null;
        }
        localBndl = tmpBndl;
    }
    
    public static String __(String str)
    {
        if (localBndl == null)
            return str;
        
        try
        {
            return localBndl.getString(str);
        }
        catch (MissingResourceException e)
        {
            // An untranslated key falls back to the key itself, so the English source text serves
            // as the default.
            return str;
        }
    }
}
