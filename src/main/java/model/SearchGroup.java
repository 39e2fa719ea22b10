/*
 * Holds one row's search terms in a mutable list, which callers fill through getSearchTerms.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of search input buttons.
 */
public class SearchGroup
{
	private final List<SearchTerm> searchTerms = new ArrayList<>();

	public List<SearchTerm> getSearchTerms()
	{
		return searchTerms;
	}
}
