/*
 * An immutable pair of the text a search button inserts and the label it shows, both set once by
 * the constructor.
 */
package model;

/**
 * One search input button: the text it puts into the search entry and the label it shows.
 */
public class SearchTerm
{
	private final String inputText;
	private final String label;

	public SearchTerm(String inputText, String label)
	{
		this.inputText = inputText;
		this.label = label;
	}

	public String getInputText()
	{
		return inputText;
	}

	public String getLabel()
	{
		return label;
	}
}
