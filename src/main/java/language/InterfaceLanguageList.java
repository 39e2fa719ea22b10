package language;

import java.util.ArrayList;

/**
 * The app's interface languages, in document order.
 */
public class InterfaceLanguageList extends ArrayList<InterfaceLanguage>
{
	public int getCount()
	{
		return size();
	}
}
