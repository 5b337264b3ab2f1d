/*
 * Inflates a fixed layout and does its only work in onResume. The shared title bar and the hidden
 * bottom menu are therefore set again every time the screen comes back into view. The context kept
 * in onAttach is what AppUtils receives for both calls.
 */
package support;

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
 * Help and support screen opened from the profile menu. It shows the help text under the shared
 * title bar; Back returns to the previous screen.
 */
public class HelpSupportFragment extends Fragment {

    private Context context;

    /**
     * The public no-argument constructor lets the framework recreate the fragment from saved
     * state.
     */
    public HelpSupportFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_support, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once, so the title and the hidden menu are restored
        // after another screen has been shown on top.
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.help_and_support_profile));
        AppUtils.getInstance().hideBottomMenu(context);
    }
}
