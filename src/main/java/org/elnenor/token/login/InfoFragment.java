/*
 * Shows an onboarding pager that advances itself on a timer, lets the user step through it with a
 * button or jump to its end with a skip link, and then hands off to SIM selection. onResume
 * schedules the first advance, each page selection cancels and reschedules the next, and onPause
 * cancels whatever is pending, so the handler holds at most one advance at a time. Page index 2 is
 * treated as the last page. Reaching it hides the skip link and relabels the button, and from then
 * on the button's label decides whether a tap advances or navigates away.
 */
package org.elnenor.token.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import adapters.InfoPagerAdapter;

import org.elnenor.token.R;
import org.elnenor.token.onboarding.SimSelectionFragment;
import org.elnenor.token.utils.AppUtils;

import transformers.InfoPageTransformer;

public class InfoFragment extends Fragment {

    /**
     * Host captured in onAttach. onCreateView casts it to AppCompatActivity, so the host must be
     * one, and every string lookup here goes through it.
     */
    private Context context;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. The advance runnable touches views and depends on that being the main thread.
     */
    private Handler handler = new Handler();
    private AppCompatButton startButton;
    private AppCompatTextView skipView;
    /**
     * Moves one page forward with animation but never reposts itself: the page selection it causes
     * reschedules it. On the last page the pager has no new page to select, so no selection
     * callback fires and auto-advance stops.
     */
    private Runnable autoSlideRunnable = new Runnable() {
        @Override
        public void run() {
            int nextItem = viewPager.getCurrentItem() + 1;
            viewPager.setCurrentItem(nextItem, true);
            if(viewPager.getCurrentItem() == 2) {
                skipView.setVisibility(View.GONE);
                startButton.setText(context.getResources().getString(R.string.button_start_registration));
            }
        }
    };

    public InfoFragment() {
        // Required empty public constructor
    }

    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.color.white);
        AppUtils.getInstance().setLightStatusBar((AppCompatActivity) context, 0);
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first auto-advance after each resume uses this 3-second delay. Every later one is
        // rescheduled at 5 seconds by onPageSelected.
        handler.postDelayed(autoSlideRunnable, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume posts the advance again.
        handler.removeCallbacks(autoSlideRunnable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.vp_info);
        tabLayout = view.findViewById(R.id.tl_info);
        startButton = view.findViewById(R.id.btn_start);
        skipView = view.findViewById(R.id.tv_skip);
        startButton.setOnClickListener(v -> onStartButtonClick(v));
        skipView.setOnClickListener(v -> onSkipClick(v));

        InfoPagerAdapter infoPagerAdapter = new InfoPagerAdapter(context);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setPageTransformer(new InfoPageTransformer());
        viewPager.setAdapter(infoPagerAdapter);
        // Every selection, whether from a swipe, the button, skip or auto-advance, cancels the
        // pending advance and posts a fresh one. A manual swipe therefore restarts the 5-second
        // wait instead of letting an earlier advance fire.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                handler.removeCallbacks(autoSlideRunnable);
                handler.postDelayed(autoSlideRunnable, 5000);
                // Also catches swipes onto index 2, which neither the runnable nor the button path
                // handles, so the label switch happens however the last page is reached.
                if(position == 2) {
                    skipView.setVisibility(View.GONE);
                    startButton.setText(context.getResources().getString(R.string.button_start_registration));
                }
            }
        });
        // The mediator builds one tab per adapter item and keeps the selected tab in step with the
        // pager. attach needs the adapter already set, which is why it comes last.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> configureTab(tab, position));
        tabLayoutMediator.attach();
    }

    /**
     * The button's label acts as its state. Once it reads the registration string, any tap
     * replaces this fragment in the main container with SIM selection.
     */
    private void onStartButtonClick(View view) {
        if(startButton.getText().toString().equals(context.getResources().getString(R.string.button_start_registration))) {
            AppUtils.getInstance().navigateToFragment(context,
                    SimSelectionFragment.newInstance(),
                    "SIM_SELECTION_FRAGMENT",
                    R.id.fl_main_activity,false,true);
        }  else if(viewPager.getCurrentItem() == 2 && startButton.getText().toString().equals(context.getResources().getString(R.string.button_next))) {
            skipView.setVisibility(View.GONE);
            AppUtils.getInstance().navigateToFragment(context,
                    SimSelectionFragment.newInstance(),
                    "SIM_SELECTION_FRAGMENT",
                    R.id.fl_main_activity,false,true);
        }else {
            // Otherwise the tap advances by page: 0 goes to 1, and 1 goes to 2 and relabels the
            // button early so the next tap navigates. Index 2 navigates directly.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    viewPager.setCurrentItem(1);
                    break;
                case 1:
                    skipView.setVisibility(View.GONE);
                    viewPager.setCurrentItem(2);
                    startButton.setText(context.getResources().getString(R.string.button_start_registration));
                    break;
                case 2:
                    AppUtils.getInstance().navigateToFragment(context,
                            SimSelectionFragment.newInstance(),
                            "SIM_SELECTION_FRAGMENT",
                            R.id.fl_main_activity,false,true);
                    break;
            }
        }
    }

    /**
     * Jumps straight to index 2 and relabels the button, so one more tap on it leaves for SIM
     * selection.
     */
    private void onSkipClick(View view) {
        skipView.setVisibility(View.GONE);
        viewPager.setCurrentItem(2);
        startButton.setText(context.getResources().getString(R.string.button_start_registration));
    }

    /**
     * Per-tab setup hook for the mediator. It changes nothing, so the tabs keep their defaults.
     */
    private static void configureTab(@NonNull TabLayout.Tab tab, int position) {

    }

}
