/*
 * Shows one book's details and chapter list and lets the user favorite the book, open chapters,
 * mark them read or unread, browse its categories or author, and share it. onCreate wires the
 * views and the chapter adapter, then getBookDetails fetches the book through Hub using the book
 * URL held in globals. On success it replaces _bookDetails, loads favorite and read state from
 * DBAdapter, and fills the summary tab. The Adapter reads _bookDetails and _readChapters on every
 * getView. Each change to them is followed by notifyDataSetChanged on the UI thread, posted
 * through handler when the change comes from a worker thread.
 */
package misarel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.misarel.play.R;
import com.calrotor.ads.AdEngine;
import com.calrotor.tools.flowlayout.FlowLayout;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import misarel.clases.Book;
import misarel.clases.BookDetails;
import misarel.clases.Categoria;
import misarel.clases.Chapter;
import misarel.clases.DBAdapter;
import misarel.clases.Globals.Sources;
import misarel.clases.Preferencias;
import misarel.fetcher.Hub;
import misarel.fetcher.Responses;

public class BookDetailsActivity extends BaseActivity {

	// variables
	private DBAdapter _dbAdapter = DBAdapter.getInstance();
	/**
	 * Starts as an empty BookDetails so the adapter has an object to query before the fetch
	 * returns. onSuccess replaces it with the fetched object rather than filling it in.
	 */
	private BookDetails _bookDetails;
	// UI
	private LinearLayout _tabSummary, _tabChapters;
	private Button _btFavorite;
	private ListView _listChapters;
	// chapters adapter; the menu's threads change the read chapters while getView reads them
	private CopyOnWriteArrayList<String> _readChapters;
	private Adapter _adapter;
	/**
	 * Position of the chapter whose context menu last added options. The "from here" loops start
	 * at this index.
	 */
	private int _chapterIndexSelected;
	/**
	 * Boxed so that null means the details have not loaded yet. It is set in onSuccess and then
	 * flipped only inside the synchronized block in btAddFavoriteClick.
	 */
	private Boolean _isFavorite;
	/**
	 * Hidden while the book loads, asked for an ad in setContent, and destroyed in onDestroy.
	 */
	private AdEngine _adEngine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_details);
		// array de capitulos leidos
		_readChapters = new CopyOnWriteArrayList<String>();
		_bookDetails = new BookDetails();
		_adapter = new Adapter();
		// UI
		_tabSummary = (LinearLayout) findViewById(R.id.tab_summary);
		_tabChapters = (LinearLayout) findViewById(R.id.tab_chapters);
		_btFavorite = (Button) findViewById(R.id.deails_bt_favorite);
		_listChapters = (ListView) findViewById(R.id.chapters_list);
		_listChapters.setAdapter(_adapter);
		_listChapters.setOnItemClickListener(onItemClickListener);
		// Long-pressing a chapter row now calls onCreateContextMenu with the row's position.
		registerForContextMenu(_listChapters);
		_adEngine = (AdEngine) findViewById(R.id.ad_engine);
		// tab summary tapped
		btSummaryTapped(null);
		getBookDetails(globals.getBook().getUrlBook());
	}

	@Override
	protected void onResume() {
		super.onResume();
		track("/chapters-activity");
	}

	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity's own teardown.
		_adEngine.destroy();
		super.onDestroy();
	}

	/**
	 * The dialog is indeterminate and not cancelable, so the screen stays blocked until one of the
	 * two callbacks dismisses it. Neither callback retries; on failure the activity stays on the
	 * empty summary.
	 */
	private void getBookDetails(String url) {
		// hide ad
		_adEngine.hideAd();
		// show progressdialog
		final ProgressDialog progress = ProgressDialog.show(this, "",
				"Loading book ...", true, false);
		// get book details from the hub
		Hub.getBookDetails(url, new Responses.respBookDetails() {
			@Override
			public void onSuccess(BookDetails book) {
				_bookDetails = book;
				// set source
				_bookDetails.setSource(globals.getSource());
				// check if is favorite
				_isFavorite = _dbAdapter.isFavorite(_bookDetails.getUrlBook());
				// leer los capitulos leidos
				_readChapters = new CopyOnWriteArrayList<String>(_dbAdapter.getAllRead(_bookDetails
						.getUrlBook()));
				// cerrar progressdialog
				progress.dismiss();
				// These run after _isFavorite and _readChapters are assigned, because
				// setBtFavoriteStatus unboxes _isFavorite and setContent refreshes the adapter
				// that reads _readChapters.
				setBtFavoriteStatus();
				setContent();
				showNotice();
				// favorite books open on the chapters tab
				if (_isFavorite) {
					btChaptersTapped(null);
				} else {
					btSummaryTapped(null);
				}
			}

			@Override
			public void onFail(int code, String msg) {
				// cerrar progressdialog
				progress.dismiss();
				// A code of -1 shows msg as both arguments. Any other code gets a fixed text with
				// msg as the detail.
				if (code == -1) {
					showError(BookDetailsActivity.this, msg, msg);
				} else {
					showError(BookDetailsActivity.this,
							"We can't load the book details. Maybe Licensed.",
							msg);
				}
			}
		});
	}

	/**
	 * Unboxes _isFavorite, so call it only after onSuccess has set it. Otherwise a null value
	 * throws.
	 */
	private void setBtFavoriteStatus() {
		if (_isFavorite) {
			_btFavorite.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
					R.drawable.ic_del_favorite), null, null, null);
			_btFavorite.setText("Del from favorite");
		} else {
			_btFavorite.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
					R.drawable.ic_add_favorite), null, null, null);
			_btFavorite.setText("Add to favorite");
		}
	}

	public void btAddFavoriteClick(View v) {
		// nothing to add or delete until the details have loaded
		if (_isFavorite == null) return;
		// The database write runs off the UI thread. The label change is posted through handler
		// because views may only be touched on the UI thread.
		new Thread() {
			public void run() {
				// _isFavorite flips only after the database call returns, so the label follows the
				// stored state; a second tap's thread waits for the first one.
				synchronized (BookDetailsActivity.this) {
					if (_isFavorite) {
						_dbAdapter.deleteBook(_bookDetails.getUrlBook());
						_isFavorite = false;
					} else {
						// insert book
						_dbAdapter.insertBook(_bookDetails);
						_isFavorite = true;
					}
				}
				// update UI
				handler.post(new Runnable() {
					@Override
					public void run() {
						setBtFavoriteStatus();
					}
				});
			}
		}.start();
	}

	/**
	 * Any exception while filling the views is caught here and reported through a single
	 * showError, so the remaining steps after the failing one are skipped.
	 */
	private void setContent() {
		try {
			// inicializar objetos
			TextView title = (TextView) findViewById(R.id.infobook_title);
			Button autor = (Button) findViewById(R.id.infobook_bt_author);
			TextView status = (TextView) findViewById(R.id.infobook_status);
			TextView summary = (TextView) findViewById(R.id.infobook_summary);
			ImageView img = (ImageView) findViewById(R.id.infobook_img);

			// modificar objetos
			if (_bookDetails.getAutor().equals("")) {
				autor.setVisibility(View.GONE);
			} else {
				autor.setVisibility(View.VISIBLE);
				autor.setText(Html.fromHtml("Author: "
						+ "<b>" + _bookDetails.getAutor() + "</b>"));
			}

			title.setText(_bookDetails.getTitle());
			status.setText(Html.fromHtml("Status: "
					+ "<b>" + _bookDetails.getStatus() + "</b>"));
			summary.setText(_bookDetails.getDescripcion());
			
			MisaRelApp.downloadImg(this, _bookDetails.getUrlImg(), img);
			// refrescar los datos
			_adapter.notifyDataSetChanged();

			// load ad
			_adEngine.getAdByFillRate();
			// seteamos las categorias del libro
			setCategorias();
			// Replaces the globals book with one built from the fetched data. Later insertRead and
			// deleteRead calls, which take globals.getBook().getUrlBook(), then use the fetched
			// URL.
			Book book = new Book();
			book.setTitle(_bookDetails.getTitle());
			book.setUrlBook(_bookDetails.getUrlBook());
			book.setUrlImg(_bookDetails.getUrlImg());
			globals.setBook(book);
		} catch (Exception e) {
			showError(this, "Can't set the content", e.getMessage());
		}
	}

	/**
	 * The View argument is not read, so the code calls this with null.
	 */
	public void btSummaryTapped(View v) {
		_tabChapters.setVisibility(View.GONE);
		_tabSummary.setVisibility(View.VISIBLE);
	}

	public void btChaptersTapped(View v) {
		_tabSummary.setVisibility(View.GONE);
		_tabChapters.setVisibility(View.VISIBLE);
	}

	// inner adapter class: chapters
	private final class Adapter extends BaseAdapter {

		/**
		 * Taken when the adapter is built in onCreate, after setContentView.
		 */
		LayoutInflater inflater = getLayoutInflater();

		public Adapter() {
		}

		public int getCount() {
			// The count and items come straight from the current _bookDetails. After it is
			// replaced, the list reflects the new book only once notifyDataSetChanged runs.
			return _bookDetails.getChaptersSize();
		}

		public Chapter getItem(int i) {
			return _bookDetails.getChapter(i);
		}

		/**
		 * The item id is just the row position, matching the chapter index.
		 */
		public long getItemId(int i) {
			return i;
		}

		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Rows are recycled through the view holder kept in the tag, so findViewById runs only for
		 * newly inflated rows.
		 */
		public View getView(int position, View v, ViewGroup list) {
			RowHolder holder = null;

			if (v == null) {
				v = inflater.inflate(R.layout.row_chapter, list, false);

				holder = new RowHolder();

				holder.added = (TextView) v
						.findViewById(R.id.chapter_row_added);
				holder.title = (TextView) v
						.findViewById(R.id.chapter_row_title);
				holder.icon = (ImageView) v.findViewById(R.id.chapter_row_icon);

				v.setTag(holder);
			} else {
				holder = (RowHolder) v.getTag();
			}
			// alternate row background
			if (position % 2 == 0) {
				v.setBackgroundResource(R.drawable.row_bck_impar);
			} else {
				v.setBackgroundResource(R.drawable.row_bck);
			}
			// get chapter
			Chapter chapter = getItem(position);
			// set values
			holder.added.setText(chapter.getAdded());
			holder.title.setText(chapter.getTitle());
			// Rows with an empty URL are not openable chapters. They are drawn bold, and the click
			// and context-menu handlers skip them.
			if (chapter.getUrl().isEmpty()) {
				holder.title.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.title.setTypeface(Typeface.SANS_SERIF);
			}
			// read / unread icon
			if (_readChapters.contains(chapter.getUrl())) {
				holder.icon.setImageResource(R.drawable.ic_ok);
			} else {
				holder.icon.setImageResource(R.drawable.ic_bullet);
			}
			// id (element selected)
			v.setId(position);

			return v;
		}

		private class RowHolder {
			public TextView added;
			public TextView title;
			public ImageView icon;
		}
	}

	/**
	 * The button id is the category index assigned in setCategorias, so getId maps back to
	 * _bookDetails.getCategoria(id). Sources not listed in the switch do nothing on tap.
	 */
	private final View.OnClickListener categoriaClick = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			switch (globals.getSource()) {
			case Sources.MANGAFOX:
				globals.setSearchUrl(_bookDetails.getCategoria(id)
						.getUrl());
				startActivity(new Intent(BookDetailsActivity.this,
						SearchActivity.class));
				break;
			case Sources.MANGAHERE_EN:
				Crouton.makeText(BookDetailsActivity.this,
						"Not available in this source", Style.INFO).show();
				break;
			case Sources.MANGAGO:
			case Sources.MANGAREADER:
			case Sources.TAADD:
				globals.setUrlBooks(_bookDetails.getCategoria(id)
						.getUrl());
				startActivity(new Intent(BookDetailsActivity.this,
						BooksActivity.class));
				break;
			}
		}
	};

	/**
	 * The position indexes the chapters of _bookDetails directly, the same way the adapter does.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			String url = _bookDetails.getChapter(position).getUrl();
			// si tiene un link
			if (!url.isEmpty()) {
				// establecer urlChapter
				globals.setUrlChapter(url);
				// insertar
				_dbAdapter.insertRead(globals.getBook().getUrlBook(),
						globals.getUrlChapter());
				// agregar a la array
				_readChapters.addIfAbsent(globals.getUrlChapter());
				// actualizar UI
				_adapter.notifyDataSetChanged();
				// The chapter is recorded as read and the row icon is refreshed before the reader
				// opens. The preference chooses between the classic viewer and the swiping viewer.
				if (Preferencias.getBoolean("ClassicViewPagger")) {
					startActivity(new Intent(BookDetailsActivity.this,
							PicClassicActivity.class));
				} else {
					startActivity(new Intent(BookDetailsActivity.this,
							PicSwipingActivity.class));
				}
			}
		}
	};

	private void showNotice() {
	}

	// set categorias
	private void setCategorias() {
		// Old buttons are removed first, so calling this again does not duplicate the categories.
		FlowLayout flow = (FlowLayout) findViewById(R.id.infobook_categorias);
		LayoutInflater inflater = LayoutInflater.from(this);
		flow.removeAllViews();
		for (int i = 0; i < _bookDetails.getCategoriasSize(); i++) {
			Categoria categoria = _bookDetails.getCategoria(i);
			View v = inflater.inflate(R.layout.bt_categoria, null);
			Button bt = (Button) v.findViewById(R.id.infobook_bt_categoria);
			// set value
			bt.setText(categoria.getTitle());
			// The id is the category index that categoriaClick reads back.
			bt.setId(i);
			bt.setOnClickListener(categoriaClick);
			// add to flow
			flow.addView(v);
		}
	}

	// chapter context menu
	private static final int OPT_MARK_AS_READ = 100,
			OPT_MARK_AS_UNREAD = 200, OPT_MARK_AS_READ_FROM_HERE = 300,
			OPT_MARK_AS_UNREAD_FROM_HERE = 400, OPT_SHARE = 500;
	/**
	 * The chapter under the last long-press. The marking threads and shareChapter read it after
	 * the menu closes.
	 */
	private Chapter _chapterSelected;

	/**
	 * For a row with an empty URL, the menu is closed without items and _chapterIndexSelected
	 * keeps its earlier value.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		_chapterSelected = _bookDetails.getChapter(position);
		// si no es un capitulo
		if (_chapterSelected.getUrl().isEmpty()) {
			menu.close();
		} else {
			_chapterIndexSelected = position;

			menu.setHeaderTitle("Chapter options...");
			menu.add(0, OPT_MARK_AS_READ, 0, "Mark as read");
			menu.add(0, OPT_MARK_AS_UNREAD, 0, "Mark as unread");
			menu.add(0, OPT_MARK_AS_READ_FROM_HERE, 0,
					"Mark as read from here");
			menu.add(0, OPT_MARK_AS_UNREAD_FROM_HERE, 0,
					"Mark as unread from here");
			menu.add(0, OPT_SHARE, 0, "Share this");
		}
	}

	/**
	 * The single-chapter options write the database and _readChapters on a worker thread, then
	 * refresh the list and show a toast on the UI thread. Every branch returns true.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == OPT_MARK_AS_READ) {
			new Thread() {
				public void run() {
					_dbAdapter.insertRead(globals.getBook().getUrlBook(),
							_chapterSelected.getUrl());
					_readChapters.addIfAbsent(_chapterSelected.getUrl());
					// actualizar UI
					handler.post(new Runnable() {
						public void run() {
							_adapter.notifyDataSetChanged();
							Toast.makeText(BookDetailsActivity.this,
									"Marked as read", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}.start();
		} else if (item.getItemId() == OPT_MARK_AS_UNREAD) {
			new Thread() {
				public void run() {
					_dbAdapter.deleteRead(globals.getBook().getUrlBook(),
							_chapterSelected.getUrl());
					_readChapters.remove(_chapterSelected.getUrl());
					// actualizar UI
					handler.post(new Runnable() {
						public void run() {
							_adapter.notifyDataSetChanged();
							Toast.makeText(BookDetailsActivity.this,
									"Marked as unread", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}.start();
		} else if (item.getItemId() == OPT_MARK_AS_READ_FROM_HERE) {
			final ProgressDialog progress = ProgressDialog.show(this, "",
					"Marking ...", true, false);
			progress.show();

			new Thread() {
				public void run() {
					final String urlBook = globals.getBook().getUrlBook();
					// The total counts every row from the selected index to the end, including
					// rows without a URL. For example, with 10 chapters and index 7 selected, the
					// total is 3 and the messages run "Marking 1 of 3" to "3 of 3".
					final int total = _bookDetails.getChaptersSize()
							- _chapterIndexSelected;

					// "From here" covers the selected row and every row after it, up to the end of
					// the list.
					for (int i = _chapterIndexSelected, len = _bookDetails
							.getChaptersSize(); i < len; i++) {
						// chapter url
						String url = _bookDetails.getChapter(i).getUrl();
						// si tiene un link
						if (!url.isEmpty()) {
							// insertar
							_dbAdapter.insertRead(urlBook, url);
							// agregar a la array
							_readChapters.addIfAbsent(url);
							// update UI
							final int actual = i - _chapterIndexSelected + 1;
							handler.post(new Runnable() {
								public void run() {
									progress.setMessage(String.format(
											"Marking %d of %d ...", actual,
											total));
								}
							});
						}
					}
					// actualizar UI
					handler.post(new Runnable() {
						public void run() {
							_adapter.notifyDataSetChanged();
							progress.dismiss();
						}
					});
				}
			}.start();
		} else if (item.getItemId() == OPT_MARK_AS_UNREAD_FROM_HERE) {
			final ProgressDialog progress = ProgressDialog.show(this, "",
					"Marking ...", true, false);
			progress.show();
			new Thread() {
				public void run() {
					// Mirrors the read branch, deleting each chapter URL from the database and
					// from _readChapters instead.
					final String urlBook = globals.getBook().getUrlBook();
					final int total = _bookDetails.getChaptersSize()
							- _chapterIndexSelected;

					for (int i = _chapterIndexSelected, len = _bookDetails
							.getChaptersSize(); i < len; i++) {
						// chapter url
						String url = _bookDetails.getChapter(i).getUrl();
						// si tiene un link
						if (!url.isEmpty()) {
							// borrar
							_dbAdapter.deleteRead(urlBook, url);
							// quitar de la array
							_readChapters.remove(url);
							// update UI
							final int actual = i - _chapterIndexSelected + 1;
							handler.post(new Runnable() {
								public void run() {
									progress.setMessage(String.format(
											"Marking %d of %d ...", actual,
											total));
								}
							});
						}
					}
					// actualizar UI
					handler.post(new Runnable() {
						public void run() {
							_adapter.notifyDataSetChanged();
							progress.dismiss();
						}
					});
				}
			}.start();
		} else if (item.getItemId() == OPT_SHARE) {
			shareChapter();
		}

		return true;
	}

	/**
	 * Builds one ACTION_SEND intent for each app that accepts image/jpeg. Each intent carries the
	 * chapter title text and the app icon as a resource URI stream, and is pinned to that app's
	 * package. For example, with 3 matching apps the chooser gets one main intent and 2 initial
	 * intents.
	 */
	private void shareChapter() {
		final String msg = _chapterSelected.getTitle().concat(
				"  available on MisaRel #app http://www.reader-app.example");
		// set up intents
		List<Intent> targetedShareIntents = new ArrayList<>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/jpeg");

		List<ResolveInfo> resInfo = getPackageManager()
				.queryIntentActivities(share, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				Intent targetedShare = new Intent(
						android.content.Intent.ACTION_SEND);
				targetedShare.setType("image/jpeg");
				targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				targetedShare.putExtra(android.content.Intent.EXTRA_STREAM,
						Uri.parse("android.resource://" + getPackageName() + "/"
								+ R.drawable.icon));
				targetedShare.setPackage(resolveInfo.activityInfo.packageName);
				targetedShareIntents.add(targetedShare);
			}
		}
		// The first targeted intent becomes the chooser's main intent. The rest are offered as
		// extra initial intents. With no app to share to, the chooser gets the plain intent.
		Intent chooserIntent = Intent.createChooser(targetedShareIntents.isEmpty() ? share
				: targetedShareIntents.remove(0), "Select app to share");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				targetedShareIntents.toArray(new Parcelable[] {}));
		startActivity(chooserIntent);
	}

	/**
	 * The author URL goes to the search screen or the book list depending on the source. Sources
	 * not listed do nothing.
	 */
	public void btAuthorTap(View v) {
		switch (globals.getSource()) {
			case Sources.MANGAFOX:
			case Sources.MANGAGO:
				// set and search
				globals.setSearchUrl(_bookDetails.getUrlAutor());
				startActivity(new Intent(this, SearchActivity.class));
				break;
			case Sources.MANGAHERE_EN:
				// set and list books
				globals.setUrlBooks(_bookDetails.getUrlAutor());
				startActivity(new Intent(this, BooksActivity.class));
				break;
			case Sources.MANGAREADER:
				Crouton.makeText(this,
						"Not available on this source", Style.INFO)
						.show();
				break;
		}
	}

	/**
	 * Same chooser construction as shareChapter, but the text uses the book title and a "#manga"
	 * tag.
	 */
	public void btShareBookClick(View v) {
		final String msg = _bookDetails.getTitle().concat(
				" #manga available on MisaRel #app http://www.reader-app.example");
		// set up intents
		List<Intent> targetedShareIntents = new ArrayList<>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/jpeg");

		List<ResolveInfo> resInfo = getPackageManager()
				.queryIntentActivities(share, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				Intent targetedShare = new Intent(
						android.content.Intent.ACTION_SEND);
				targetedShare.setType("image/jpeg");
				targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				targetedShare.putExtra(android.content.Intent.EXTRA_STREAM,
						Uri.parse("android.resource://" + getPackageName() + "/"
								+ R.drawable.icon));
				targetedShare.setPackage(resolveInfo.activityInfo.packageName);
				targetedShareIntents.add(targetedShare);
			}
		}
		// If no app matched, the chooser wraps the plain share intent and gets an empty
		// initial-intents array.
		Intent chooserIntent = Intent.createChooser(targetedShareIntents.isEmpty() ? share
				: targetedShareIntents.remove(0), "Select app to share");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				targetedShareIntents.toArray(new Parcelable[] {}));
		startActivity(chooserIntent);
	}

}
