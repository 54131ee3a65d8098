/*
 * Keeps the pages as BaseFragments in one container. The first page is added with no back stack
 * entry, each later page hides the current top and adds itself as a back stack entry, and back
 * pops one entry. Every method reads topPage(), which is the last BaseFragment the fragment
 * manager lists, so each change is executed at once before topPage() is consulted. navigateUp()
 * refreshes the action bar after each change.
 */
package com.welvitor.parent.view;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.welvitor.parent.R;
import com.welvitor.parent.fragment.BaseFragment;

import java.util.List;

/**
 * An activity that holds a stack of pages in R.id.container. A new page goes on top of the
 * others, which stay as they are underneath, hidden; back takes the top page off. The page on top
 * gets onEnter() when it is put there, and the page under it onExit() when the page above it is
 * gone.
 */
public abstract class HostActivity extends AppCompatActivity {

    private static final String TAG = HostActivity.class.getSimpleName();

    /**
     * Main-looper handler shared by post(), so runnables posted from any thread run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the runnable on the main thread.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Puts the page on top of the others; back brings the one under it again.
     */
    public void showPage(final BaseFragment page) {
        FragmentManager manager = getSupportFragmentManager();
        BaseFragment top = topPage();
        // With no page yet, the new one becomes the root: it gets no back stack entry, so there is
        // no up arrow and back leaves the activity.
        if (top == null) {
            manager.beginTransaction().add(R.id.container, page).commitNow();
        } else {
            manager.beginTransaction().hide(top).add(R.id.container, page).addToBackStack(null).commit();
            // Runs the committed transaction now, so topPage() below already returns the new page.
            manager.executePendingTransactions();
        }
        navigateUp();
        // onEnter is posted, so it runs after the current main-thread work, once showPage has
        // returned.
        post(new Runnable() {
            @Override
            public void run() {
                page.onEnter();
            }
        });
    }

    /**
     * Takes every page away and shows this one alone.
     */
    public void showRootPage(BaseFragment page) {
        FragmentManager manager = getSupportFragmentManager();
        // Popping every entry restores the hidden pages, but the root was never on the back stack,
        // so the loop removes whatever BaseFragments remain until topPage() finds none.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        BaseFragment top;
        while ((top = topPage()) != null) {
            manager.beginTransaction().remove(top).commitNow();
        }
        showPage(page);
    }

    /**
     * True for the page on top, the one the user sees.
     */
    public boolean canNavigate(BaseFragment page) {
        return page != null && page == topPage();
    }

    /**
     * Sets the action bar for the page on top: its title, and the up arrow when a page is under it.
     */
    public void navigateUp() {
        ActionBar actionBar = getSupportActionBar();
        BaseFragment top = topPage();
        if (actionBar != null && top != null) {
            String title = top.getTitle(this);
            // A null or empty page title falls back to the app name.
            actionBar.setTitle(title == null || title.isEmpty() ? getString(R.string.app_name) : title);
            actionBar.setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // The pop is immediate, so topPage() already sees the revealed page.
            manager.popBackStackImmediate();
            navigateUp();
            BaseFragment top = topPage();
            if (top != null) {
                top.onExit();
            }
        } else {
            // With no entries left only the root page is shown, so back goes to the default
            // handling.
            super.onBackPressed();
        }
    }

    /**
     * Hands a permission result to the page on top, which asked for it through the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment top = topPage();
        if (top != null) {
            top.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected BaseFragment topPage() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Scans from the end because later-added fragments come last; fragments that are not
        // BaseFragment are skipped, and null means there is no page.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof BaseFragment) {
                return (BaseFragment) fragments.get(i);
            }
        }
        return null;
    }
}
