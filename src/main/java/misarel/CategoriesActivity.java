/*
 * Loads the category list through Hub when created and shows it in a ListView with alternating row
 * backgrounds. The adapter is created and attached only in the success callback, so until then, or
 * after a failure, the list has no adapter. Tapping a row stores that category's URL in globals as
 * the books URL and opens BooksActivity, which fetches books from that URL.
 */
package misarel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misarel.play.R;

import misarel.clases.Categoria;
import misarel.clases.Categorias;
import misarel.fetcher.Hub;
import misarel.fetcher.Responses;

public class CategoriesActivity extends BaseActivity {
	
	/**
	 * Replaced by the fetched result; the adapter and the click listener both index into it by row
	 * position.
	 */
	private Categorias _categorias;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categorias);
		
		_categorias = new Categorias();
		
		getCategorias();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		track("/categorias-activity");
	}

	private void getCategorias(){
		// A local reference is enough because the callback captures it and hides it on both
		// success and failure.
		final ProgressBar progress = (ProgressBar)this.findViewById(R.id.main_progress);
		progress.setVisibility(View.VISIBLE);
		Hub.getCategorias(new Responses.respCategories() {
			
			@Override
			public void onSuccess(Categorias result) {
				// _categorias is assigned before the adapter is created, so getCount reads the
				// fetched list.
				_categorias = result;
				progress.setVisibility(View.GONE);
				//show in a list
				ListView listCategorias = (ListView)CategoriesActivity.this.findViewById(R.id.categorias_list);
				CategoriasAdapter adapter = new CategoriasAdapter();
				listCategorias.setAdapter(adapter);
			}
			
			@Override
			public void onFail(int code, String msg) {
				progress.setVisibility(View.GONE);
				showError(
					CategoriesActivity.this, 
					"For some reason we can't load the categories. Try again or contact us",
					msg					
				);
			}
		});
	}
	
private final class CategoriasAdapter extends BaseAdapter {
		
		private final LayoutInflater inflater;
		
		public CategoriasAdapter() {
			inflater = LayoutInflater.from(CategoriesActivity.this);
		}
		
		@Override
		public int getCount() {
			// The row count comes from the fetched list, and getView reads each category from it
			// directly.
			return _categorias.size();
		}

		@Override
		public Categoria getItem(int position) {
			return null;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final RowHolder holder;
			
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_categoria, parent, false);
				holder = new RowHolder();
				holder.title = (TextView)convertView.findViewById(R.id.categoria_title);
				convertView.setTag(holder);
			}
			else {
				holder = (RowHolder)convertView.getTag();
			}
			
			// Even positions get row_bck_impar and odd ones row_bck, so rows 0, 2 and 4 share one
			// drawable.
			if(position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.row_bck_impar);
			} else {
				convertView.setBackgroundResource(R.drawable.row_bck);
			}
			
			final Categoria categoria = _categorias.get(position);
			holder.title.setText(categoria.getTitle());
			
			// The row's id is set to its position for clickListener; a recycled row gets the new
			// position each time it is bound.
			convertView.setOnClickListener(clickListener);
			convertView.setId(position);
			
			return convertView;
		}
		
		private class RowHolder {
			public TextView title;
		}

	}
	
private final View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The id set in getView is the index into _categorias.
			final Categoria categoria = _categorias.get(v.getId());
			globals.setUrlBooks(categoria.getUrl());
			
			startActivity(new Intent(CategoriesActivity.this, BooksActivity.class));
		}
	};

}
