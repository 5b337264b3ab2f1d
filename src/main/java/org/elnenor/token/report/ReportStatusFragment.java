/*
 * Shows the outcome of a raised dispute. newInstance puts the DisputeInfo into the arguments
 * bundle, onCreate reads it back, and setupViews fills the dispute id, resolution message and
 * status icon once the view exists. onAttach must run first, because the stored context drives
 * resource lookups and the AppUtils window styling.
 */
package org.elnenor.token.report;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.network.model.DisputeInfo;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;

import androidx.core.content.ContextCompat;

public class ReportStatusFragment extends Fragment {
    /**
     * Bundle key shared by newInstance and onCreate; both must use the same key or the dispute is
     * not found.
     */
    private static final String KEY_FRAGMENT_DISPUTE_DETAILS = "KEY_DISPUTE_DETAILS";

    private Context context;
    private DisputeInfo disputeDetails;

    private void setupViews(View rootView) {
        // Styles the host window before binding views, so the status screen gets its own status
        // bar and gradient background.
        AppUtils.getInstance().setLightStatusBar((AppCompatActivity) context, 0);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        AppUtils.getInstance().setTitleBarColors(context, 0, ContextCompat.getColor(context, R.color.black));

        AppCompatTextView tvReportId = rootView.findViewById(R.id.tv_dispute_id);
        AppCompatTextView tvDisputeMessage = rootView.findViewById(R.id.tv_dispute_resolution_message);
        AppCompatImageView ivDisputeStatus = rootView.findViewById(R.id.iv_dispute_status);

        // Example: id "D1" is put into the text_dispute_id format string. A null or empty id sets
        // the view to GONE, so it takes no space in the layout.
        if (disputeDetails.getDisputeId() != null && !disputeDetails.getDisputeId().isEmpty())
            tvReportId.setText(String.format(context.getResources().getString(R.string.text_dispute_id), disputeDetails.getDisputeId()));
        else
            tvReportId.setVisibility(View.GONE);

        if (disputeDetails.getResolutionMessage() != null && !disputeDetails.getResolutionMessage().isEmpty())
            tvDisputeMessage.setText(disputeDetails.getResolutionMessage());
        else
            tvDisputeMessage.setVisibility(View.GONE);

        // A missing or empty status is shown as raised; unknown statuses leave the icon unchanged
        if (disputeDetails.getStatus() != null && !disputeDetails.getStatus().isEmpty()) {
            // Comparisons ignore case, so a server value of "resolved" still matches RESOLVED and
            // shows the success icon.
            if (disputeDetails.getStatus().equalsIgnoreCase("RAISED"))
                ivDisputeStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_report_raised));
            else if (disputeDetails.getStatus().equalsIgnoreCase("IN-PROGRESS"))
                ivDisputeStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_report_in_progress));
            else if (disputeDetails.getStatus().equalsIgnoreCase("RESOLVED"))
                ivDisputeStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_report_success));
        } else
            ivDisputeStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_report_raised));

        AppCompatButton btnOK = rootView.findViewById(R.id.btn_dispute_ok);
        btnOK.setOnClickListener(view -> onOkClicked(view));
    }

    private void onOkClicked(View view) {
        // Pops two fragments at once, so the user leaves this status screen and the form beneath
        // it in one step (popFragments pops count - 1 entries).
        AppUtils.getInstance().popFragments(context, 3);
    }

    /**
     * Passing data through the arguments bundle rather than a constructor lets the framework
     * restore it when it recreates the fragment.
     */
    public static ReportStatusFragment newInstance(DisputeInfo disputeDetail) {
        ReportStatusFragment fragment = new ReportStatusFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_FRAGMENT_DISPUTE_DETAILS, disputeDetail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for resource and AppUtils calls; setupViews casts it to AppCompatActivity, so the host must be of
        // that type.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments disputeDetails stays null, and setupViews reads it without a check, so
        // the fragment must be built through newInstance.
        if (getArguments() != null) {
            disputeDetails = (DisputeInfo) getArguments().getSerializable(KEY_FRAGMENT_DISPUTE_DETAILS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_report_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs here, after inflation, so every findViewById in setupViews finds its view.
        setupViews(view);
    }
}
