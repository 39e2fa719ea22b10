/*
 * Binds search results to two-line list rows: the first line shows the formatted verse reference,
 * the second the result's context rendered from HTML so that its match markup shows as styling.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.SearchResult;

import java.util.List;

/**
 * The search results of the native list: each row shows the reference and the verse text with the
 * match marked.
 */
public class SearchResultAdapter extends ArrayAdapter<SearchResult> {

	private final BibleNavigator navigator;

	public SearchResultAdapter(Context context, BibleNavigator navigator, List<SearchResult> results) {
		// The stock two-line layout and its text1 id go to the superclass, though getView below
		// fills both lines itself.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, results);
		this.navigator = navigator;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both lines are set again for every position.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		SearchResult result = getItem(position);
		// The book is looked up by the reference's collection id and handed, with the reference,
		// to the navigator's formatter.
		String reference = navigator.formatVerseReference(navigator.findBook(result.getReference().getCollectionId()),
				result.getReference(), false);
		((TextView) view.findViewById(android.R.id.text1)).setText(reference);
		((TextView) view.findViewById(android.R.id.text2)).setText(Html.fromHtml(result.getContext()));
		return view;
	}
}
