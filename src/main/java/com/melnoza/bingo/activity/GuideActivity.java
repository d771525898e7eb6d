/*
 * Shows a swipeable guide made of four fragment pages, with four radio buttons marking the current
 * page. onCreate fills a list with one fragment per page. After recreation it swaps in the
 * instances the fragment manager restored, then hands the list to an adapter that serves fragments
 * by index. When a page is selected, the listener checks the radio button at that index and calls
 * anim() on that page's fragment, casting by position. The list order must therefore match both
 * the button order and the fragment types. The back key does nothing on this screen.
 */
package com.melnoza.bingo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melnoza.bingo.R;
import com.melnoza.bingo.fragment.GuideFourFragment;
import com.melnoza.bingo.fragment.GuideOneFragment;
import com.melnoza.bingo.fragment.GuideThreeFragment;
import com.melnoza.bingo.fragment.GuideTwoFragment;

import java.util.ArrayList;

/**
 * 引导页
 *
 *
 */
public class GuideActivity extends FragmentActivity {

    private ViewPager guid_viewpager;
    private RadioGroup group;
    private RadioButton[] buttons;
    /**
     * Index is page position: slots 0 to 3 must hold the One, Two, Three and Four fragments in
     * that order, or the casts in onPageSelected throw ClassCastException.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_main);

        group = (RadioGroup) findViewById(R.id.radioGroup1);
        // Indexed by page position in onPageSelected, so there must be one button per fragment,
        // four here.
        buttons = new RadioButton[]{(RadioButton) findViewById(R.id.radio0),
                (RadioButton) findViewById(R.id.radio1),
                (RadioButton) findViewById(R.id.radio2),
                (RadioButton) findViewById(R.id.radio3)
        };
        guid_viewpager = (ViewPager) findViewById(R.id.guide_viewPager);

        GuideOneFragment one = new GuideOneFragment();
        GuideTwoFragment two = new GuideTwoFragment();
        GuideThreeFragment three = new GuideThreeFragment();
        GuideFourFragment four = new GuideFourFragment();

        fragments.add(one);
        fragments.add(two);
        fragments.add(three);
        fragments.add(four);
        if (savedInstanceState != null) {
            // After recreation the pager shows the fragments the manager restored under the
            // adapter's tags, so those take the places of the new ones.
            for (int i = 0; i < fragments.size(); i++) {
                // FragmentPagerAdapter tags its fragments as "android:switcher:" plus the pager's
                // view id plus ":" plus the item id, which is the position by default. For
                // example, page 2 is looked up as "android:switcher:<pager id>:2". A null result
                // leaves the newly made fragment in place.
                Fragment restored = getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + R.id.guide_viewPager + ":" + i);
                if (restored != null) {
                    fragments.set(i, restored);
                }
            }
        }

        FragmentPagerAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
        guid_viewpager.setAdapter(adapter);
        guid_viewpager.setOnPageChangeListener(new PageChangeListener());
    }

    @Override
    public void onBackPressed() {

    }

    private class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances of the list (restored ones after recreation), so anim() is
            // called on the same fragments the pager shows.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Follows the list size, so the page count stays equal to the number of fragments
            // added in onCreate.
            return fragments.size();
        }

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // arg0 is the newly selected page index; checking the button keeps the indicator in
            // step with swipes, and checking one button in a RadioGroup unchecks the others.
            buttons[arg0].setChecked(true);
            if (arg0 == 0) {
                GuideOneFragment one = (GuideOneFragment) fragments.get(arg0);
                one.anim();
            } else if (arg0 == 1) {
                GuideTwoFragment two = (GuideTwoFragment) fragments.get(arg0);
                two.anim();
            } else if (arg0 == 2) {
                GuideThreeFragment three = (GuideThreeFragment) fragments.get(arg0);
                three.anim();
            } else if (arg0 == 3) {
                GuideFourFragment four = (GuideFourFragment) fragments.get(arg0);
                four.anim();
            }
        }

    }
}
