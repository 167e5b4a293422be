/*
 * Shows the lists for one trail as four tabs in a FragmentTabHost: the first shows
 * FragmentListeEtapes and the other three share FragmentListePOI. Each tab's fragment gets a copy
 * of the launching intent's extras plus its own "typePoint" value. onCreate reads idSentier and
 * builds the tabs. On each tab change, onTabChanged recolours the old and new indicators, copies
 * the selected label into the action bar title and sends an analytics event, with previousTab as
 * the only state carried between calls. The back key, the home item and the map header button all
 * leave through gotoMapMode, which finishes the activity with a custom transition.
 */
package fr.velsara.climats;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import fr.velsara.climats.animation.ActivitySwitcher;
import fr.velsara.climats.fragments.FragmentListeEtapes;
import fr.velsara.climats.fragments.FragmentListePOI;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.ViewUtils;

public class ListeActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
	
	/**
	 * Result code that NodeActivity.clickLocateNode sets before finishing, so whatever started
	 * NodeActivity for a result can tell that the user asked to see the node on the map.
	 */
	public final static int RESULT_NEED_LOCATION = 11111;
	
	/* Listes POIs */
	public final static int LISTE_ETAPES = 0;
	/**
	 * Each LISTE_* value is put into the arguments of the tab added with it, and the values 0 to 3
	 * follow the tab order in initTabs. This gives the three tabs that share FragmentListePOI
	 * different "typePoint" values.
	 */
	public final static int LISTE_CLIMATS = 1;
	public final static int LISTE_AUTOUR = 2;
	public final static int LISTE_SERVICES = 3;
	
	/**
	 * Holds -1 when the launching intent has no "idSentier" extra.
	 */
	private int idSentier;
	
	private FragmentTabHost tabHost;
	/**
	 * A value of -1 means no tab has been selected yet, so the first onTabChanged has no earlier
	 * indicator to restore.
	 */
	private int previousTab = -1;
	
	/**
	 * Text colour of the selected tab, reused as the multiplier of greyColorFilter so the label
	 * and icon match.
	 */
	private int greySelected = 0xFF65654D;
	/**
	 * LightingColorFilter multiplies each channel by the first colour and then adds the second.
	 * The add value 1 only raises blue by 1, and the white multiplier leaves the icon's colours
	 * otherwise unchanged.
	 */
	private LightingColorFilter whiteColorFilter = new LightingColorFilter(0xFFFFFFFF, 1);
	/**
	 * For example, a white icon pixel becomes 0x65, 0x65 and 0x4D + 1 = 0x4E under this filter,
	 * which darkens the icon to the selected grey.
	 */
	private LightingColorFilter greyColorFilter = new LightingColorFilter(greySelected, 1);
	
	private boolean firstResume = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate. Later code looks up btnAide, btnHeaderCarte and
    	// actionbar_title in getActionBar().getCustomView(), so that custom view must be in place
    	// by then.
    	BaseActivity.setActionBarParams(this);
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_liste);
		
		idSentier = getIntent().getIntExtra("idSentier", -1);
		
    	// INIT ONGLETS
    	initTabs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		// AFFICHAGE DU BOUTON MAP
		getActionBar().getCustomView().findViewById(R.id.btnAide).setVisibility(View.GONE);
		
		// The map button closes this screen through gotoMapMode, just as the back key and the home
		// item do.
		View btnHeaderCarte = getActionBar().getCustomView().findViewById(R.id.btnHeaderCarte);
		btnHeaderCarte.setVisibility(View.VISIBLE);
		btnHeaderCarte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoMapMode();
			}
		});
		
		// Gives pressed feedback only: the background turns red on ACTION_DOWN and is removed on
		// ACTION_UP.
		btnHeaderCarte.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.rouge_climats));
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(0);
				}
				
				// Returning false leaves the event unconsumed, so the click listener above still
				// receives the tap.
				return false;
			}
		});
		
        return true;
    }
    
    @Override
    protected void onResume() {
    	if (firstResume) {
    		firstResume = false;
    	}
    	super.onResume();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnValue = true;
        switch (item.getItemId()) {
        	// The home item leaves the screen the same way as the back key and the map button.
        	case android.R.id.home:
        		gotoMapMode();
        		break;
        	default: 
        		returnValue = super.onOptionsItemSelected(item);
        		break;
        }
		
        return returnValue;
	}
    
    @Override
    public void onBackPressed() {
    	gotoMapMode();
    }
    
    /**
     * Waits until the container has a size, draws it into a bitmap and shows that bitmap as its
     * background while the live subcontainer is hidden, then runs the left-to-right entry
     * animation.
     */
    private void handleAnimationIn() {
    	final ViewGroup container = (ViewGroup)findViewById(R.id.container);
    	final ViewGroup subContainer = (ViewGroup)findViewById(R.id.subcontainer);
    	
    	ViewUtils.setupViewReadyListener(container, new ViewUtils.ViewReadyListener() {
			
			@Override
			public void viewReady(View view, int width, int height) {
				final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				container.draw(c);
				
				BitmapDrawable bd = new BitmapDrawable(getResources(), b);
				
				subContainer.setVisibility(View.INVISIBLE);
				
				ViewUtils.setBackground(container, bd);
				
				ActivitySwitcher.animationIn_leftRight(container, getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onAnimationFinished() {
						// The background is cleared before b.recycle(), so the drawable never
						// draws a recycled bitmap. The subcontainer is shown again at the same
						// moment the snapshot is removed.
						ViewUtils.setBackground(container, null);
						subContainer.setVisibility(View.VISIBLE);
						b.recycle();
					}
				});
			}
		});
		
    	
    }
    
    private void initTabs() {
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must come before any addTab call, and R.id.realtabcontent is the container where
		// FragmentTabHost swaps the tab fragments.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// The listener is registered before the tabs are added, so selecting the first tab as it
		// is added also reaches onTabChanged and styles it.
		tabHost.setOnTabChangedListener(this);
		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.getTabWidget().setDividerDrawable(R.drawable.white_vertical_line);
		
		// The order of these calls sets each tab's index, which must stay in line with the LISTE_*
		// constants passed alongside.
		addTab("etapes", getString(R.string.tab_etapes), FragmentListeEtapes.class, R.drawable.picto_etapes, LISTE_ETAPES);
		addTab("climats", getString(R.string.tab_climats), FragmentListePOI.class, R.drawable.picto_climats, LISTE_CLIMATS);
		addTab("visitez", getString(R.string.tab_visitez), FragmentListePOI.class, R.drawable.picto_autour, LISTE_AUTOUR);
		addTab("degustez", getString(R.string.tab_degustez), FragmentListePOI.class, R.drawable.picto_services, LISTE_SERVICES);
		
	}
	
	
	/**
	 * Builds a custom indicator: the label is upper-cased in the application's locale and the icon
	 * is set as the top compound drawable.
	 */
	private void addTab(String tabId, String label, Class<?> fragmentClass, int iconId, int typePoint) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabId);
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.list_tab_indicator, null);
        // ADD CUSTOM LABEL
        TextView textView = (TextView)tabIndicator.findViewById(R.id.tabLabel);
        textView.setText(label.toUpperCase(CustomApplication.getLocale(this)));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
        
        // Index 1 of getCompoundDrawables() is the top drawable set on the line above. It starts
        // white because no tab is selected yet.
        textView.getCompoundDrawables()[1].setColorFilter(whiteColorFilter);
        
        tabSpec.setIndicator(tabIndicator);
        
        // ADD FRAGMENT
        Bundle bundle = (Bundle)getIntent().getExtras().clone();
        bundle.putInt("typePoint", typePoint);
        
	    tabHost.addTab(tabSpec, fragmentClass, bundle);
		
	}

	@Override
	public void onTabChanged(String tabId) {
		
		// Puts the previous tab's label and icon back to white before the new tab is greyed.
		if (previousTab != -1) {
			TextView tv = (TextView)tabHost.getTabWidget().getChildAt(previousTab).findViewById(R.id.tabLabel);
			tv.setTextColor(0xFFFFFFFF);
			tv.getCompoundDrawables()[1].setColorFilter(whiteColorFilter);
		}
		
		// Index of the new tab. Storing it in previousTab lets the next change restore it.
		int tab = tabHost.getCurrentTab();
		
		// CHANGE ONGLET COLOR
		TextView tv = (TextView)tabHost.getTabWidget().getChildAt(tab).findViewById(R.id.tabLabel);
		tv.setTextColor(greySelected);
		tv.getCompoundDrawables()[1].setColorFilter(greyColorFilter);
		
		// UPDATE ACTION BAR TAB
		((TextView)getActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(tv.getText());	
		
		// TRACK GA
		((CustomApplication)getApplication()).sendGAEvent("Liste", "Changement onglet", tv.getText().toString());
		
		// Saved last, after every lookup above has used the index.
		previousTab = tab;
	}
	
	/**
	 * overridePendingTransition is called right after finish() so that it replaces the default
	 * exit animation.
	 */
	private void gotoMapMode() {
    	finish();
		overridePendingTransition(R.animator.from_middle, R.animator.to_middle);
    }
}
