/*
 * A plain list of Language values; getCount gives its size under another name.
 */
package language;

import java.util.ArrayList;

import app.language.Language;

/**
 * The app's interface languages (the languages of the definition used for the interface), in
 * document order.
 */
public class InterfaceLanguageList extends ArrayList<Language>
{
	public int getCount()
	{
		return size();
	}
}
