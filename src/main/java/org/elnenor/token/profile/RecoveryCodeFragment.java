/*
 * Shows a recovery code read from secure storage and keeps it hidden until biometric
 * authentication succeeds, then lets the user copy it or go on to the dashboard. The stored value
 * is read when the view is created, but it is only decoded and written into the text view inside
 * the success callback of the reveal button. That callback also swaps the reveal button for the
 * copy button. Copy reads whatever the text view currently holds, not the stored field.
 */
package org.elnenor.token.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.utils.AuthCallback;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.BiometricHelper;
import org.elnenor.token.utils.SecureStorage;

import databinding.RecoveryCodeBinding;

public class RecoveryCodeFragment extends Fragment {

    /**
     * Set in onAttach and used from onCreate onward, so the title bar, storage and clipboard calls
     * depend on the fragment being attached first.
     */
    private Context context;

    /**
     * Raw stored value, or an empty string when the key is absent; it is decoded only when a
     * reveal succeeds.
     */
    private String recoveryCode;

    private RecoveryCodeBinding binding;

    public RecoveryCodeFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and bottom-menu state belong to the host, so they are changed through the attached
        // context.
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_recovery_code));
        AppUtils.getInstance().hideBottomMenu(context);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = RecoveryCodeBinding.inflate(inflater, container, false);
        // Read in onCreateView, so the value is fetched again each time the view is rebuilt.
        recoveryCode = SecureStorage.getInstance(context).getEncryptedString("PF_RECOVERY_CODE", "");
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String termsLabel = context.getResources().getString(R.string.text_terms_conditions);
        // The styled span runs from the first "Terms" to the end of the label; for example "Accept
        // Terms" gives 7 to 12. If the label has no "Terms", indexOf returns -1 and that value
        // goes to styleRange unchanged.
        int startIndex = termsLabel.indexOf("Terms");
        binding.termsText.setText(AppUtils.getInstance().styleRange(startIndex, termsLabel.length(), context.getResources().getColor(R.color.primary_color), termsLabel));
        binding.termsText.setOnClickListener(this::onTermsClicked);
        binding.copyButton.setOnClickListener(this::onCopyClicked);
        binding.doneButton.setOnClickListener(this::onDashboardClicked);
        binding.revealButton.setOnClickListener(this::onRevealClicked);

    }

    private void onTermsClicked(View view) {
    }

    private void onCopyClicked(View view) {
        // Copies the displayed text rather than the recoveryCode field.
        copyToClipboard(binding.recoveryCodeText.getText().toString());
    }

    private void copyToClipboard(String recoveryCode) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("recovery_flag", recoveryCode);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), "Copied", Toast.LENGTH_SHORT).show();
    }

    private void onDashboardClicked(View view) {
        AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
    }

    /**
     * Shows the recovery code once the user has authenticated.
     */
    private void onRevealClicked(View view) {

        // Only a success changes the screen; onError leaves the reveal button in place and the
        // code hidden.
        BiometricHelper.getInstance().authenticate(context, new AuthCallback() {
            @Override
            public void onSuccess() {

                binding.copyButton.setVisibility(View.VISIBLE);
                binding.revealButton.setVisibility(View.GONE);
                // Decodes the stored value each time authentication succeeds, so it is never kept
                // decoded in a field.
                binding.recoveryCodeText.setText(AppUtils.getInstance().decodeBase64(recoveryCode));

            }

            @Override
            public void onError(int errorCode, CharSequence errString) {

            }
        });
    }
}
