/*
 * Copies the caller's list at construction, so later changes to that list do not alter what the
 * map shows; the getter hands out the copy itself.
 */
package milator.autosuggest;

import java.util.ArrayList;
import java.util.List;

/**
 * The place-search results handed to the map, with the one the user picked.
 */
public class AutoSuggestSearchResultContainer {
	public interface AutoSuggestSearchResult {
		double getLongitude();

		double getLatitude();

		String getName();

		String detailLabelText();

		String getNameNotEmpty();
	}

	/**
	 * Index into the results; AutoSuggestOverlayController treats out-of-range values as no
	 * highlight.
	 */
	private int _highlightedIndex;
	private List _resultsV;
	private boolean _zoomToBbox;

	public AutoSuggestSearchResultContainer(int highlightedIndex,
			List<? extends AutoSuggestSearchResult> results, boolean zoomToBbox) {
		_highlightedIndex = highlightedIndex;
		// Raw list, since callers cast each element back to AutoSuggestSearchResult.
		_resultsV = new ArrayList(results);
		_zoomToBbox = zoomToBbox;
	}

	public int getHighlightedIndex() {
		return _highlightedIndex;
	}

	public List getAutoSuggestSearchResultV() {
		return _resultsV;
	}

	public boolean getZoomToBbox() {
		return _zoomToBbox;
	}
}
