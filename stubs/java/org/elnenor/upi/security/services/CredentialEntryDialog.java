/*
 * STAND-IN for the UPI common-library (CL) service client, which is an external library that is not
 * available here. This is the stand-in's plain entry dialog for PINs and card details (the real
 * library has its own secure input screen). Views carry tags so tests can drive it:
 * CLServices.TAG_INPUT_PREFIX + subType for each field (plus TAG_CONFIRM_SUFFIX for the repeat of a
 * new PIN), CLServices.TAG_OK and CLServices.TAG_CANCEL for the buttons.
 */
package org.elnenor.upi.security.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CredentialEntryDialog {

    interface Listener {
        /** Typed text per credential sub type. */
        void onEntered(Map<String, String> values);

        void onCancelled();
    }

    private final Activity activity;
    private final List<CLServices.Credential> credentials;
    private final String salt;
    private final Listener listener;
    private final List<EditText> fields = new ArrayList<>();
    private final List<EditText> confirmFields = new ArrayList<>();
    private boolean answered;

    CredentialEntryDialog(Activity activity, List<CLServices.Credential> credentials, String salt, Listener listener) {
        this.activity = activity;
        this.credentials = credentials;
        this.salt = salt;
        this.listener = listener;
    }

    void show() {
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);

        String info = paymentInfo();
        if (!TextUtils.isEmpty(info)) {
            TextView infoView = new TextView(activity);
            infoView.setText(info);
            content.addView(infoView);
        }
        for (CLServices.Credential credential : credentials) {
            fields.add(addField(content, credential, label(credential.subType), CLServices.TAG_INPUT_PREFIX + credential.subType));
            if ("NTPIN".equalsIgnoreCase(credential.subType)) {
                confirmFields.add(addField(content, credential, "Confirm new wallet PIN",
                        CLServices.TAG_INPUT_PREFIX + credential.subType + CLServices.TAG_CONFIRM_SUFFIX));
            } else {
                confirmFields.add(null);
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title())
                .setView(scroll)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .setCancelable(false)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // closed by the system (e.g. the screen went away) without an answer
                if (!answered) {
                    answered = true;
                    listener.onCancelled();
                }
            }
        });
        dialog.show();

        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setTag(CLServices.TAG_OK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> values = validate();
                if (values != null) {
                    answered = true;
                    dialog.dismiss();
                    listener.onEntered(values);
                }
            }
        });
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setTag(CLServices.TAG_CANCEL);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answered = true;
                dialog.dismiss();
                listener.onCancelled();
            }
        });
    }

    private EditText addField(LinearLayout content, CLServices.Credential credential, String label, String tag) {
        TextView labelView = new TextView(activity);
        labelView.setText(label);
        content.addView(labelView);

        EditText field = new EditText(activity);
        field.setTag(tag);
        field.setSingleLine(true);
        boolean pin = "PIN".equalsIgnoreCase(credential.type);
        if (credential.isNumeric()) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | (pin ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
        } else {
            field.setInputType(InputType.TYPE_CLASS_TEXT | (pin ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        }
        if (credential.length() > 0) {
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(credential.length())});
        }
        content.addView(field);
        return field;
    }

    /** The typed values, or null after marking the first field that is not right. */
    private Map<String, String> validate() {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < credentials.size(); i++) {
            CLServices.Credential credential = credentials.get(i);
            EditText field = fields.get(i);
            String text = field.getText().toString();
            int length = credential.length();
            if (text.isEmpty()) {
                field.setError("Required");
                return null;
            }
            if (credential.isNumeric() && !TextUtils.isDigitsOnly(text)) {
                field.setError("Digits only");
                return null;
            }
            if (length > 0 && text.length() != length) {
                field.setError("Enter " + length + (credential.isNumeric() ? " digits" : " characters"));
                return null;
            }
            EditText confirm = confirmFields.get(i);
            if (confirm != null && !text.equals(confirm.getText().toString())) {
                confirm.setError("The PINs do not match");
                return null;
            }
            values.put(credential.subType, text);
        }
        return values;
    }

    private String title() {
        boolean current = false;
        boolean fresh = false;
        for (CLServices.Credential credential : credentials) {
            current |= "TPIN".equalsIgnoreCase(credential.subType);
            fresh |= "NTPIN".equalsIgnoreCase(credential.subType);
        }
        if (current && fresh) {
            return "Change wallet PIN";
        } else if (fresh) {
            return "Set wallet PIN";
        } else if (current) {
            return "Enter wallet PIN";
        }
        return "Enter details";
    }

    private static String label(String subType) {
        switch (subType.toUpperCase()) {
            case "TPIN":
                return "Wallet PIN";
            case "NTPIN":
                return "New wallet PIN";
            case "OTP":
                return "OTP";
            case "DEBITCARD":
                return "Debit card details";
            case "AADHAR":
                return "Aadhaar number";
            default:
                return subType;
        }
    }

    /** "Amount ... to ..." from the Salt of a payment, or null. */
    private String paymentInfo() {
        try {
            JSONObject object = new JSONObject(salt);
            String amount = object.optString("txnAmount", "");
            String payee = object.optString("payeeAddr", "");
            if (amount.isEmpty()) {
                return null;
            }
            return "Amount " + amount + (payee.isEmpty() ? "" : " to " + payee);
        } catch (Exception e) {
            return null;
        }
    }
}
