package misarel;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.misarel.play.R;

import misarel.clases.Globals;
import misarel.clases.Globals.Sources;
import misarel.fetcher.Hub;
import misarel.fetcher.Responses;

/**
 * Activity that searches the current source by name and lists the results as BooksActivity does.
 * Opened with a search url (an author or a genre of the book details) it lists that url at once.
 */
public class SearchActivity extends BooksActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the search url is used once, so the next search starts empty
		globals.setUrlBooks(globals.getSearchUrl());
		globals.setSearchUrl("");
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Nothing is listed until there is something to search
	 */
	@Override
	protected void getBooks() {
		if(!globals.getUrlBooks().equals("")) {
			super.getBooks();
		}
	}
	
	@Override
	protected void fetch(String url, Responses.respBooks response) {
		Hub.searchBooks(url, response);
	}
	
	public void btSearchClick(View v) {
		String name = Globals.urlEncode(((EditText) findViewById(R.id.search_name)).getText().toString().trim());
		String url = "";
		
		switch (globals.getSource()) {
			case Sources.MANGAFOX:
				url = "http://mangafox.me/search.php?name=" + name;
				break;
			case Sources.MANGAHERE_EN:
				url = "http://www.mangahere.co/search.php?name=" + name;
				break;
			case Sources.MANGAGO:
				url = "http://www.mangago.me/r/l_search/?name=" + name;
				break;
			case Sources.MANGAREADER:
				url = "http://www.mangareader.net/search/?w=" + name;
				break;
			case Sources.TAADD:
				url = "http://www.taadd.com/search/?wd=" + name;
				break;
			default:
				break;
		}
		
		globals.setUrlBooks(url);
		getBooks();
	}
}
