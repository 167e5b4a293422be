/*
 * Gives activities a custom action bar that shows the activity title and a help button that opens
 * AideActivity, and highlights the help and language buttons while they are pressed.
 * setActionBarParams is static, so it works on any Activity passed in. The up button finishes the
 * activity, and the params menu item opens ParamsActivity.
 */
package fr.velsara.climats;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class BaseActivity extends AbstractActivity {
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarParams(this);
	}
	
	public static void setActionBarParams(final Activity activity) {
		// Android requires feature requests before the content view is set, so subclasses set
		// their layout only after super.onCreate, as AideActivity does.
		activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		ActionBar ab = activity.getActionBar();
		// DISPLAY_SHOW_CUSTOM shows the custom view whose title and buttons are looked up below.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_HOME );
		ab.setDisplayUseLogoEnabled(false);
		
		((TextView) ab.getCustomView().findViewById(R.id.actionbar_title)).setText(activity.getTitle());
		
		View btnAide = ab.getCustomView().findViewById(R.id.btnAide);
		btnAide.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				activity.startActivity(new Intent(activity, AideActivity.class));
			}
		});
		
		// A single listener serves all three buttons; it keeps the activity only to read the
		// highlight colour.
		CustomOnTouchListener onTouchListener = new CustomOnTouchListener(activity);
		btnAide.setOnTouchListener(onTouchListener);
		
		ab.getCustomView().findViewById(R.id.btnLangueEN).setOnTouchListener(onTouchListener);
		ab.getCustomView().findViewById(R.id.btnLangueFR).setOnTouchListener(onTouchListener);
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Makes the help button visible again on every screen except AideActivity, whose override
		// hides it.
		getActionBar().getCustomView().findViewById(R.id.btnAide).setVisibility(View.VISIBLE);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res;
	    switch (item.getItemId()) {
	        // Up closes the current activity, returning to whichever screen is below it in the
	        // back stack.
	        case android.R.id.home:
	            finish();
	            res = true;
	            break;
	        case R.id.action_params:
	            startActivity(new Intent(this, ParamsActivity.class));
	            res = true;
	            break;
	        default:
	            res = super.onOptionsItemSelected(item);
	            break;
	    }
	    return res;
	}
	
	/**
	 * Static, so it holds no hidden reference to an enclosing BaseActivity, only the activity it
	 * is given.
	 */
	private static class CustomOnTouchListener implements View.OnTouchListener {
		private Activity activity;
		private CustomOnTouchListener(Activity activity){
			this.activity = activity;
		}
		
		@Override public boolean onTouch(View view, MotionEvent ev) {
			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				view.setBackgroundColor(activity.getResources().getColor(R.color.rouge_climats));
			}else if(ev.getAction() == MotionEvent.ACTION_UP){
				// A resource id of 0 removes the background, undoing the highlight set on touch
				// down.
				view.setBackgroundResource(0);
			}
			return false; //On laisse l'événement continuer dans les autres event listener
		}
	}
}
