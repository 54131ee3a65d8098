/*
 * Base for screens hosted in HostActivity. It holds the hosting activity between onAttach and
 * onDetach and routes navigation and posted work through it. Subclasses override the title,
 * full-screen and enter/exit hooks.
 */
package com.welvitor.parent.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.welvitor.parent.view.HostActivity;

public abstract class BaseFragment extends Fragment {

    private HostActivity host;
    private boolean backEnabled = true;

    public boolean isFullScreen() {
        return false;
    }

    /**
     * canNavigate and navigateUp use host unchecked, so they work only while attached. postToHost
     * instead drops the runnable when detached.
     */
    protected boolean canNavigate() {
        return host.canNavigate(this);
    }

    protected void navigateUp() {
        host.navigateUp();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the hosting activity is not a HostActivity.
        host = (HostActivity) getActivity();
    }

    protected void postToHost(Runnable runnable) {
        if (host != null) {
            host.post(runnable);
        }
    }

    public void setBackEnabled(boolean flag) {
        backEnabled = flag;
    }

    protected boolean isBackEnabled() {
        return backEnabled;
    }

    public void onEnter() {
    }

    public void onExit() {

    }

    public String getTitle(Context context) {
        return "";
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }
}
