/*
 * ViewPager2 calls transformPage for each page with its offset from the current position. Alpha
 * falls linearly with distance: at position 0.25 a page is 0.75 opaque, and at -0.5 it is 0.5
 * opaque.
 */
package transformers;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Fades the intro pages in and out as they slide: fully opaque in the centre, transparent one page
 * away.
 */
public class InfoPageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(@NonNull View page, float position) {
        // Pages a full page away or farther are fully hidden, which also covers offsets larger
        // than 1 in either direction.
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else {
            page.setAlpha(1f - Math.abs(position));
        }
    }
}
