/*
 * Asks for the user's display name during onboarding and stores it before moving on to choosing a
 * wallet type. Input is capped at 80 characters, and the Done or Enter key only hides the
 * keyboard. On the next button, a name with visible characters is trimmed, saved encrypted under
 * USER_NAME and followed by navigation. An empty or whitespace-only name sets an error on the
 * field instead. The context captured in onAttach must be present before initViews, which uses it
 * for the title bar.
 */
package org.elnenor.token.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;

public class WalletProfileNameFragment extends Fragment implements View.OnClickListener {
    private Context context;
    private AppCompatEditText nameEditText;

    public WalletProfileNameFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment WalletProfileNameFragment.
     */
    public static WalletProfileNameFragment newInstance() {
        return new WalletProfileNameFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wallet_profile_name, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * The button is a local variable because only its click listener is needed; clicks reach this
     * fragment's onClick.
     */
    private void initViews(View view) {
        AppCompatButton nextButton = view.findViewById(R.id.btn_profile_name_next);
        nameEditText = view.findViewById(R.id.et_wallet_your_name);
        nameEditText.setOnEditorActionListener(this::onNameEditorAction);
        // The length filter cuts typed or pasted text at 80 characters; the later trim can make
        // the stored name shorter still.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        nextButton.setOnClickListener(this);
        AppUtils.getInstance().setTitleBar(context, context.getString(R.string.title_wallet_profile_and_pin));
    }

    /**
     * Consumes the event by returning true for the IME Done action or an Enter key press. keyEvent
     * can be null for IME actions, hence the null check.
     */
    private boolean onNameEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            ScreenManager.getInstance().hideKeyboard(context);
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // For example, "  Ana  " is saved as "Ana" and navigation follows. "   " passes the
        // emptiness check but fails the trim check, so it reaches setError.
        if (v.getId() == R.id.btn_profile_name_next) {
            Editable text = nameEditText.getText();
            // Throws NullPointerException if the field has no Editable, rather than treating it as
            // blank.
            Objects.requireNonNull(text);
            if (!TextUtils.isEmpty(text.toString())) {
                String name = nameEditText.getText().toString();
                if (!name.trim().isEmpty()) {
                    SecureStorage.getInstance(context).putEncryptedString("USER_NAME", name.trim());

                    AppUtils.getInstance().navigateToFragment(context, ChooseWalletTypeFragment.newInstance(), "CHOOSE_WALLET_FRAGMENT",
                            org.elnenor.token.R.id.fl_main_activity, false, true);
                    return;
                }
            }
            // Reached for both empty and whitespace-only input, because the success path returns
            // early.
            nameEditText.setError(context.getResources().getString(R.string.error_message_blank_name));
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
