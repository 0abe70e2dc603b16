package melvotra;

import melvotra.util.IntlPackage;

/**
 * The library's translation lookup: __(String) must be used whenever user-visible text is to be
 * presented. Keys without a translation, or a missing bundle, give the key itself.
 */
public class Intl
{
	/**
	 * Set up once, when Intl is first used; every call shares it.
	 */
	private static final IntlPackage s_package = new IntlPackage("melvotra.MelvotraIntl");

	public static String __(String str)
	{
		return s_package.getText(str);
	}
}
