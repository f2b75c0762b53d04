/*
 * Supplies the pager with one ContentFragment per URL in the list, each built with the shared
 * gesture detector, and keeps a map from position to the page fragments that currently exist.
 * instantiateItem records whichever fragment the base class returns, whether newly built or
 * restored, and destroyItem drops it before the base class tears it down. So getFragment gives
 * null for any page outside the pager's live window.
 */
package com.fenbezo.audioviewer;

import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One ContentFragment per page URL. getFragment gives the page's fragment while it exists, else null.
 */
public class ContentFragAdapter extends FragmentStatePagerAdapter {
    private final List<String> urls;
    private final GestureDetector detector;
    private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public ContentFragAdapter(FragmentManager fm, List<String> urls, GestureDetector detector) {
        super(fm);
        this.urls = urls;
        this.detector = detector;
    }

    @Override
    public Fragment getItem(int position) {
        return ContentFragment.newInstance(urls.get(position), detector);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Stored after the super call so the map holds the very fragment the pager shows at this
        // position.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super so that, from here on, getFragment never hands out a fragment that
        // is being destroyed.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
