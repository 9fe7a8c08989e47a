package com.selmerio.videoshow;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider
{
	/**
	 * OnlineSearchPage builds SearchRecentSuggestions with these same AUTHORITY and MODE values,
	 * so both sides must stay in step.
	 */
	static final String AUTHORITY = "com.selmerio.videoshow.SuggestionProvider";
	static final int MODE = DATABASE_MODE_QUERIES;
	
	public SearchSuggestionSampleProvider() 
	{
		setupSuggestions(AUTHORITY, MODE);
	}
}
