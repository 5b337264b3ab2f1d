package org.elnenor.token.onboarding;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;
import app.network.request.ActionListener;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.SecureStorage;

/**
 * Recovery code step of onboarding, after the wallet address. It shows the recovery code (kept
 * Base64-encoded under PF_RECOVERY_CODE, where the profile's recovery code screen reads it; one is
 * made on the first visit), the copy label copies it, and Next shows an icon dialog whose OK goes
 * on to the wallet PIN setup.
 */
public class RecoveryCodeFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach. bindViews and onClick read it, so both must run only while the fragment is
     * attached.
     */
    private Context context;
    private String recoveryCode = "";

    public RecoveryCodeFragment() {
    }

    /**
     * Runs from onViewCreated, the earliest point at which these ids exist in the inflated layout.
     * Every listener registered here goes to onClick, so any new clickable view also needs a case
     * there.
     */
    private void bindViews(View view) {
        Button btnNext = view.findViewById(R.id.btn_recovery_code_next);
        AppCompatTextView tvRecoveryCode = view.findViewById(R.id.tv_recovery_code);
        TextView tvCopy = view.findViewById(R.id.tv_copy);
        btnNext.setOnClickListener(this);
        tvCopy.setOnClickListener(this);
        if (SecureStorage.getInstance(context).getEncryptedString("PF_RECOVERY_CODE", "").isEmpty()) {
            SecureStorage.getInstance(context).putEncryptedString("PF_RECOVERY_CODE",
                    AppUtils.getInstance().encodeBase64(AppUtils.getInstance().generateRandomString(16)));
        }
        recoveryCode = AppUtils.getInstance().decodeBase64(SecureStorage.getInstance(context).getEncryptedString("PF_RECOVERY_CODE", ""));
        tvRecoveryCode.setText(recoveryCode);

        //set title
        AppUtils.getInstance().setTitleBar(context,
                context.getString(R.string.title_recovery_code));

    }

    /**
     * The argument bundle is empty. setArguments is only allowed before the fragment is added,
     * which is why it happens here rather than in a lifecycle method.
     */
    public static RecoveryCodeFragment newInstance() {
        Bundle args = new Bundle();
        RecoveryCodeFragment fragment = new RecoveryCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // A switch case label must be a compile-time constant, so this only compiles while R ids
        // are final fields. Only the two ids registered in bindViews can reach here.
        switch (v.getId()) {
            case R.id.btn_recovery_code_next:
                // A new helper is made per tap. Title and message are empty strings, so the dialog
                // carries only the icon and the OK label. OK opens the first-setup PIN screen.
                AlertDialogHelper dialogHelper = new AlertDialogHelper();
                dialogHelper.showIconDialog(context,
                        ContextCompat.getDrawable(context, R.drawable.ic_success_wallet), "", "",
                        context.getResources().getString(R.string.button_ok), new ActionListener() {
                            @Override
                            public void onSuccess() {
                                AppUtils.getInstance().navigateToFragment(context, WalletPinSuccessFragment.newInstance(false),
                                        "WALLET_CREATE_WALLET_PIN_SUCCESS_FRAGMENT", R.id.fl_main_activity, false, true);
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                break;

            case R.id.tv_copy:
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("recovery_code", recoveryCode));
                break;
        }
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * <p>
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     *                           <p>
     *                           </p><p>
     *                           Note: <em>do not</em> do fragment transactions in this method
     *                           when <code>savedInstanceState</code> is non-null, as the activity
     *                           manager does not yet have the fragment associated with the bundle
     *                           implying that the fragment's state will be lost if the bundle is
     *                           used in a later call to get the fragment's saved instance.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        // The container only supplies LayoutParams.
        return inflater.inflate(R.layout.fragment_wallet_save_recover_code, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound after super, and only here, because the hierarchy exists only once
        // onCreateView has returned.
        bindViews(view);
    }
}
