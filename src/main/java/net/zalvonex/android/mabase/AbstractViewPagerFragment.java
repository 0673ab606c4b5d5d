package net.zalvonex.android.mabase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Base fragment that hosts a ViewPager of web view controllers. It keeps a history of previously
 * active page ids and grows the pager at either end as the user reaches its first or last page.
 */
public abstract class AbstractViewPagerFragment extends AbstractNativeContextFragment {

  public static final String TAG = AbstractViewPagerFragment.class.getSimpleName();

  /**
   * History of the ids of previously active pages.
   */
  public final History<Integer> history = new History<>();

  /**
   * Work posted here always runs on the UI thread, after the current lifecycle or listener
   * callback returns.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public ViewPager mPager = null;
  public Context mContext;

  /**
   * mActiveView holds current context-view.
   * mPrevView holds previous context-view.
   */
  public IAbstractWebViewController mActiveView = null;

  public IAbstractWebViewController mPrevView = null;

  public IFragmentListener mFragmentListener = null;

  public AbstractViewPagerAdapter mPagerAdapter;
  public SearchView mSearchView;
  public IViewListener mViewListener;
  public IViewChangeListener mViewChangeListener;

  /**
   * Mirrors history.size(); every change to history is followed by setmBackCount.
   */
  public int mBackCount = 0;
  public int mActivePage = 0;

  /**
   * Defines if a page has to be added once scrolling has settled:
   * 1 and 3 add a page at the front, 2 and 4 add a page at the end,
   * 3 and 4 additionally remove a page from the opposite end.
   */
  public int mPageLoading;
  /**
   * Page that was current when the last drag began; used to tell a real page change from a drag
   * that settled back.
   */
  public int mScrolledPage = 0;

  public boolean isStoppedByUser = false;
  public boolean isFirstFragment = false;

  public AbstractViewPagerFragment() {
  }

  /**
   * Creates a single page view of the pager.
   */
  public abstract View createPagerView(Context context, ViewGroup parent);

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    /**
     * handle main menu events
     */
    setHasOptionsMenu(true);
  }

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);
    mContext = context;
    // The context must implement all three listener interfaces. A failed cast is rethrown with a
    // message; any other failure is only printed.
    try {
      mViewChangeListener = (IViewChangeListener) context;
      mViewListener = (IViewListener) context;
      mFragmentListener = (IFragmentListener) context;

      mViewListener.showProgress(true);

    }
    catch (ClassCastException e) {
      throw new ClassCastException(
          context + " must implement IViewListener, mViewChangeListener, mFragmentListener");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    /**
     * Re-use an existing view, inflate a new one otherwise.
     */
    View view = getView();
    // With no cached view and no container, this returns null, and the fragment has no UI.
    if (view == null && container != null) {
      view = inflater.inflate(R.layout.view_pager_fragment, container, false);
    }

    /**
     * Keep the saved state of a recreated fragment for onViewCreated.
     */
    if (savedInstanceState != null && savedState == null) {
      savedState = savedInstanceState.getBundle("_state_");
    }

    return view;
  }

  @Override
  public void onViewCreated(View currentView, Bundle savedInstanceState) {

    if (savedState != null) {
      nativeContext = savedState.getLong("mnativeContext");
    }

    // Clearing the native context makes the next addView adopt the context of the first page it
    // creates.
    if (mViewListener != null && mViewListener.invalidateContexts()){
      nativeContext = 0L;
    }

    Parcelable parcelable = null;

    if (savedState != null) {
      parcelable = savedState.getParcelable("savedViewPagerAdapterState");
    }

    boolean pagerCreated = false;
    boolean firstPagePosted = false;

    /**
     * instantiate pager and its adapter, if there is no pager yet
     */
    if (mPager == null) {
      mPageLoading = 0;
      mPager = currentView.findViewById(R.id.pager);
      pagerCreated = true;

      // The adapter is built with the pager's context, so the pager must already exist at this
      // point.
      AbstractViewPagerAdapter adapter = new ViewPagerAdapterImpl(mPager.getContext(), mViewListener);
      mPagerAdapter = adapter;

      if (adapter.parent == null) {
          adapter.parent = mPager;
      }
    }

    /**
     * if the existing pager is re-used, switch control directly
     */
    if (!pagerCreated) {
      finishTransition(mViewChangeListener.backInProgress());
    }

    mPager.setAdapter(mPagerAdapter);

    // With no restored adapter state and no pages, the first page (motion 0) is added in a posted
    // task, which then posts the pages beside it. Otherwise activateCurrentView is posted alone.
    // firstPagePosted keeps activateCurrentView from being posted as well.
    if (parcelable == null) {
      if (mPagerAdapter.getCount() <= 0) {

        firstPagePosted = true;
        mainHandler.post(new AddFirstViewRunnable(this, new InitViewsRunnable(this)));
      }
    }
    else {
      mPagerAdapter.restoreState(parcelable, null);
    }

    if (!firstPagePosted) {
      mainHandler.post(this::activateCurrentView);
    }

    if (savedState != null) {
      mActivePage = savedState.getInt("mActivePage");

      if (history.isEmpty()) {
        if (nativeContext != 0L) {
          ArrayList<Integer> l = savedState.getIntegerArrayList("mHistory");
          if (l != null) {
            if (history.isEmpty()) {
              int size = l.size();
              for (int i = 0; i < size; i++) {
                Integer id = l.get(i);
                history.stack.add(id);
              }
            }
          }
        }
      }

    }

    /**
     * The saved state is not needed any longer.
     */
    this.savedState = null;

    // The back count is taken from the history only when this fragment owns a native context.
    if (nativeContext != 0L) {
      setmBackCount(history.size());
    }

  }

  /**
   * Activates the view of the current page.
   */
  private void activateCurrentView(){
    // Expects a page at mActivePage, which is why the first page is added before this runs.
    mActiveView = (IAbstractWebViewController) mPagerAdapter.getView(mActivePage);
    finishTransition(false);
  }

  /**
   * Makes the active view the current one of the pager and updates title and state.
   */
  public void finishTransition(boolean save) {

    /*
     * There may be no active view, e.g. when all fragments are popped.
     */
    if (mActiveView == null) return;

    long ctxptr = mActiveView.getViewContext();

    try {
      // The listener is told the fragment pointer and the context pointer of the active view
      // before the pager moves to its page.
      mFragmentListener.setActive(nativeContext, ctxptr);

      mActiveView.checkContentLoaded();

      mPager.setCurrentItem(mActivePage);
      mViewChangeListener.setTitle(mViewChangeListener.getTitle(ctxptr), 0);
      saveState(ctxptr, save);

    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {

    super.onViewStateRestored(savedInstanceState);
  }

  /**
   * Stores native context, active page, back count and history, unless a saved state is still pending.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    // If a restored bundle is still pending because onViewCreated has not consumed it, it is
    // written back unchanged. This keeps the earlier state from being lost. Key "_state_" is read
    // back in onCreateView.
    Bundle saveBundle = savedState;
    if (saveBundle == null) {
      saveBundle = new Bundle();
      saveBundle.putLong("mnativeContext", nativeContext);
      saveBundle.putInt("mActivePage", mActivePage);
      saveBundle.putInt("mBackCount", mBackCount);
      saveBundle.putIntegerArrayList("mHistory", history.stack);
    }

    outState.putBundle("_state_", saveBundle);
  }

  @Override
  public void onStart() {

    if (nativeContext != 0L) {
      reloadChanged(nativeContext);
    }

    super.onStart();
  }

  @Override
  public void onResume() {

    try {
      // Registration is skipped while the user has stopped the fragment. onPause removes the
      // listener, so a resume/pause pair leaves at most one registration. A null pager only leads
      // to a printed exception.
      if (!isStoppedByUser) {
        mPager.addOnPageChangeListener(mPageChangeListener);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    super.onResume();
  }

  @Override
  public void onStop() {

    super.onStop();
  }

  /**
   * The page change listener is removed on pause.
   */
  @Override
  public void onPause() {

    try {
      mPager.removeOnPageChangeListener(mPageChangeListener);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    super.onPause();
  }

  @Override
  public void onDestroyView() {

    // With no active view, finishTransition does nothing until activateCurrentView sets one again.
    mActiveView = null;
    if (mPager != null) {
      mPager.setAdapter(null);
    }

    super.onDestroyView();

  }

  @Override
  public void onDetach() {

    // Listeners are dropped on detach; endContext checks for null because it can be called after
    // this.
    mViewChangeListener = null;
    mViewListener = null;
    mFragmentListener = null;

    super.onDetach();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();

  }

  public final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // not needed
    }

    /**
     * Adds (and removes) pages requested by mPageLoading once scrolling to another page has settled.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

      if (state == ViewPager.SCROLL_STATE_DRAGGING) {
        mScrolledPage = mPager.getCurrentItem();
      }

      int motion = mPageLoading;

      // A page is added only once scrolling is idle, a page was requested, and the settled page
      // differs from the one where the drag began.
      if (motion > 0
          && state == ViewPager.SCROLL_STATE_IDLE
          && mScrolledPage != mPager.getCurrentItem()) {
        // Same monitor as the synchronized addView, so adding and removing pages here does not
        // interleave with another addView.
        synchronized (AbstractViewPagerFragment.this) {

          String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

          // Example: motion 3 gives 1 (add at front), motion 4 gives 2 (add at end).
          int viewMotion = motion > 2 ? motion - 2 : motion;

          if (mPagerAdapter != null) {
            View view = addView(viewMotion);
            if (viewMotion == 1) {
              mPagerAdapter.addView(view, 0);
            }
            else {
              mPagerAdapter.addView(view);
            }
            if (motion > 2) {
              // viewMotion 1 removes the last page and 2 removes the first, so the page dropped is
              // always at the end opposite the new one.
              removePage(viewMotion);
            }
          }
          else {
            Log.e(TAG, String.format("%s:Error:pagerAdapter is null!", methodName));
          }

        }

        // Cleared so each request adds at most one page.
        mPageLoading = 0;

      }
    }

    @Override
    public void onPageSelected(int position) {

      pageSelected(position, false, false);
    }
  };

  /**
   * Activates the selected page, updates the history and sets mPageLoading
   * when the first or the last page has been reached.
   */
  public final void pageSelected(int position, boolean saveState, boolean backInProgress) {

    int previousPage = mActivePage;

    if (position == previousPage) {
      return;
    }

    // mActivePage is updated before the state check below, even when that check returns early.
    mActivePage = position;

    try {
      if (mActiveView.getStateId()
          == ((IAbstractWebViewController) mPagerAdapter.views.get(position)).getStateId()) {
        return;
      }
      mPrevView = mActiveView;
      mActiveView = (AbstractWebViewController) mPagerAdapter.getView(mActivePage);
      int listSize = mPagerAdapter.getCount();

      if (previousPage != position) {
        finishTransition(saveState);

        /**
         * only add view to the history, if we are not in backpressed mode
         */
        if (!backInProgress) {
          Integer id = mPrevView.getId();
          history.stack.add(id);
        }
        setmBackCount(history.size());

        mViewChangeListener.fixLayout();
      }

      mPageLoading = 0;
      // Example: with 5 pages, moving back to page 0 gives 3 (add at front, drop last). With 3
      // pages, moving forward to page 2 gives 2 (add at end only). More than 4 pages makes the
      // request also remove one.
      if (previousPage > position && position < 1) {
        mPageLoading = listSize > 4 ? 3 : 1;
      }
      else if (previousPage < position && position == listSize - 1) {
        mPageLoading = listSize > 4 ? 4 : 2;
      }
    }
    catch (Exception e) {
    }

  }

  /**
   * Creates a new pager view. Motion values above 2 are reduced by 2.
   * The first context created becomes the native context of this fragment.
   */
  public final synchronized View addView(int motion) {
    // Motions 3 and 4 reduce to 1 and 2, so callers may pass mPageLoading directly.
    if (motion > 2) {
      motion -= 2;
    }

    View view = mPagerAdapter.createView(mPager);
    IAbstractWebViewController controller = (IAbstractWebViewController) view;

    long ctx = 0L;
    // Only a view without a context gets one, and its motion is set before the context is created.
    if (controller.getViewContext() == 0L) {
      controller.setMotion(motion);
      ctx = controller.setContext();
    }

    // The first non-zero context created becomes the fragment's native context; later ones leave
    // it unchanged.
    if (ctx != 0L && nativeContext == 0L) {
      nativeContext = ctx;
      setmBackCount(history.size());
    }
    return view;
  }

  /**
   * Marks the view with the given context as changed and finishes the transition,
   * if it is the active one.
   */
  public void callViewLoadHtml(long ctx) {
    try {
      // The search runs from the last page to the first. Only the first match is marked changed,
      // and the transition is redone only when that match is the active view.
      int i = mPagerAdapter != null ? mPagerAdapter.getCount() - 1 : -1;
      for (; i >= 0; i--) {
        View view = mPagerAdapter.getView(i);
        long viewContext = ((IAbstractWebViewController) view).getViewContext();
        if (viewContext == ctx) {
          ((IAbstractWebViewController) view).setChanged(true);
          if (viewContext == mActiveView.getViewContext()) {
            finishTransition(false);
          }
          return;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes a page from the pager and its id from the history.
   *
   * @param motion 2 removes the first page, any other value the last one.
   */
  public final void removePage(int motion) {

    int index;
    // Motion 2 removes index 0; any other value removes the last page.
    if (motion == 2) {
      index = 0;
    }
    else {
      index = mPagerAdapter.getCount() - 1;
    }

    View view = mPagerAdapter.getView(index);

    mPagerAdapter.views.remove(index);
    mPagerAdapter.notifyDataSetChanged();
    // Because id is an Integer, stack.remove(id) removes the first entry equal to that id, not the
    // entry at that index.
    Integer id = view.getId();
    history.stack.remove(id);

    setmBackCount(history.size());

    try {
      Runnable removeRunnable = () -> {
        ((IAbstractWebViewController) view).setViewListener(null);
      };
      // The view's listener is unbound and its context ended in a later main-thread pass, after
      // the adapter change has been handled.
      mainHandler.post(removeRunnable);
      mainHandler.post(new DetachContextRunnable(view));
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public abstract void saveState(long contextId, boolean isBack);

  public abstract void reloadChanged(long contextId);

  @Override
  public void endContext(long contextId) {
    // A zero context id and a detached fragment (null listener) are both ignored.
    if (contextId != 0L) {
      if (mFragmentListener != null) {
        mFragmentListener.endContext(contextId);
      }
    }
  }

  public final void setmBackCount(int size) {
    mBackCount = size;
  }

  public final class ViewPagerAdapterImpl extends AbstractViewPagerAdapter {

    public final Context context;
    public final IViewListener listener;

    public ViewPagerAdapterImpl(Context context, IViewListener listener) {
      this.context = context;
      this.listener = listener;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View createView(ViewGroup parent) {
      // Every created page gets the adapter's view listener before it is returned.
      View view = createPagerView(context, parent);
      initView(view);
      return view;
    }

    /**
     * Binds the view listener to the view.
     *
     * @param view The view to bind
     */
    @Override
    public void initView(View view) {
      IAbstractWebViewController wbc = (IAbstractWebViewController) view;
      wbc.setViewListener(listener);
    }

    /**
     * Unbinds the view listener from a removed view.
     *
     * @param container the container of the view
     * @param position  the position of the view
     * @param object    the removed view
     */
    @Override
    public void destroyView(ViewGroup container, int position, View object) {
      IAbstractWebViewController controller = (IAbstractWebViewController) object;
      // Unbinds the listener so a removed page no longer reports to the activity.
      controller.setViewListener(null);
    }
  }

}
