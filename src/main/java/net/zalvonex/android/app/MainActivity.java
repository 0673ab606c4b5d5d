/*
 * Hosts the main screen: a drawer holding BookFragment in left_frame, and a stack of
 * ViewPagerFragment pagers in content_frame. Queries from the search UI, the options menu, the
 * history dialog, view intents and native callbacks all pass through onChapterSelected. That
 * method uses native calls (getQueryType, getBook, getChapter) to choose between a chapter picker,
 * a static query, or a new pager from loadBibleFrag. loadBibleFrag pushes each new pager over the
 * last and records the covered one in mHistory. onBackPressed unwinds first inside the active
 * pager, then to the previous pager, and finally leaves the app. mBackInProgress tells the
 * back-stack listener whether to pause covered pagers or resume uncovered ones, and saveFragments
 * with onRestoreInstanceState carries mHistory and the active pager across recreation.
 */
package net.zalvonex.android.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import net.zalvonex.android.R;
import net.zalvonex.android.mabase.AbstractActivityBase;
import net.zalvonex.android.mabase.AbstractBaseActivity;
import net.zalvonex.android.mabase.AbstractDrawerMenuAdapter;
import net.zalvonex.android.mabase.AbstractViewPagerAdapter;
import net.zalvonex.android.mabase.History;
import net.zalvonex.android.mabase.IAbstractWebViewController;
import net.zalvonex.android.mabase.IDrawerMenuListener;
import net.zalvonex.android.mabase.IFragmentListener;
import net.zalvonex.android.mabase.IGridDialogListener;
import net.zalvonex.android.mabase.IHistoryMenuListener;
import net.zalvonex.android.mabase.IViewChangeListener;

/**
 * Implements the listener interfaces so that dialogs, the drawer, the history menu and pager
 * fragments can call back into this activity; most of those callbacks end in onChapterSelected.
 */
public class MainActivity extends AbstractBaseActivity implements
	IViewChangeListener,
	IDrawerMenuListener,
	IGridDialogListener,
	IHistoryMenuListener,
	IFragmentListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. onCreate and onNewIntent set it to -1 for an
     * external start; loadBibleFrag turns -1 into 2 and any other value into 1; onStart resets a
     * non-negative value to 1; onStop sets it to 0.
     */
    public static int mBackCount = 0;
	/**
	 * Set to true only in onBackPressed and cleared again by loadBibleFrag, setTitle and both back
	 * paths; the back-stack listener reads it to choose between pausing and resuming pagers.
	 */
	public boolean mBackInProgress = false;
	public SearchView mSearchView = null;
	/**
	 * At the root of back navigation, 0 sends the app to the home screen and any other value
	 * finishes the activity; it is set to 1 when the activity was started with a query extra or a
	 * view URI.
	 */
	public int mCloseType = 0;
    public BookFragment mBookFrag = null;
    public Context mContext = null;
    public AppCompatActivity mActivity = null;
    public DrawerLayout mDrawerLayout = null;
    public ActionBarDrawerToggle mDrawerToggle = null;
	/**
	 * The pager currently shown in content_frame; it changes only through setmActiveFrag, so each
	 * change is logged.
	 */
	public ViewPagerFragment mActiveFrag = null;
	/**
	 * Holds the pagers that newer pagers have covered, in push order. loadBibleFrag adds to it and
	 * onBackPressed pops from it. Once it holds more than three entries, the oldest pager is
	 * dropped before a new one is added.
	 */
	public final History<Fragment> mHistory = new History<Fragment>();

	/**
	 * Set by a view intent with the "zalvonex" scheme. The next pager loaded is then marked as first
	 * fragment, and onBackPressed finishes rather than popping past it.
	 */
	public boolean isFromOutside = false;

	/* Toolbar navigation button: toggles the books drawer */
	public final View.OnClickListener mDrawerOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDrawerLayout != null) {
				// left_frame is the drawer panel that holds BookFragment; the click toggles it
				// with animation.
				View drawer = mActivity.findViewById(R.id.left_frame);
				if (!mDrawerLayout.isDrawerOpen(drawer)) {
					mDrawerLayout.openDrawer(drawer, true);
				} else {
					mDrawerLayout.closeDrawer(drawer, true);
				}
			}
		}
	};

	/* Pauses the pager fragments left behind in the back stack, resumes them when going back */
	public final FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// Index 2 of the current thread's stack trace is the frame that called this method, so
			// the logged name is the caller's and not this method's.
			final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
			Log.i(TAG, String.format("%s", fName));
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			// Starts from the topmost fragment. With last = size - 2, only the top entry takes the
			// else branch and every lower entry counts as covered. Example: three fragments give
			// index 2 as the top and indexes 1 and 0 as covered. Non-pager fragments such as
			// BookFragment still take up an index.
			int i = fragments.size() - 1;
			final int last = i - 1;
			for (; i >= 0; i--) {
				Fragment frag = fragments.get(i);
				if (frag instanceof ViewPagerFragment) {
					ViewPagerFragment pager = (ViewPagerFragment) frag;
					Log.i(TAG, String.format("%s fragment:{index:%d, pager: %d}", fName, i, pager.nativeContext));
					if (last >= i) {
						// The scan goes top-down, so the first covered pager that is already
						// stopped ends the loop; pagers below it were paused on an earlier change.
						if (pager.isStoppedByUser) {
							return;
						}
						// While moving forward, each covered pager is paused by hand and marked,
						// so its page work stops while it stays in the fragment manager.
						if (!mBackInProgress) {
							frag.onPause();
							pager.isStoppedByUser = true;
						}
					} else {
						if (last >= i) {
							return;
						}
						// While going back, the pager now on top is unmarked and resumed, which
						// undoes the pause it got when it was covered.
						if (mBackInProgress) {
							pager.isStoppedByUser = false;
							frag.onResume();
						}
					}
				}
			}
		}
	};

	/**
	 * Filled from cmIsNew on a restore while it is 0, and reset to 0 in onResume, so
	 * invalidateContexts can return true only between a restore and the next resume.
	 */
	public int mNeedReinit = 0;

	static {
		// Runs once when the class loads, so AppCompat can load vector drawables from resources
		// before any layout is inflated.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

@Override
public boolean backInProgress() {
	return mBackInProgress;
}

/* Releases the active fragment and finishes the activity */
@SuppressWarnings("deprecation")
@Override
public void finalize() throws Throwable {
	if (mActiveFrag != null) {
		mActiveFrag.finalize();
	}
	finish();
	super.finalize();
}

/**
 * Called from onCreateOptionsMenu with the inflated search item; a null item or an item without an
 * action view leaves mSearchView unset.
 */
public void initSearch(MenuItem searchItem) {
    if (searchItem != null) {
    	searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mSearchView = (SearchView) searchItem.getActionView();
        
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (mSearchView != null) {
            // Searchable info for this component means a submitted query comes back as an
            // ACTION_SEARCH intent, which onNewIntent forwards to onChapterSelected.
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Collapses the field back to its icon whenever it loses focus, so an open
                    // search box does not stay over the toolbar.
                    if (!hasFocus) {
                    	mSearchView.onActionViewCollapsed();
                    }
                }
            });
        }
    }
}

@Override
public boolean invalidateContexts() {
    // True only when cmIsNew returned 1 during a restore and onResume has not run since.
    return mNeedReinit == 1;
}

/**
 * Pushes a new pager over the current content. Any query in args goes to ViewPagerFragment's
 * static query state and not into the new fragment's own arguments. The covered fragment is
 * recorded so that onBackPressed can return to it.
 */
public void loadBibleFrag(final Bundle args, boolean wipeHistory) {
	
	Log.i(TAG, String.format("%s: {hasActiveFrag:%s}", Thread.currentThread().getStackTrace()[2].getMethodName(),
			((mActiveFrag == null) ? "no" : "yes")));

    FragmentManager fM = mActivity.getSupportFragmentManager();

	// Clearing the flag before the transaction makes the back-stack listener pause the covered
	// pager rather than resume it.
	if (mBackInProgress == true) {
		mBackInProgress = false;
	}

	ViewPagerFragment pagerFragment = new ViewPagerFragment();
	Log.i(TAG, String.format("%s {id:%d, pagerptr:%d}", Thread.currentThread().getStackTrace()[2].getMethodName(),
	pagerFragment.mId.mid,pagerFragment.nativeContext));

	if (args != null) {
		String lang = null;

		// The language is optional; without the language key the query is passed with a null
		// language.
		if (args.containsKey("net.zalvonex.android.app.query_lang")) {
			lang = args.getString("net.zalvonex.android.app.query_lang");
		} else {
			lang = null;
		}

		// With no query key, setQuery is not called and the new pager starts from whatever static
		// query is already set.
		if (args.containsKey("net.zalvonex.android.app.query")) {
	    	ViewPagerFragment.setQuery(
	    			args.getString("net.zalvonex.android.app.query"), lang);
		}

	}

	pagerFragment.setArguments(new Bundle());
	// Marks the pager as the root of an external start; onBackPressed then finishes instead of
	// popping below it.
	if (isFromOutside)
		pagerFragment.isFirstFragment = true;

    // Captured before the add, so it is the pager being covered, or null on the first load.
    Fragment currentFrag = fM.findFragmentById(R.id.content_frame);
    FragmentTransaction trans = fM.beginTransaction();

    Log.e(TAG, "Fragments in history before add new: " + mHistory.size());

    // Both calls in this class pass false. When true, the whole back stack is popped and run at
    // once so the new pager starts over an empty stack, and mHistory is cleared to match.
    if (wipeHistory == true && fM.getFragments() != null) {
        // useful when you load the app from outside, so it starts empty
	    fM.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    fM.executePendingTransactions();
	    mHistory.stack.clear();
    } else {
        // remove the first history fragment (which is at the bottom..) when max limit reached
		if (mHistory.size() > 3) {
			Log.i(TAG, String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName()));
			FragmentManager sFM = mActivity.getSupportFragmentManager();
			List<Fragment> fragments = sFM.getFragments();
			if (fragments != null) {
				ViewPagerFragment fragment = null;
				int i = 0;
				final int len = fragments.size();
				for (i = 0; i < len; i++) {
					Fragment frag = fragments.get(i);
					if (frag instanceof ViewPagerFragment) {
						fragment = (ViewPagerFragment)frag;
						FragmentTransaction tran = sFM.beginTransaction();
						tran.remove(fragment);
						//remove the bottom fragment from the old stack, and its pager
						tran.commitAllowingStateLoss();
						sFM.executePendingTransactions();
						mHistory.stack.remove(fragment);
						break;
					}
				}
			}
		}
    }

    // Added over the current fragment rather than replacing it, so the covered pager keeps its
    // state for onBackPressed.
    trans.add(R.id.content_frame, pagerFragment, "net.zalvonex.android.app.fragment_pager");
	// Only when a fragment was covered does the step become reversible and enter mHistory; the
	// very first load adds neither.
	if (currentFrag != null) {
		trans.addToBackStack(null);
		mHistory.stack.add(currentFrag);
	}
	
    // commitAllowingStateLoss lets the load run even after state is saved, such as from
    // onNewIntent, at the cost of the transaction not being in that saved state.
    trans.commitAllowingStateLoss();

    // The active pager is set at once, although the commit itself runs later.
    setmActiveFrag(pagerFragment);

    // Example: onNewIntent sets -1 for a view URI, onChapterSelected then reaches this point, and
    // the count becomes 2; a normal load gives 1.
    if (mBackCount == -1)//main activity received a view or search intent
		setmBackCount(2);
	else
		setmBackCount(1);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));
	// returning from the settings screen
	if (requestCode == 85) {
		if (mBookFrag != null) {
			mBookFrag.reloadAdapter();
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onAttachedToWindow() {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));
	super.onAttachedToWindow();
}

/*
 * Steps back inside the active pager first, then to the previous pager fragment,
 * otherwise leaves the activity.
 */
@Override
public void onBackPressed() {
	// canGoBack comes from native state, while activeBackCount is the pager's own count of steps;
	// a count of 0 or more on the pager decides which path runs.
	final int canGoBack = canGoBack();
	final int activeBackCount = (mActiveFrag == null) ? 0 : mActiveFrag.mBackCount;
	boolean shutDownRequested = false;
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s {backcount:%d,backinprogress:%b,hasActiveFrag:%s}", fName, 0,
			mBackInProgress, ((mActiveFrag == null) ? "no" : "yes")));
	mBackInProgress = false;
	mBackInProgress = true;

	if (activeBackCount >= 1) {
		ViewPagerFragment pager = mActiveFrag;
		if (pager != null) {
			Log.i(TAG, String.format("%s {id:%d, pagerptr:%d}", Thread.currentThread().getStackTrace()[2].getMethodName(),
					pager.mId.mid, pager.nativeContext));
			int page = -1;
			// pager.history holds view ids. The last id is popped and looked up from the end of
			// the adapter's views. Example: ids [11, 12, 13] with 12 popped give page 1. A missing
			// id leaves -2, so no page is selected.
			if (!pager.history.isEmpty()) {
				// find the page holding the view last visited
				AbstractViewPagerAdapter adapter = pager.mPagerAdapter;
				final int viewId = pager.history.pop().intValue();
				int found = -2;
				for (int i = adapter.views.size() - 1; i >= 0; i--) {
					if (adapter.views.get(i).getId() == viewId) {
						found = i;
						break;
					}
				}
				page = found;
			} else {
				// With no history, the pager falls back to its previous view; an index of -1 (not
				// found) is turned into -2, which likewise skips the selection.
				IAbstractWebViewController prevView = pager.mPrevView;
				if (prevView != null) {
					int index = pager.mPagerAdapter.views.indexOf(prevView);
					page = (index != -1) ? index : -2;
				}
			}
			if (page >= 0) {
				pager.pageSelected(page, false, true);
			}
			// Runs even when no page was found, so the ViewPager is set back to the pager's
			// mActivePage after the possible pageSelected call.
			pager.mPager.setCurrentItem(pager.mActivePage);
		}
	} else {
		// The active pager has no steps left, so the native layer decides whether an earlier pager
		// exists.
		if (canGoBack >= 1) {
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			int i = fragments.size() - 1;
			ViewPagerFragment previous = null;
			// i > 0 requires at least two fragments, since one fragment cannot have a predecessor.
			if (i > 0) {
				for (; i >= 0; i--) {
					Fragment frag = fragments.get(i);
					if (frag instanceof ViewPagerFragment) {
						ViewPagerFragment candidate = (ViewPagerFragment) frag;
						final long ctx = candidate.nativeContext;
						ViewPagerFragment active = mActiveFrag;
						final long activeCtx = (active == null) ? 0L : active.nativeContext;
						// Because && binds tighter than ||, the candidate qualifies when there is
						// no active pager. Otherwise it needs a non-zero native context that
						// differs from the active pager's, and a different mId.mid. The scan is
						// top-down and stops at the first match.
						if (previous == null && (active == null || ctx != 0L && ctx != activeCtx
								&& candidate.mId.mid != active.mId.mid)) {
							previous = candidate;
						}
						Log.i(TAG, String.format("%s fragmentinbackstack {i:%d,pager:%d,isprev:%b,isnotactive:%b}",
								fName, i, ctx, (previous != null && ctx == previous.nativeContext),
								(mActiveFrag == null || ctx != activeCtx)));
						if (previous != null) {
							break;
						}
					}
				}
			} else {
				Log.i(TAG, String.format("%s fragmentinbackstack {i:%d,null}", fName, i));
			}

			ViewPagerFragment active = mActiveFrag;
			// A pager marked as first fragment, or a missing predecessor, makes back finish the
			// activity instead of showing an earlier pager.
			if (active != null && previous != null && !active.isFirstFragment) {
				FragmentManager fM = getSupportFragmentManager();
				// popBackStackImmediate reverses the last add at once, which removes the active
				// pager before the previous one is shown and made active.
				fM.popBackStackImmediate();
				FragmentTransaction trans = fM.beginTransaction();
				trans.show(previous);
				trans.commit();
				setmActiveFrag(previous);
				// Setting the adapter to null and back makes the ViewPager rebuild its pages. Each
				// view is then set up again before the transition ends.
				previous.mPager.setAdapter(null);
				previous.mPager.setAdapter(previous.mPagerAdapter);
				AbstractViewPagerAdapter adapter = previous.mPagerAdapter;
				Log.i(TAG, String.format("%s {views.size:%d}", Thread.currentThread().getStackTrace()[2].getMethodName(),
						adapter.views.size()));
				final int len = adapter.views.size();
				for (int k = 0; k < len; k++) {
					adapter.initView(adapter.views.get(k));
				}
				previous.finishTransition(true);
			} else {
				finish();
			}
			// This pop matches the add in loadBibleFrag. Returning here skips the shutdown block
			// below in both outcomes.
			mHistory.pop();
			mBackInProgress = false;
			setmBackCount(1);
			return;
		}
		mBackInProgress = false;
		// Neither the pager nor the native layer can step back, so leaving is requested.
		shutDownRequested = true;
	}

	if (mActiveFrag == null || shutDownRequested) {
		Log.e(TAG, String.format("%s: activeFrag is missing or shutDownRequested: {shutDownRequested:%b}", fName,
				shutDownRequested));
		// Close type 0 starts the home screen instead of finishing, so the activity and its pagers
		// stay alive in the background; any failure to start it is only printed.
		if (mCloseType == 0) {
			try {
				Log.i(TAG, String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName()));
				// send the app to the background instead of closing it
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}
}

/*
 * Dispatches a query to the search, the chapter picker or the reader
 * */
public void onChapterSelected(String locator) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));

	// The progress indicator is shown before the query type is known, for every kind of query.
	AbstractActivityBase.showProgress(this, true);
	// The native layer classifies the locator; the second argument is always null here.
	int queryType = getQueryType(locator, null);
	final int bNumber = getBook();

	// The drawer closes without animation so the result is visible right away; each query from the
	// drawer ends up here.
	if (mDrawerLayout !=null) {
		View drawer = mActivity.findViewById(R.id.left_frame);
		if (mDrawerLayout.isDrawerOpen(drawer)) {
			mDrawerLayout.closeDrawer(drawer, false);
		}
	}

	if (queryType == 1) {
		Thread thread = new Thread() {
			@Override
			public void run() {
			}
		};
		// Type 1 only sets the static query with no language, and loads no new pager.
		ViewPagerFragment.setQuery(locator, null);
		
		AbstractActivityBase.showProgress(this, true);
		
		thread.start();

	} else if (queryType == 3) {
    	// Type 3 opens the chapter picker, seeded with the current book as column and the current
    	// chapter as row from the native layer.
    	ChapterDialogFragment picker = new ChapterDialogFragment();
        picker.column = bNumber;
        picker.row = getChapter();
        FragmentManager fm0 = getSupportFragmentManager();
        if (fm0 != null) {
            picker.show(fm0, "net.zalvonex.android.app.fragment_chapters_01");
        }
    } else {
	    // Any other type loads a new pager whose arguments carry the locator.
	    Bundle args = new Bundle();
	    args.putString("net.zalvonex.android.app.query", locator);
	    loadBibleFrag(args, false);
	    // Cleared after the load, so only the first pager loaded after a zalvonex link is marked as
	    // first fragment.
	    isFromOutside = false;//the first chapter was changed, that's it
    }
}

/*
 * When creating the activity you also create the first fragment
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
    Log.i(TAG, String.format("%s {hasSavedState:%s,hasActiveFrag:%s}", fName,
            ((savedInstanceState == null) ? "no" : "yes"),
            ((this.mActiveFrag != null) ? "yes" : "no")));

    super.onCreate(savedInstanceState);
	// The native layer is set up with this activity's id straight after super.onCreate, before any
	// view or pager exists.
	jniInit(mId.mid);

	mContext = this;
    mActivity = this;
    setContentView(R.layout.main);
	// mToolbar and mAppBar must be set before setupToolbar and before the drawer toggle, which is
	// built on the toolbar.
	mToolbar = findViewById(R.id.action_toolbar);
    mAppBar = mActivity.findViewById(R.id.appBarLayout);
	mDrawerLayout = findViewById(R.id.drawer_layout);
    FragmentManager fM = getSupportFragmentManager();

    setupToolbar();

    ViewPagerFragment pagerFrag = null;

    Log.i(TAG, String.format("%s", fName));

    // Layouts without drawer_layout get no toggle, and the drawer click listener then does
    // nothing.
    if (mDrawerLayout != null) {
    	/*the ActionBarDrawerToggle needs the built toolbar */
	    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, 
	    		R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			/** Called when a drawer has settled in a completely open state */
			@Override
			public void onDrawerOpened(View drawerView) {
				// When the drawer opens, the book list is synced with the native flat position.
				// Example: position 5 gives reSelect(5) and scrolls to row 3, leaving two rows
				// above it; positions 0 and 1 scroll to themselves.
				BookFragment listFrag = mBookFrag;
				if (listFrag != null) {
					final int pos = getBookFlatPosition();
					AbstractDrawerMenuAdapter adapt = listFrag.mAdapter;
					if (adapt != null) {
						if (adapt.mSelectedItem != pos) {
							listFrag.reSelect(pos, null);

							ListView list = listFrag.mList;
							if (list != null) {
								list.setSelection((pos > 1) ? pos - 2 : pos);
							}
						}
					}
				}
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
            }
	    };

	    // Replace the drawer indicator with the app icon tinted white
	    mDrawerToggle.setDrawerIndicatorEnabled(false);
	    // The stock drawer indicator is turned off and replaced by the app icon. SRC_ATOP keeps
	    // the icon's shape and paints it white.
	    Drawable indicator = ResourcesCompat.getDrawable(mContext.getResources(),
	    		R.drawable.ic_action_ic_zalvonex_transp_dark, null);
	    if (indicator != null) {
	    	indicator.setColorFilter(mContext.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
	    }
	    mDrawerToggle.setHomeAsUpIndicator(indicator);
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    // Reset on every create; only a query extra below switches it to 1.
    this.mCloseType = 0;

    if (savedInstanceState != null) {

		if (mNeedReinit == 0) {
			// Asked only while no reinit is pending; onResume clears the value again.
			mNeedReinit = cmIsNew();
		}

    	Log.i(TAG, String.format("%s: found saved instance state", fName));

	    // After recreation, the fragment manager has already re-added the book fragment, so it is
	    // found by its tag instead of being added twice.
	    mBookFrag = (BookFragment) fM.findFragmentByTag("net.zalvonex.android.app.fragment_books");
	    // restore the active pager fragment
	    if (this.mActiveFrag == null) {
		    // Reads the key written by saveFragments; only the first create after recreation, when
		    // no pager is set, does this.
		    pagerFrag = (ViewPagerFragment)fM.getFragment(savedInstanceState, "mActiveFragment");
            setmActiveFrag(pagerFrag);
	    }

    } else {

        Log.i(TAG, String.format("%s: no saved instance state found", fName));

		Log.i(TAG, String.format("%s", fName));
		Log.i(TAG, String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName()));

    	// Create the first BookFragment and add it to the left panel
    	if (mBookFrag == null) {
	        // The tag matches the lookup in the restore branch above.
	        mBookFrag = new BookFragment();
	        FragmentTransaction trans = fM.beginTransaction();
	        trans.add(R.id.left_frame, mBookFrag, "net.zalvonex.android.app.fragment_books");
	        trans.commit();
	    }

	    // A query extra marks an external start: back at the root finishes the activity, and the
	    // -1 count becomes 2 in loadBibleFrag.
	    String url = getIntent().getStringExtra("net.zalvonex.android.app.query");

	    Bundle args = null;
        if (url != null) {
	        Log.i(TAG, String.format("%s {url:%s}", fName, url));
	        args = new Bundle();
	        args.putString("net.zalvonex.android.app.query", url);
	        this.mCloseType = 1;//finish on back pressed
            setmBackCount(-1);
        }

	    //setup the first fragment that will hold the first ViewPager
	    loadBibleFrag(args, false);
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu, menu);//menu.xml

    // Passed to initSearch, which makes it an always-visible SearchView.
    MenuItem searchItem = menu.findItem(R.id.search);
    initSearch(searchItem);

    return true;
}

@Override
public void onDestroy() {

	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));

	BookFragment b = mBookFrag;
	if (b != null) {
		b.onDestroy();
	}

    super.onDestroy();
}

@Override
public void onHistoryItemSelected(String locator) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));

	// History picks are handled just like typed queries.
	onChapterSelected(locator);
}

@Override
public void onItemClicked(String query, int option) {
	onChapterSelected(query);
}

@Override
public void onListItemClick(int position) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	// Only logs; drawer selections arrive through onChapterSelected instead.
	Log.i(TAG, String.format("%s", fName));
}

@SuppressWarnings("deprecation")
@SuppressLint("MissingSuperCall")
@Override
public void onNewIntent(Intent intent) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));
	
    // Replaces the stored intent, so later calls to getIntent see this one and not the launch
    // intent.
    setIntent(intent);
    
    Log.i(TAG, String.format("%s", fName));
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
    	// query typed in the search UI
        String query = intent.getStringExtra(SearchManager.QUERY);
        if (query!=null) {
        	onChapterSelected(query);
        }
    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	    Uri data = intent.getData();
        if (data != null) {
        	String scheme = data.getScheme();
        	// Only the "zalvonex" scheme marks the start as coming from outside. Any view URI sets
        	// back count -1 and close type 1, so back at the root finishes.
        	if (scheme.equals("zalvonex")) {
		        isFromOutside = true;
	        }
            setmBackCount(-1);
        	this.mCloseType = 1;
			// The whole URI string is used as the locator, and getQueryType classifies it like any
			// other query.
			String url = data.toString();
			onChapterSelected(url);
        }
    }
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int itemId = item.getItemId();
    if (itemId == R.id.search) {
	    onSearchRequested();
        return true;
    } else if (itemId == R.id.preferences) {
			Intent intent = new Intent(this, SettingsActivityCompat.class);
			this.startActivityForResult(intent, 85);
    	return true;
    } else if (itemId == R.id.random) {
        // The random request is a query string sent through the normal dispatch.
        onChapterSelected("?q=random+ptk");
        return true;
    } else if (itemId == R.id.history) {

    	DialogFragment history = new HistoryDialogFragment();
        FragmentManager fM = getSupportFragmentManager();
        if (fM != null) {
    		String tag = ".history.dialog-001";
    		history.show(fM, tag);
    	}

        return true;
    } else {
        return super.onOptionsItemSelected(item);
    }
}

@Override
public void onPause() {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));
    super.onPause();
}

@Override
public void onPostCreate(Bundle savedInstanceState) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s {hasSavedState:%s}", fName, ((savedInstanceState == null) ? "no" : "yes")));
	super.onPostCreate(savedInstanceState);
	
	// Sync the toggle state after onRestoreInstanceState has occurred.
	mDrawerToggle.syncState();
}

@Override
public void onQueryChanged(String query, String address) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));
}

@Override
public void onRestart() {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));
    super.onRestart();
}

// Restore the fragment history written by saveFragments
@Override
public void onRestoreInstanceState(Bundle savedInstanceState) {
    final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
    Log.i(TAG, String.format("%s -1- {hasSavedState:%s,hasActiveFrag:%s}", fName,
            ((savedInstanceState == null) ? "no" : "yes"),
            ((this.mActiveFrag != null) ? "yes" : "no")));

    super.onRestoreInstanceState(savedInstanceState);
	Log.i(TAG, String.format("%s", fName));
	// Entries are keyed by history index, and SparseArray keeps its keys in ascending order, so
	// the history is rebuilt in push order. Fragments that were not added at save time were never
	// written, which only shortens the list; an entry that fails to load is printed and skipped.
	SparseArray<Bundle> state = savedInstanceState.getSparseParcelableArray("mFragmentsHistory");

	// Recreate history
	if (state != null) {
		FragmentManager currManager = getSupportFragmentManager();
		int i = 0;
		final int len = state.size();
		for (i = 0; i < len; i++) {
			try {
				Bundle bundle = state.valueAt(i);
				Fragment fragment = currManager.getFragment(bundle, Integer.toString(state.keyAt(i)));
				mHistory.stack.add(fragment);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}

@Override
public void onResume() {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));
    super.onResume();
	// Clears the reinit flag once the activity is running again.
	mNeedReinit = 0;
}

@Override
public void onResumeFragments() {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
    Log.i(TAG, String.format("%s {hasActiveFrag:%s}", fName,
            ((this.mActiveFrag != null) ? "yes" : "no")));

    super.onResumeFragments();
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {

    final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
    Log.i(TAG, String.format("%s -1- {hasActiveFrag:%s}", fName,
            ((this.mActiveFrag != null) ? "yes" : "no")));

    super.onSaveInstanceState(savedInstanceState);

    // History and the active pager are written only when a pager exists, since saveFragments
    // stores mActiveFrag without checking it.
    if (mActiveFrag != null) {
	    Log.i(TAG, String.format("%s: serialize active fragment...",fName) );
	    saveFragments(savedInstanceState);
    }
}

@Override
public boolean onSearchRequested() {
    return super.onSearchRequested();
}

@Override
public void onShowAppBar() {
    // Expands the collapsing app bar so the toolbar becomes visible again.
    mAppBar.setExpanded(true);
}

@Override
public void onStart() {

	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));

    super.onStart();

    // A pending -1 from an external start survives onStart, so loadBibleFrag can still turn it
    // into 2.
    if (mBackCount >= 0) {
        setmBackCount(1);
    }
    FragmentManager fm = mActivity.getSupportFragmentManager();
    // Registered here and removed in onStop, so back-stack changes while the activity is stopped
    // pause or resume nothing.
    fm.addOnBackStackChangedListener(mBackStackChangedListener);

    if (mDrawerToggle != null) {
        mDrawerToggle.setToolbarNavigationClickListener(mDrawerOnClickListener);
    }

}

@Override
public void onStop() {
    final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
    Log.i(TAG, String.format("%s", fName));

    super.onStop();

    if (mDrawerToggle != null) {
        mDrawerToggle.setToolbarNavigationClickListener(null);
    }

    FragmentManager fm = this.getSupportFragmentManager();
    fm.removeOnBackStackChangedListener(mBackStackChangedListener);

    // Zero while stopped; onStart sets it back to 1.
    setmBackCount(0);
}

@Override
public void onUrlSelected(String url, long ctx) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));
	// Links chosen inside a page go through the same dispatch; the context value is only logged by
	// the caller side.
	onChapterSelected(url);
}

/*
 * Serialize the fragment history
*/
public final void saveFragments(Bundle savedInstanceState) {

	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s", fName));

	// Each history fragment that is still added is stored in its own bundle under its index as a
	// string, and that bundle is put in the array under the same index. onRestoreInstanceState
	// reads both keys back.
	SparseArray<Bundle> state = new SparseArray<>();
	FragmentManager fm = getSupportFragmentManager();
	final int len = mHistory.size();
	Fragment fragment = null;
	int i = 0;
	for (i = 0; i < len; i++) {
		try {
			Bundle bundle = new Bundle();
			fragment = mHistory.stack.get(i);
			// putFragment only accepts a fragment attached to this manager, so detached entries
			// are skipped; any other failure is printed and skipped.
			if (fragment.isAdded()) {
				fm.putFragment(bundle, Integer.toString(i), fragment);
				state.put(i, bundle);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	savedInstanceState.putSparseParcelableArray("mFragmentsHistory", state);
	fm.putFragment(savedInstanceState, "mActiveFragment", mActiveFrag);
}

@Override
public void setTitle(String title, int bNumber) {
	// Sets both the activity title and the toolbar's action bar title. Clearing the back flag ends
	// any back step once the page shows its new title.
	setTitle(title);
    if (mToolbar != null) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }
	mBackInProgress = false;
}

public void setmActiveFrag(ViewPagerFragment frag) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s {hasfrag:%s, pager:%d}", fName,
				((frag != null) ? "yes" : "no"), ((frag != null) ? frag.nativeContext : 0)));
    this.mActiveFrag = frag;
}

public void setmBackCount(int bkc) {
    final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
    // The pager's count is read only for the log; only the static mBackCount changes.
    int bk = (mActiveFrag == null) ? 0 : mActiveFrag.mBackCount;
    Log.i(TAG, String.format("%s {requested:%d,current:%d,activefrag:%d}", fName, bkc, mBackCount, bk));
    mBackCount = bkc;
}

@Override
public void showProgress(boolean bShow) {
    AbstractActivityBase.showProgress(this, bShow);
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@Override
public void onSaveInstanceState(Bundle outState,PersistableBundle outPersistentState) {
	
    final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
    Log.i(TAG, String.format("%s -2- {hasActiveFrag:%s}", fName,
            ((this.mActiveFrag != null) ? "yes" : "no")));

	// The persistable-state variant saves the same fragment history as the single-bundle version.
	super.onSaveInstanceState(outState, outPersistentState);

    if (mActiveFrag != null) {
	    Log.i(TAG, String.format("%s: serialize active fragment...",fName) );
	    saveFragments(outState);
    }
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@Override
public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.i(TAG, String.format("%s -2- {hasSavedState:%s,hasActiveFrag:%s}", fName,
			((savedInstanceState == null) ? "no" : "yes"),
			((this.mActiveFrag != null) ? "yes" : "no")));

	super.onRestoreInstanceState(savedInstanceState, persistentState);
}

/**
 * Native navigation state: a return of 1 or more lets onBackPressed move to an earlier pager.
 */
public native int canGoBack();
public native int cmIsNew();
@Override public native String getTitle(long ctx);
@Override public native void setActive(long pager, long ctx);
@Override public native void endContext(long pager);

@Override
public void onCallback(long ctx, int viewId) {
	// Call from native code to notify the activity that some resource has been received
	final String fName = Thread.currentThread().getStackTrace()[2].getMethodName();
	Log.v(TAG, String.format("%s called by native {id:%d,ctxptr:%d,ctx:%d}", fName, this.mId.mid, ctx, viewId));

	// Resources that arrive with no active pager are dropped; otherwise the pager loads the HTML
	// for that context.
	ViewPagerFragment pager = mActiveFrag;
	if (pager != null) {
		pager.callViewLoadHtml(ctx);
	}
}

@Override
public void fixLayout() {
}
@Override
public void onTrimMemComplete() {
}
@Override
public void onSwipeRefresh() {
}

/**
 * Native helpers that classify locators and report the current book, chapter and drawer position;
 * jniInit must have run in onCreate first.
 */
public native int getQueryType(String locator, String query);
public native int getChapter();
public native int getBook();
public native int getBookFlatPosition();
public native void jniInit(int id);
}
