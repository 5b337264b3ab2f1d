package org.elnenor.token.unloadtoken;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import org.elnenor.token.R;
import org.elnenor.token.utils.SecureStorage;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NoTokenFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NoTokenFragment extends Fragment {

    private String message;
    private AppCompatTextView messageView;
    private Context context;

    public NoTokenFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NoTokenFragment.
     */
    public static NoTokenFragment newInstance(String message) {
        // The argument key must match the one read in onCreate.
        NoTokenFragment fragment = new NoTokenFragment();
        Bundle args = new Bundle();
        args.putString("KEY_FRAGMENT_DATA", message);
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
        if (getArguments() != null) {
            // Without arguments the message stays null and is formatted as such.
            message = getArguments().getString("KEY_FRAGMENT_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_no_token_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String userName = SecureStorage.getInstance(context).getEncryptedString("USER_NAME",
                "");
        messageView = view.findViewById(R.id.tv_message_no_token);
        // The format string receives the stored user name first and the message second; the name
        // is empty when not stored.
        messageView.setText(String.format(context.getResources().
                        getString(R.string.message_no_token),
                userName, message));

    }
}
