package com.selmerio.videoshow;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider
{
	/**
	 * VideoBox and the search pages build their SearchRecentSuggestions with these AUTHORITY and
	 * MODE values.
	 */
	static final String AUTHORITY = "com.selmerio.videoshow.SuggestionProvider";
	static final int MODE = DATABASE_MODE_QUERIES;
	
	public SearchSuggestionSampleProvider() 
	{
		setupSuggestions(AUTHORITY, MODE);
	}
}
