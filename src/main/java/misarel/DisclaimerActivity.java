/*
 * Shows the disclaimer string in a padded, scrollable TextView built in code, and reports the
 * screen to track each time it resumes.
 */
package misarel;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.misarel.play.R;

/**
 * Shows the disclaimer text
 */
public class DisclaimerActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView text = new TextView(this);
		text.setPadding(20, 20, 20, 20);
		text.setText(R.string.disclaimer);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Tracking here counts every return to the screen, not only its creation.
		track("/disclaimer-activity");
	}
}
