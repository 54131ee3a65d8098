/*
 * Lets the user request a password-reset email for an address typed into a single field.
 * submitResetRequest checks the network and the address, then swaps the reset button for a
 * progress bar and sends the request through PasswordResetApi. The outcome comes back to the
 * @Subscribe handlers as a ConnectionEvent on failure or a Heartbeat on success. Both handlers
 * restore the button; the failure handler then shows an error, and the success handler opens a
 * dialog whose OK or cancel leaves the screen through onBackPressed. onResume and onPause pass
 * this fragment to the Callback's onSuccess and onFailure only while canNavigate() holds.
 */
package com.welvitor.parent.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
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
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.util.NetworkUtils;
import com.dradaria.infra.view.TypefaceCache;
import com.welvitor.parent.R;
import com.welvitor.parent.api.PasswordResetApi;
import com.welvitor.parent.event.ConnectionEvent;
import com.welvitor.parent.event.Heartbeat;
import com.welvitor.shared.event.AnalyticsEvent;
import com.welvitor.shared.event.ScreenEvent;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener {
    private TextInputEditText emailField;
    private TextView errorText;
    private Button resetButton;
    private ProgressBar loadingBar;
    /**
     * Guards against opening a second dialog when another success event arrives while one is
     * showing. Only the dialog's OK button sets it back to null.
     */
    private AlertDialog dialog;
    private TextInputLayout emailLayout;

    public static ForgotPasswordFragment newInstance() {
        Bundle args = new Bundle();

        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void submitResetRequest() {
        // The network check runs before the error line and the field error are cleared, so an
        // offline tap leaves any earlier field error in place.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("no_internet_on_register"));
            showError(getString(R.string.need_internet_connection));
            return;
        }
        hideError();
        emailLayout.setError(null);
        // At most one field error is set, because an empty address skips the format check. The
        // text is used as typed, with no trimming, so spaces alone fail the format check.
        boolean valid = true;
        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("no_email_on_register"));
            emailLayout.setError(getString(R.string.email_is_required));
            valid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("invalid_email_on_register"));
            emailLayout.setError(getString(R.string.email_is_invalid));
            valid = false;
        }

        if (valid) {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the form does not
            // shift while the spinner shows.
            resetButton.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.VISIBLE);

            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("reset_password_requested"));

            PasswordResetApi api = new PasswordResetApi();
            // Nothing is returned here; the result arrives later as one of the two events handled
            // below.
            api.requestPasswordReset(getContext(), email);
        }
    }

    private void hideError() {
        errorText.setVisibility(View.INVISIBLE);
    }

    private void bindViews(View parent) {
        loadingBar = (ProgressBar) parent.findViewById(R.id.pb_loading);
        resetButton = (Button) parent.findViewById(R.id.btn_reset_password);
        resetButton.setOnClickListener(this);
        emailField = (TextInputEditText) parent.findViewById(R.id.txt_email);
        emailLayout = (TextInputLayout) parent.findViewById(R.id.txt_email_layout);
        errorText = (TextView) parent.findViewById(R.id.txt_error);

        // Pressing Done hides the keyboard and goes through performClick, so the same onClick path
        // and checks run as for a tap. Any other action returns false and is left to the default
        // handling.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NetworkUtils.hideKeyboard(getContext());
                    resetButton.performClick();
                    return true;
                }
                return false;
            }
        });

        applyTypeface(getContext());
    }

    private void showError(String str) {
        errorText.setText(str);
        errorText.setVisibility(View.VISIBLE);
    }

    private void applyTypeface(Context context) {
        // The same cached typeface is set on the field and on its TextInputLayout, which draws the
        // hint and error text.
        Typeface typeface = TypefaceCache.getTypeface(context, 7);
        emailField.setTypeface(typeface);
        emailLayout.setTypeface(typeface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_password, container, false);

        // The screen event is sent each time the view is created, not on each resume.
        ServiceLocator.get(Callback.class).onCancel(new ScreenEvent("forgot_password"));

        bindViews(view);

        return view;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Subscribe
    public void handlePasswordResetError(final ConnectionEvent event) {
        // The event's message goes into the analytics bundle under "error" but is not shown. The
        // user sees the fixed reset_error string instead.
        final String message = event.getMessage();

        Bundle bundle = new Bundle();
        bundle.putString("error", message);

        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("reset_password_request_error", bundle));

        postToHost(new Runnable() {
            @Override
            public void run() {
                // Returns the form to its idle state so the user can submit again.
                resetButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
                showError(getString(R.string.reset_error));
            }
        });
    }

    @Subscribe
    public void handlePasswordResetSuccess(final Heartbeat heartbeat) {
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("reset_password_request_success"));

        postToHost(new Runnable() {
            @Override
            public void run() {
                resetButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
                if (dialog == null) {
                    dialog = new AlertDialog.Builder(getContext())
                            .setMessage(R.string.reset_password_email_sent).setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK dismisses the dialog, clears the field so a later
                                            // success could show a fresh dialog, and then leaves
                                            // this screen.
                                            dialog.dismiss();
                                            ForgotPasswordFragment.this.dialog = null;
                                            getActivity().onBackPressed();
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling with back or an outside touch also leaves this
                                    // screen.
                                    getActivity().onBackPressed();
                                }
                            }).create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_reset_password == v.getId()) {
            submitResetRequest();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Gated the same way as onPause(); the onSuccess and onFailure calls pass this fragment.
        if (canNavigate()) {
            ServiceLocator.get(Callback.class).onSuccess(this);

            // Hides any spinner still showing from a request started before the pause.
            loadingBar.setVisibility(View.INVISIBLE);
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
