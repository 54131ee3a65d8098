/*
 * Registers itself with the event bus on resume and unregisters on pause, both only when
 * canNavigate holds, so handleSignInError runs only during that window. A valid submission swaps
 * the sign-in button for a progress bar, and a ServiceErrorEvent swaps them back. Analytics and
 * screen events go out on the same bus through onCancel.
 */
package com.welvitor.parent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.util.NetworkUtils;
import com.dradaria.infra.view.TypefaceCache;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welvitor.parent.R;
import com.welvitor.parent.api.RegisterApi;
import com.welvitor.parent.event.ServiceErrorEvent;
import com.welvitor.parent.view.HostActivity;
import com.welvitor.shared.event.AnalyticsEvent;
import com.welvitor.shared.event.ScreenEvent;

/**
 * Sign-in form for an existing account. Checks run in order: network, email present, email
 * format, password; then RegisterApi signs in. A refusal comes back as a ServiceErrorEvent and
 * its message is shown; success is handled by the activity.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LoginFragment.class.getSimpleName();
    private TextInputEditText emailField;
    private TextInputEditText passwordField;
    private TextView errorText;
    private Button signInButton;
    private ProgressBar loadingBar;

    /**
     * Arguments are an empty Bundle, so getArguments is never null for an instance made here.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private void submitSignIn() {
        // Cleared first, so a message from an earlier attempt does not linger once a later check
        // passes or fails differently.
        errorText.setVisibility(View.INVISIBLE);
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showError(getString(R.string.need_internet_connection));
            return;
        }
        String email = emailField.getText().toString();
        // Neither field is trimmed: an email with surrounding spaces fails the format check, and a
        // password of only spaces passes.
        if (TextUtils.isEmpty(email)) {
            showError(getString(R.string.email_is_required));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.email_is_invalid));
            return;
        }
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showError(getString(R.string.password_is_required));
            return;
        }

        // Hiding the button blocks a second tap while the request runs. In this fragment, only
        // handleSignInError shows it again.
        signInButton.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("sign_in_requested"));
        // getToken can return null before Firebase has issued a token, in which case Gson leaves
        // cloud_token out of the request. The RegisterApi instance is not kept, so each tap uses a
        // fresh one.
        new RegisterApi().signIn(getContext(), email, password, FirebaseInstanceId.getInstance().getToken());
    }

    private void showError(String str) {
        errorText.setText(str);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, container, false);
        // Posted every time the view is created, so coming back to this page logs the screen
        // again.
        ServiceLocator.get(Callback.class).onCancel(new ScreenEvent("sign_in"));

        signInButton = (Button) view.findViewById(R.id.btn_sign_in);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        emailField = (TextInputEditText) view.findViewById(R.id.txt_email);
        passwordField = (TextInputEditText) view.findViewById(R.id.txt_password);
        errorText = (TextView) view.findViewById(R.id.txt_error);
        // Number 7 picks sans-serif-light from TypefaceCache's table, and both fields share the
        // one cached instance.
        emailField.setTypeface(TypefaceCache.getTypeface(getContext(), 7));
        passwordField.setTypeface(TypefaceCache.getTypeface(getContext(), 7));
        signInButton.setOnClickListener(this);
        view.findViewById(R.id.btn_forgot_password).setOnClickListener(this);
        return view;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sign_in);
    }

    /**
     * The bus calls this on whichever thread posted the event. That is why the view changes are
     * wrapped in a Runnable for postToHost rather than made here directly.
     */
    @Subscribe
    public void handleSignInError(final ServiceErrorEvent event) {
        final String message = event.getMessage();
        Bundle bundle = new Bundle();
        // The analytics bundle carries the same message under the key "error".
        bundle.putString("error", message);
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("sign_in_request_error", bundle));

        postToHost(new Runnable() {
            @Override
            public void run() {
                signInButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
                showError(message);
            }
        });
    }

    /**
     * Dispatches by view id. The forgot-password branch casts the host to HostActivity, so this
     * fragment has to be hosted there.
     */
    @Override
    public void onClick(View v) {
        if (R.id.btn_sign_in == v.getId()) {
            submitSignIn();
        } else if (R.id.btn_forgot_password == v.getId()) {
            ((HostActivity) getActivity()).showPage(ForgotPasswordFragment.newInstance());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause uses the same guard. If canNavigate were true there but false here, Guava's
        // unregister would throw for an object it never registered.
        if (canNavigate()) {
            ServiceLocator.get(Callback.class).onSuccess(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (canNavigate()) {
            ServiceLocator.get(Callback.class).onFailure(this);
        }
    }
}
