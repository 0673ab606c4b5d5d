/*
 * Base activity that finds and sets up the toolbar, app bar and progress bar, and keeps the
 * requested night/day uiMode when a configuration override is applied. It routes the heavier
 * memory-trim levels to the subclass's onTrimMemComplete, and it gives empty defaults for the
 * IViewListener callbacks. Subclasses call setupToolbar after their layout is set, because the
 * lookups use findViewById on the current content.
 */
package net.zalvonex.android.mabase;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

abstract public class AbstractActivityBase
extends AppCompatActivity 
implements IViewListener
{
	/*
	 * 
	 * Members
	 * 
	 */
	public static final String TAG = AbstractActivityBase.class
			.getSimpleName();
	/**
	 * These view fields are filled lazily by setupToolbar and stay null when the layout lacks the
	 * matching id.
	 */
	public Toolbar       mToolbar        = null;
	public AppBarLayout  mAppBar         = null;
	public ProgressBar   mProgress       = null;

    /*
     * 
     * Methods
     * 
     */
	public void 
	setupToolbar()
	{
		// Each lookup runs only while its field is still null, so a later call keeps views already
		// found or assigned.
		if(mAppBar == null)
		{
			mAppBar = findViewById(R.id.appBarLayout);
		}
		if(mToolbar == null)
		{
			mToolbar = findViewById(R.id.action_toolbar);
		}
		if(mProgress == null)
		{
			mProgress = findViewById(R.id.toolbar_progress);
		}
		if(mToolbar != null)
		{
			// Registers the toolbar as the support action bar, so menu and title calls on the
			// action bar go to it.
			getDelegate().setSupportActionBar(mToolbar);
			mToolbar.setBackgroundResource(R.color.colorPrimary);
		}
		if(mAppBar != null)
		{
			mAppBar.setExpanded(true);
		}
		if(mProgress != null)
		{
			// Starts with the progress bar hidden through the null-safe static helper.
			showProgress(this, false);
		}
	}
	
	@Override
	public void
	onSwipeRefresh()
	{
	}

	@Override
    public void 
	applyOverrideConfiguration(Configuration overrideConfiguration) 
    {
      if (overrideConfiguration != null) 
      {
        // setTo copies every field, including uiMode, from the base configuration. The requested
        // uiMode is therefore saved first and put back afterwards. For example, a night-mode
        // override survives while all other fields follow the base resources.
        int uiMode = overrideConfiguration.uiMode;
        overrideConfiguration.setTo(this.getBaseContext().getResources().getConfiguration());
        overrideConfiguration.uiMode = uiMode;
      }
      super.applyOverrideConfiguration(overrideConfiguration);
    }

	@Override
	public boolean 
	appIsDebuggable()
	{
		// The debuggable bit is tested in the application flags, so the result is true only for
		// builds marked debuggable.
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	@Override
	public boolean 
	invalidateContexts()
	{
		return false;
	}
	
	abstract public void
	onTrimMemComplete();
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
    }
	
	/*
	 * (non-Javadoc)
	 * @see android.content.ComponentCallbacks2#onTrimMemory(int)
	 *  
	 *  On the background, moderate and complete levels the memory is
	 *  released through onTrimMemComplete().
	 */
	@Override
	public void onTrimMemory(int level) 
	{
		// Only BACKGROUND, MODERATE and COMPLETE reach onTrimMemComplete. The RUNNING_* levels,
		// UI_HIDDEN and any unlisted level only fall through to the super call.
		switch (level) 
		{
        case TRIM_MEMORY_RUNNING_MODERATE:
        case TRIM_MEMORY_RUNNING_LOW:
        case TRIM_MEMORY_RUNNING_CRITICAL:
        	break;
        	
        case TRIM_MEMORY_UI_HIDDEN:
        	break;
        	
        case TRIM_MEMORY_BACKGROUND:
        case TRIM_MEMORY_MODERATE:
        case TRIM_MEMORY_COMPLETE:
        	onTrimMemComplete();
        	break;
        	
        default:
        	break;
        }	
		
		// Finally call the parent method
	    super.onTrimMemory(level); 
	}
	
	@Override
	public void 
	showProgress(boolean visible) {
	}
	
	public static void 
	showProgress(AbstractActivityBase activity, boolean visible) 
	{
		// Does nothing for a null activity or when no progress bar was found. INVISIBLE hides the
		// bar but keeps its layout space.
		if(activity != null && activity.mProgress != null)
		{
			if(visible)
			{
				activity.mProgress.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.mProgress.setVisibility(View.INVISIBLE);
			}
		} 
	}
	
	/**
	 * Called by native code.
	 * 
	 * @param nativeContext native context pointer
	 * @param viewId context value
	 */
	public void 
	onCallback(long nativeContext, int viewId)
	{
		// Reads the calling method's name from the current stack trace. It casts this to
		// AbstractBaseActivity to reach mId, so the activity must be of that subclass or a
		// ClassCastException is thrown.
		String line = String.format("%s called by native {id:%d,ctxptr:%d,ctx:%d}", 
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				((AbstractBaseActivity) this).mId.mid, nativeContext, viewId);
	}


	@Override
    public void 
	onUrlSelected(String path, long contextPtr)
    {
    }
	
	@Override
	public void 
	onQueryChanged(String title, String search)
	{
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.zalvonex.android.mabase.IViewListener#onShowAppBar()
	 */
	@Override
	public void onShowAppBar()
	{
	}
}
