/*
 * Collects first name, last name, email and password and submits a new account through
 * RegisterApi, together with the Firebase instance token, device info and a screen size string.
 * submitRegistration checks the fields in a fixed order and stops at the first problem, which it
 * shows in a single error line. Failures come back as a ProgressEvent to handleRegisterError,
 * which shows the event's own message and restores the button. A second button switches the host
 * MainActivity to its login screen. onResume and onPause pass this fragment to the Callback's
 * onSuccess and onFailure only while canNavigate() holds.
 */
package com.welvitor.parent.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.util.NetworkUtils;
import com.dradaria.infra.view.ScreenUtils;
import com.dradaria.infra.view.TypefaceCache;
import com.welvitor.parent.R;
import com.welvitor.parent.api.RegisterApi;
import com.welvitor.parent.event.ProgressEvent;
import com.welvitor.parent.view.MainActivity;
import com.welvitor.shared.event.AnalyticsEvent;
import com.welvitor.shared.event.ScreenEvent;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    private TextView termsText;
    private TextInputEditText firstNameField;
    private TextInputEditText lastNameField;
    private TextInputEditText emailField;
    private TextInputEditText passwordField;
    private TextView errorText;
    private Button registerButton;
    private ProgressBar loadingBar;

    public static RegisterFragment newInstance() {
        Bundle args = new Bundle();

        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The cast requires the host activity to be a MainActivity.
     */
    private void showLogin() {
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogin();
    }

    private void submitRegistration() {
        // The error line is cleared before any check, so a previous message is gone even when
        // every check passes.
        hideError();
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("no_internet_on_register"));
            showError(getString(R.string.need_internet_connection));
            return;
        }
        // The checks run in this order: first name, last name, email presence, email format,
        // password. Each one returns on failure, so with an empty first name and a malformed email
        // only fn_is_required is shown.
        String firstName = firstNameField.getText().toString();
        if (TextUtils.isEmpty(firstName)) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("no_first_name_on_register"));
            showError(getString(R.string.fn_is_required));
            return;
        }
        String lastName = lastNameField.getText().toString();
        if (TextUtils.isEmpty(lastName)) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("no_last_name_on_register"));
            showError(getString(R.string.ln_is_required));
            return;
        }
        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("no_email_on_register"));
            showError(getString(R.string.email_is_required));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("invalid_email_on_register"));
            showError(getString(R.string.email_is_invalid));
            return;
        }
        // The password is only required to be non-empty; no length or content rule is applied
        // here.
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("no_password_on_register"));
            showError(getString(R.string.password_is_required));
            return;
        }

        // The button is hidden only after every check passes. It comes back in
        // handleRegisterError, and in onResume() when canNavigate() holds.
        registerButton.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);

        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("register_requested"));

        RegisterApi api = new RegisterApi();
        // Nothing is returned; a failure arrives later as a ProgressEvent to handleRegisterError.
        api.register(getContext(), firstName, lastName, email, password,
                FirebaseInstanceId.getInstance().getToken(),
                NetworkUtils.getDeviceInfo(getContext()),
                ScreenUtils.getScreenSizeString(getContext()));
    }

    private void hideError() {
        errorText.setVisibility(View.INVISIBLE);
    }

    private void bindViews(View parent) {
        registerButton = (Button) parent.findViewById(R.id.btn_register);
        loadingBar = (ProgressBar) parent.findViewById(R.id.pb_loading);
        firstNameField = (TextInputEditText) parent.findViewById(R.id.txt_first_name);
        lastNameField = (TextInputEditText) parent.findViewById(R.id.txt_last_name);
        emailField = (TextInputEditText) parent.findViewById(R.id.txt_email);
        passwordField = (TextInputEditText) parent.findViewById(R.id.txt_password);
        errorText = (TextView) parent.findViewById(R.id.txt_error);
        termsText = (TextView) parent.findViewById(R.id.txt_terms_line);

        // The have-account and register buttons share this fragment as their click listener, and
        // onClick tells them apart by id.
        parent.findViewById(R.id.btn_have_account).setOnClickListener(this);

        // Html.fromHtml turns the markup in the string resource into styled text. The
        // LinkMovementMethod lets the links in it respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(Html.fromHtml(getString(R.string.terms_full)));

        applyTypeface(getContext());

        registerButton.setOnClickListener(this);
        // Done on the password field hides the keyboard and calls performClick, so the full
        // validation in submitRegistration runs just as for a tap. Returning false leaves any
        // other action to the default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NetworkUtils.hideKeyboard(getContext());
                    registerButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void showError(String str) {
        errorText.setText(str);
        errorText.setVisibility(View.VISIBLE);
    }

    private void applyTypeface(Context context) {
        // Sets the same cached typeface on all four input fields.
        Typeface typeface = TypefaceCache.getTypeface(context, 7);
        firstNameField.setTypeface(typeface);
        lastNameField.setTypeface(typeface);
        emailField.setTypeface(typeface);
        passwordField.setTypeface(typeface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register, container, false);

        ServiceLocator.get(Callback.class).onCancel(new ScreenEvent("register"));

        navigateUp();

        bindViews(view);

        return view;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Subscribe
    public void handleRegisterError(final ProgressEvent event) {
        // The event's message is both logged in the analytics bundle under "error" and shown to
        // the user as the error text.
        final String message = event.getMessage();

        Bundle bundle = new Bundle();
        bundle.putString("error", message);

        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("register_request_error", bundle));

        postToHost(new Runnable() {
            @Override
            public void run() {
                registerButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
                showError(message);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_register == v.getId()) {
            submitRegistration();
        } else if (R.id.btn_have_account == v.getId()) {
            showLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This resets the button and spinner to idle, so the form is usable again if a request was
        // in flight. It pairs with the onFailure call in onPause(), and both are skipped when
        // canNavigate() is false.
        if (canNavigate()) {
            ServiceLocator.get(Callback.class).onSuccess(this);

            registerButton.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Skipped under the same condition as the onSuccess call in onResume, which keeps the two
        // calls paired.
        if (canNavigate()) {
            ServiceLocator.get(Callback.class).onFailure(this);
        }
    }
}
