/*
 * Shows terms text read from a raw resource and routes the user by button: accept goes to
 * InfoFragment, while decline or the read-only button goes back to SplashFragment. The NEW_USER
 * argument set by newInstance chooses whether the accept/decline row or the single read button is
 * shown.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.elnenor.token.R;
import org.elnenor.token.login.InfoFragment;
import org.elnenor.token.login.SplashFragment;
import org.elnenor.token.utils.AppUtils;

public class TermsConditionFragment extends Fragment implements View.OnClickListener {
    private AppCompatTextView termsText;
    private Context context;
    /**
     * Read from the arguments in onCreate. When it is not true, bindViews hides the accept/decline
     * row and shows the read button instead.
     */
    private Boolean newUser;
    private StringBuilder text = new StringBuilder();

    public TermsConditionFragment() {
        // Required empty public constructor
    }

    public static TermsConditionFragment newInstance(boolean newUser) {
        Bundle args = new Bundle();
        args.putBoolean("NEW_USER", newUser);
        TermsConditionFragment fragment = new TermsConditionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            newUser = getArguments().getBoolean("NEW_USER");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_condition, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casts the context to AppCompatActivity, so the host must be one; this screen gets a
        // light status bar in white.
        AppUtils.getInstance().setLightStatusBar((AppCompatActivity) context, 0);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.white);
        bindViews(view);
    }

    private void bindViews(View view) {
        AppCompatButton termsConditionAccept = view.findViewById(R.id.btn_terms_condition_accept);
        AppCompatButton termsConditionDecline = view.findViewById(R.id.btn_terms_condition_decline);
        termsText = view.findViewById(R.id.tv_terms_and_conditions);
        LinearLayoutCompat llReadAcceptDecline = view.findViewById(R.id.ll_read_accept_decline);
        LinearLayoutCompat llReadTc = view.findViewById(R.id.ll_read_tc);
        AppCompatButton btnReadTc = view.findViewById(R.id.btn_read_tc);
        btnReadTc.setOnClickListener(this);
        termsConditionAccept.setOnClickListener(this);
        termsConditionDecline.setOnClickListener(this);

        if (newUser != true) {
            llReadAcceptDecline.setVisibility(View.GONE);
            llReadTc.setVisibility(View.VISIBLE);
        }
        loadTermsText();

    }

    private void loadTermsText() {
        // Copies the raw resource in 1024-byte chunks until read returns -1, then decodes the
        // bytes with the platform default charset.
        InputStream inputStream = getResources().openRawResource(R.raw.terms_condition);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArrayOutputStream.close();
            inputStream.close();

        } catch (IOException e) {
        }
        termsText.setText(byteArrayOutputStream.toString());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored so onViewCreated can cast it to the host activity and the navigation calls can
        // use it.
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_terms_condition_accept) {
            AppUtils.getInstance().navigateToFragment(context, InfoFragment.newInstance(), "INFO_FRAGMENT", R.id.fl_main_activity, false, true);
        } else if (view.getId() == R.id.btn_terms_condition_decline || view.getId() == R.id.btn_read_tc) {
            // Both decline and the returning user's read button lead back to the splash screen,
            // with the same navigation flags as accept.
            AppUtils.getInstance().navigateToFragment(context, SplashFragment.newInstance(), "SPLASH_FRAGMENT", R.id.fl_main_activity, false, true);
        }
    }
}
