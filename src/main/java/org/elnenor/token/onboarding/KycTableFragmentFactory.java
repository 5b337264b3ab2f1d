/*
 * A static create() hands callers a plain Fragment, and the private constructor stops anyone from
 * making the factory itself. KycTableFragment is a public static nested class with a public
 * no-argument constructor, which a Fragment needs so the system can recreate it. Its only work is
 * to inflate a fixed layout and set the title bar.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;

/**
 * Makes the screen that compares a minimum-KYC (limited) wallet with a full-KYC wallet. It is
 * opened on the back stack from WalletProfileFragment; back pops it.
 */
public class KycTableFragmentFactory {

    private KycTableFragmentFactory() {
    }

    /**
     * Each call returns a new fragment with no arguments.
     */
    public static Fragment create() {
        return new KycTableFragment();
    }

    public static class KycTableFragment extends Fragment {

        /**
         * Captured in onAttach so that onViewCreated can set the title bar.
         */
        private Context context;

        public KycTableFragment() {
            // Required empty public constructor
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            this.context = context;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_kyc_table, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The only code this screen runs; all of its content comes from fragment_kyc_table.
            AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_kyc_benefits));
        }
    }
}
