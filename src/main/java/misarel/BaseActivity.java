/*
 * Base activity that shares a handler and the Globals instance, with an active flag that is true
 * between onStart and onStop. Subclasses use it to send screen views, show alert croutons and
 * empty grid views.
 */
package misarel;

import android.app.Activity;
import android.os.Handler;
import android.widget.GridView;

import com.google.android.gms.analytics.HitBuilders;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import misarel.clases.Globals;

public class BaseActivity extends Activity {


    protected final Handler handler = new Handler();
    protected final Globals 	globals = Globals.getInstance();
	public boolean active = false;

	@Override protected void onDestroy() {
		active = false;
		// Cancelling croutons keeps queued messages from appearing after the activity is gone.
		Crouton.cancelAllCroutons();
		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		active = true;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		active = false;
	}

	/**
	 * Names the screen on the shared tracker and sends an app-view hit; any failure is ignored.
	 */
	protected void track(String mensaje){
		try{
			Globals.tracker.setScreenName(mensaje);
			Globals.tracker.send(new HitBuilders.AppViewBuilder().build());
		}catch(Exception e){

		}
	}
	protected void showError(Activity activity, String text, String error){
		Crouton.makeText(activity,text, Style.ALERT).show();
	}
	protected void clearGridView(GridView g){
		try {
			g.setAdapter(null);
			g.removeAllViewsInLayout();
			g.clearDisappearingChildren();
		}catch(Exception e){}
	}

}
