/*
 * Pages through a caller-filled list of prebuilt views, adding a view to the container when the
 * pager instantiates its position and removing it on destroy. The view itself serves as the page
 * key, so isViewFromObject is an identity check.
 */
package com.lanteren.vpn.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ServerViewPagerAdapter extends PagerAdapter {

    public List<View> views = new ArrayList<>();

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Only the first page is titled PREMIUM; every other position reads FREE.
        if (position==0){
            return "PREMIUM";
        }else{
            return "FREE";
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
