/*
 * Shows one page of books, fetched from the URL stored in globals, as a grid with a row of page
 * buttons. onCreate connects the grid to an adapter that reads the shared _books field, then calls
 * getBooks. getBooks fetches through Hub and, on success, replaces _books and calls setContent,
 * which refreshes the grid and rebuilds the page buttons. A page button stores its page's URL in
 * globals and calls getBooks again, so paging reuses this same screen. Tapping a cover stores that
 * book in globals and opens BookDetailsActivity.
 */
package misarel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misarel.play.R;
import com.calrotor.ads.AdEngine;

import misarel.clases.Book;
import misarel.clases.Books;
import misarel.clases.Page;
import misarel.fetcher.Hub;
import misarel.fetcher.Responses;

/**
 * Activity that display a list of books
 */
public class BooksActivity extends BaseActivity {
	private LayoutInflater _inflater;
	private AdEngine _adEngine;
	private GridView _listBooks;
	private ProgressBar _progress;
	/**
	 * Books of the page currently shown, replaced as a whole on each successful fetch; grid
	 * positions and button tags are indexes into it.
	 */
	private Books _books;
	private BooksAdapter _adapter;
	
	/**
	 * Handle the creation of the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_books);
		
		_inflater = LayoutInflater.from(this);
		// Starts empty so the adapter reports zero items until the first fetch finishes.
		_books = new Books();
		_adapter = new BooksAdapter();
		_progress = (ProgressBar) findViewById(R.id.main_progress);			

		
		_listBooks = (GridView) findViewById(R.id.books_list);
		_listBooks.setAdapter(_adapter);
		
		_adEngine = (AdEngine) findViewById(R.id.ad_engine);
		_adEngine.getAd();
		
		getBooks();
	}

	/**
	 * Event on activity resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		track("/books-activity");
	}
	
	/**
	 * Handle the destruction of the activity
	 */
	@Override
	protected void onDestroy() {
		_adEngine.destroy();
		_adEngine = null;
		
		super.onDestroy();
	}
	
	/**
	 * Show the progress control
	 */
	private void progressOn() {
		_progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide the progress control
	 */
	private void progressOff() {
		_progress.setVisibility(View.GONE);
	}
	
	/**
	 * Get the books for the current books url
	 */
	protected void getBooks() {
		progressOn();
		
		// On failure _books is left untouched, so the grid keeps showing the previous page.
		fetch(globals.getUrlBooks(), new Responses.respBooks() {
			@Override
			public void onSuccess(Books result) {
				_books = result;
				progressOff();
			
				setContent();
			}
			@Override
			public void onFail(int code, String msg) {
				progressOff();
				showError(
					BooksActivity.this, 
					"We could not get the data. Try again",
					msg
				);
			}
		});
	}
	
	/**
	 * Get the books of the url from the source
	 */
	protected void fetch(String url, Responses.respBooks response) {
		// Protected, so a subclass can change where books come from while keeping getBooks'
		// progress and error handling.
		Hub.getBooks(url, response);
	}
	
	/**
	 * Set the main content
	 */
	private void setContent() {
		try {
			LinearLayout panelPages = (LinearLayout)findViewById(R.id.books_pages);
			
			_adapter.notifyDataSetChanged();
			// Posted to the grid's queue so the scroll to the first item runs after the grid has
			// handled the data change.
			_listBooks.post(new Runnable() {
				@Override
				public void run() {
					_listBooks.setSelection(0);
				}
			});
			
			//add the page numbers
			panelPages.removeAllViews();
			// Without pages the whole panel is hidden instead of leaving an empty row.
			if(_books.getPagesSize() > 0){
				panelPages.setVisibility(View.VISIBLE);				
			}
			else{
				panelPages.setVisibility(View.GONE);
			}
			
			for(int i=0; i<_books.getPagesSize(); i++){
				final Page page = _books.getPage(i); 
				final View view = _inflater.inflate(R.layout.bt_page, null);
				final Button bt = (Button) view.findViewById(R.id.bt_page_txt);
				// An empty page URL marks the page being shown, so only that button gets the
				// selected background; e.g. pages 1 (""), 2 and 3 highlight button 1 only.
				if(page.getUrlPage().equals("")){
					bt.setBackgroundResource(R.drawable.bt_nav_selected);
				}
				bt.setText(page.getTitle());
				// The tag holds the page index, which pageClick turns back into an int with
				// toString and parseInt.
				bt.setTag(i);
				bt.setOnClickListener(pageClick);
				
				panelPages.addView(view);				
			}
			
		} catch (Exception ex) {
			showError(this, "Can't set the content", ex.getMessage());
		}
	}
	
	/**
	 * The event listener for the books component
	 */
	private final View.OnClickListener bookClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView set the image view's id to its grid position, so the id is the index into
			// _books.
			globals.setBook(_books.getBook(v.getId()));
			startActivity(new Intent(BooksActivity.this, BookDetailsActivity.class));			
		}
	};
	
	private final View.OnClickListener pageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = _books.getPage(Integer.parseInt(v.getTag().toString())).getUrlPage(); 
			// an empty url marks the page already shown
			if(!url.equals("")){
				globals.setUrlBooks(url);
				getBooks();
			}
		}
	};
	
	private final class BooksAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _books.getBooksSize();
		}

		@Override
		public Book getItem(int position) {
			return _books.getBook(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ItemViewHolder holder;
			
			if(convertView == null) {
				convertView = _inflater.inflate(R.layout.cell_book, parent, false);
				holder = new ItemViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.book_txt);
				holder.img = (ImageView) convertView.findViewById(R.id.book_img);
				convertView.setTag(holder);
				
			}else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			final Book book = getItem(position);
			
			holder.title.setText(book.getTitle());
			
			MisaRelApp.downloadImg(BooksActivity.this, book.getUrlImg(), holder.img, 120, 200);
			
			// The holder already keeps the image view, so replacing its layout id with the
			// position does not break later lookups in this cell.
			holder.img.setId(position);
			holder.img.setOnClickListener(bookClick);
			
			return convertView;
		}
		
		private class ItemViewHolder {
			TextView title;
            ImageView img;
		}
	}

}
