/*
 * Shows the favourite books from the local database in a grid, sorted by the mode picked in a
 * spinner. Each load runs the database query on a background thread and posts the result back
 * through handler, where a counter drops every load except the newest. Choosing a sort mode saves
 * it in Preferencias and reloads the grid. The saved mode is restored on creation, and the grid is
 * reloaded after returning from a pause so it matches the database again. Tapping a cover stores
 * the book and its source in globals and opens BookDetailsActivity.
 */
package misarel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.misarel.play.R;
import com.calrotor.ads.AdEngine;

import java.util.ArrayList;
import java.util.List;

import misarel.clases.Book;
import misarel.clases.Books;
import misarel.clases.DBAdapter;
import misarel.clases.Globals.Sources;
import misarel.clases.Preferencias;

public class FavsActivity extends BaseActivity {
	private AdEngine _adEngine;
	private ProgressBar _progress;
	
	private Books _books;	
	private BooksAdapter _adapter;	
	/**
	 * Set in onPause and checked in onResume, so the first resume after onCreate does not reload a
	 * second time.
	 */
	private boolean _fromPause = false;
	// only the latest load shows its books
	private int _loads = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		
		_books = new Books();
		_adapter = new BooksAdapter();
		_progress = (ProgressBar) findViewById(R.id.main_progress);			
		// set before the spinner, whose selection can load the books at once
		_adEngine = (AdEngine) findViewById(R.id.ad_engine);
		
		final GridView listBooks = (GridView) findViewById(R.id.books_list);
		listBooks.setFadingEdgeLength(0);
		listBooks.setAdapter(_adapter);
		
		// The order of these labels must match the cases in getBooks' switch: index 0 is A-Z and
		// index 3 is newest first.
		final List<String> list = new ArrayList<String>();
		list.add("Title A-Z");
		list.add("Title Z-A");
		list.add("Oldest First");
		list.add("Newest First");
		
		final ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, 
			  android.R.layout.simple_spinner_item, list);
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		final Spinner spinSortMode = (Spinner) findViewById(R.id.favorites_sort_mode);
		spinSortMode.setAdapter(spinAdapter);
		spinSortMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {			
				getBooks();
			}
		});
		
		// Restores the saved sort index; e.g. a stored 3 selects Newest First.
		spinSortMode.setSelection(Preferencias.getInt("SortFavorites"));
		
		showNotice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(_fromPause) {
			getBooks();
			_fromPause = false;
		}
		
		track("/favorites-activity");
	}
	
	/**
	 * Handle the destruction of the activity
	 */
	@Override
	protected void onDestroy() {
		// Ad resources are released before the view is torn down.
		_adEngine.destroy();
		_adEngine = null;
		
		GridView listBooks = (GridView) findViewById(R.id.books_list);
		clearGridView(listBooks);
		// A null adapter tells any load still running that the screen is gone and that it must not
		// touch the grid.
		_adapter = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		_fromPause = true;
		super.onPause();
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
	
	private void getBooks() {
		progressOn();
		
		// The ad stays hidden while loading and is requested again once the books are shown.
		_adEngine.hideAd();
		
		// The selected position is read here on the UI thread, before the worker starts.
		final int spinSortMode = ((Spinner) findViewById(R.id.favorites_sort_mode)).getSelectedItemPosition();
		// Each load takes the next number; e.g. two quick sort changes start loads 1 and 2, and if
		// load 1 ends last it sees _loads equal to 2 and shows nothing.
		final int load = ++_loads;
		
		new Thread() {
			public void run() {
				Preferencias.setInt("SortFavorites", spinSortMode);
				DBAdapter.SortFavorites sort = DBAdapter.SortFavorites.NAME_AZ;
				
				// getSelectedItemPosition is -1 when nothing is selected; the default case sorts
				// that as A-Z.
				switch(spinSortMode) {
				case 0:
					sort = DBAdapter.SortFavorites.NAME_AZ;
					break;
				case 1:
					sort = DBAdapter.SortFavorites.NAME_ZA;
					break;
				case 2:
					sort = DBAdapter.SortFavorites.OLDEST;
					break;
				case 3:
					sort = DBAdapter.SortFavorites.NEWEST;
					break;
				default:
					sort = DBAdapter.SortFavorites.NAME_AZ;
					break;
				}
				
				// The database query runs on the worker thread, not on the UI thread.
				final Books books = DBAdapter.getInstance().getAllBooks(sort);
				
				handler.post(new Runnable() {					
					@Override
					public void run() {
						// a load that ends after the screen is destroyed, or after a newer load
						// started, shows nothing
						if (_adapter == null || load != _loads) return;
						// _books is replaced only on the UI thread, where the adapter reads it, so
						// getCount and getView see the same list.
						_books = books;
						progressOff();
						
						_adapter.notifyDataSetChanged();
						
						_adEngine.getAdByFillRate();
					}
				});
			};
		}.start();
	}
	
	private void showNotice() {
	}

	private final View.OnClickListener bookClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Book book = _books.getBook(v.getId());


			// A stored source of 0 counts as unset and is replaced by a fixed Sources value before
			// the book is opened.
			globals.setSource(book.getSource()==0? Sources.MANGAFOX: book.getSource());
			globals.setBook(book);
			
			startActivity(new Intent(FavsActivity.this, BookDetailsActivity.class));			
		}
	};
	
	private final class BooksAdapter extends BaseAdapter {
		
		private final LayoutInflater inflater;
		
		public BooksAdapter() {
			// Uses the activity's inflater, so cells are inflated with the activity's context.
			inflater = getLayoutInflater();
		}
		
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
				convertView = inflater.inflate(R.layout.cell_book, parent, false);
				holder = new ItemViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.book_txt);
                holder.img = (ImageView) convertView.findViewById(R.id.book_img);
				convertView.setTag(holder);
				
			}else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			final Book book = getItem(position);
			holder.title.setText(book.getTitle());

            // Unlike BooksActivity, no size is passed here, so the image helper's default is used.
            MisaRelApp.downloadImg(FavsActivity.this, book.getUrlImg(), holder.img);
			
			// The position stored as the image view's id is what bookClick uses as the index into
			// _books.
			holder.img.setId(position);
			holder.img.setOnClickListener(bookClick);
			
			return convertView;
		}
		
		private class ItemViewHolder {
			ImageView img;
			TextView title;
		}
	}

}
