/*
 * Builds a payment QR code for the user's stored name and VPA and an amount the user enters, and
 * shares it as a composed image card. onViewCreated finds the views and reads the name and VPA
 * once. onClick routes both buttons by id. Generate validates and stores the amount and the QR
 * bitmap in fields. Share requires that bitmap and reuses the stored amount for the card, so a
 * share always carries the amount of the generate that produced the current bitmap.
 */
package org.elnenor.token.receiveToken;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import qr.QrCodeGenerator;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AmountInputFilter;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;

import androidx.core.content.ContextCompat;

public class GenerateQrFragment extends Fragment implements View.OnClickListener {

    private Context context;
    /**
     * Amount of the last accepted input; it is rounded through roundChange only when the text has
     * a decimal point.
     */
    private double amount;
    private String userVpa;
    private String userName;
    private AppCompatEditText amountInput;
    private AppCompatImageView qrImageView;
    /**
     * Null until a generate succeeds and reset to null by an amount below 0.5 or a failed
     * generate; sharing is refused while it is null.
     */
    private Bitmap qrBitmap;
    /**
     * Holds the composed share card, so the card can be shared as a view.
     */
    private AppCompatImageView shareImageView;
    private CardView qrCard;
    public ActivityResultLauncher<Intent> resultLauncher;


    public GenerateQrFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty argument bundle; nothing is read back from it.
     */
    public static GenerateQrFragment newInstance() {
        GenerateQrFragment fragment = new GenerateQrFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.text_receive_erupee_via_qr));
        AppUtils.getInstance().setTitleBarColors(context, 0, ContextCompat.getColor(context, R.color.black));
        ((MainActivity) context).resetBottomNavCheckable(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_generate_qr, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatTextView userVpaText = view.findViewById(R.id.tv_user_vpa);
        AppCompatButton generateQr = view.findViewById(R.id.btn_generate_qr);
        AppCompatButton shareQr = view.findViewById(R.id.btn_share_generated_qr);
        generateQr.setOnClickListener(this);
        shareQr.setOnClickListener(this);
        amountInput = view.findViewById(R.id.et_amount);
        // Caps input at 12 characters and applies AmountInputFilter.
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), new AmountInputFilter()});
        qrImageView = view.findViewById(R.id.iv_generated_qr);
        shareImageView = view.findViewById(R.id.iv_generated_qr_share);
        qrCard = view.findViewById(R.id.cv_qr);
        // Read once per view creation; missing values come back as empty strings and go into the
        // QR URI as they are.
        userName = SecureStorage.getInstance(context).getEncryptedString("USER_NAME", "");
        userVpa = SecureStorage.getInstance(context).getEncryptedString("USER_VPA", "");
    }

    @Override
    public void onClick(View view) {
        // The two id checks are independent ifs, and a view matches at most one of them.
        if (view.getId() == R.id.btn_generate_qr) {
            // Short-circuit evaluation means the text is parsed only when it is non-empty; zero
            // and negative values fall to the generic alert.
            if (!TextUtils.isEmpty(amountInput.getText().toString())
                    && Double.parseDouble(amountInput.getText().toString()) > 0) {
                amount = Double.parseDouble(amountInput.getText().toString());
                // Positive amounts below 0.5 get the same alert as empty input, and any QR card
                // already on screen is hidden and can no longer be shared.
                if (amount >= 0.5) {
                    // Whole-number input skips rounding: "25" stays 25.0, while "25.5" goes
                    // through roundChange.
                    if (amountInput.getText().toString().contains(".")) {

                        amount = AppUtils.getInstance().roundChange(Double.parseDouble(amountInput.getText().toString()));
                    }
                    // The URI combines name, VPA and the amount formatted by formatTwoDecimals,
                    // and the same formatted amount later appears on the share card.
                    String qrUri = AppUtils.getInstance().buildQrUri(context,userName, userVpa, AppUtils.getInstance().formatTwoDecimals(amount));
                    QrCodeGenerator qrCodeGenerator = new QrCodeGenerator();
                    qrBitmap = qrCodeGenerator.generate(context, qrUri, R.drawable.icon_qr_logo_bg_blue);
                    // If the generator returns null, the card's visibility and image stay as they
                    // were while qrBitmap is now null, so share asks the user to generate again.
                    if (null != qrBitmap) {
                        qrCard.setVisibility(View.VISIBLE);
                        // Screen settings are applied only once a QR code is actually on screen.
                        ScreenManager.getInstance().applyScreenSettings(context);
                        qrImageView.setImageBitmap(qrBitmap);
                    }
                } else {
                    qrCard.setVisibility(View.GONE);
                    qrBitmap = null;
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_invalid_amount));
                }
            } else {
                // Empty or non-positive input shows the same alert as an amount below 0.5. Here,
                // though, the previous QR card and bitmap are kept and can still be shared with
                // their own amount.
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_invalid_amount));
            }

        }
        if (view.getId() == R.id.btn_share_generated_qr) {
            if (null != qrBitmap) {
                shareQr(qrBitmap);
            } else {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert), getString(R.string.text_generate_qr_code));
            }
        }

    }

    /**
     * Renders item_share_qr at 1200 by 1000 with the QR and the formatted amount, places the
     * result in shareImageView and shares that view. Any exception is only logged, and the user
     * sees nothing.
     */
    private void shareQr(Bitmap bitmap) {
        try {
            Bitmap shareBitmap = AppUtils.getInstance().buildPaymentCard(context, R.layout.item_share_qr, 1200, 1000, bitmap,  AppUtils.getInstance().formatTwoDecimals(amount));
            shareImageView.setImageBitmap(shareBitmap);
            // The cast holds as long as the attached context is an Activity.
            AppUtils.getInstance().shareViewAsImage((Activity) context, shareImageView);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
