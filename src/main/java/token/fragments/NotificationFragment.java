/*
 * Shows the transactions of a TransactionBundle as a vertical list and opens a detail screen when
 * one is tapped. newInstance stores the bundle as a serializable argument and onCreate reads it
 * back. onAttach keeps the host context, and onViewCreated runs initViews, which styles the host
 * window and title bar, hides the bottom menu and then calls setupList. The list is filled only
 * when the bundle holds at least one transaction; otherwise the RecyclerView gets no layout
 * manager or adapter. Tapping a row navigates to a ReceiveTokenFragment built for that record.
 */
package token.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.TransactionRecord;
import app.network.model.TransactionBundle;

import java.util.ArrayList;
import java.util.List;

import app.notification.NotificationAdapter;

import org.elnenor.token.R;
import org.elnenor.token.receiveToken.ReceiveTokenFragment;
import org.elnenor.token.utils.AppUtils;

/**
 * <p>
 * Shows the list of notifications.
 * </p>
 */
public class NotificationFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private Context context;
    private NotificationAdapter adapter;
    /**
     * Copy of the bundle's transactions that backs the adapter; it is replaced by a new list on
     * each setupList call.
     */
    private List<TransactionRecord> notifications;
    private AppCompatButton viewAllButton;
    /**
     * Read from the arguments in onCreate and used without a null check in setupList, so the
     * fragment must be created through newInstance.
     */
    private TransactionBundle notificationData;


    /**
     * The method responsible to setup all views through XML
     *
     * @param view View
     */
    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rv_notification_list);
        viewAllButton = view.findViewById(R.id.btn_notification_view_all);


        // The host context must be an AppCompatActivity, or this cast throws ClassCastException.
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);

        AppUtils.getInstance().setTitleBar(context, context.getString(R.string.notifications));
        AppUtils.getInstance().setTitleBarColors(context, 0, context.getColor(R.color.white));
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        //Hide Bottom Menu
        AppUtils.getInstance().hideBottomMenu(context);
        // Must run after the findViewById calls above, because setupList uses recyclerView and the
        // context set in onAttach.
        setupList();
    }

    /**
     * The method responsible to navigate to receive token details
     *
     * @param transactionRecord TransactionRecord
     */
    private void openRequestDetails(TransactionRecord transactionRecord) {
        // Hands AppUtils a ReceiveTokenFragment built with null as its first argument and the
        // tapped record as its second, together with the tag and the container id
        // R.id.fl_main_activity.
        AppUtils.getInstance().navigateToFragment(context, ReceiveTokenFragment.newInstance(null, transactionRecord), "SEND_TOKEN_USER_DETAILS_FRAGMENT", R.id.fl_main_activity, true, true);
    }

    /*
     * This helps in setupping list and adapter which shows list of notifications
     * */
    private void setupList() {
        // A fresh list is made on every call, so the clear below acts on an empty list.
        notifications = new ArrayList<>();
        // Null or empty transactions leave the RecyclerView without an adapter, so no rows appear.
        // A bundle with 3 records, for example, yields 3 rows.
        if (notificationData.getTransactions() != null && notificationData.getTransactions().size() > 0) {
            notifications.clear();
            notifications.addAll(notificationData.getTransactions());
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // The adapter is given the notifications list, and its click callback routes the
            // tapped record to openRequestDetails.
            adapter = new NotificationAdapter(context, notifications, transactionRecord -> openRequestDetails(transactionRecord));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Instantiates the fragment
     *
     * @return NotificationFragment
     */
    public static NotificationFragment newInstance(TransactionBundle transactionBundle) {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        // This key must match the one onCreate reads. putSerializable requires TransactionBundle
        // to be Serializable.
        args.putSerializable("KEY_FRAGMENT_DATA", transactionBundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onViewCreated, so this context is set by the time
        // initViews and setupList use it.
        this.context = context;
    }

    /**
     * No click actions are handled
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, notificationData stays null.
        if(getArguments() != null) {
            notificationData = (TransactionBundle) getArguments().getSerializable("KEY_FRAGMENT_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation, so the findViewById calls in initViews find the layout's views.
        initViews(view);
    }
}
