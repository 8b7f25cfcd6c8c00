/*
 * Wraps the inflated fragment_sticker_frame_pager layout and looks up its recycler, empty view and
 * Lottie animation once, in the private constructor. The only way to create it is inflate, which
 * passes attachToParent straight to LayoutInflater. getRoot returns the view that inflate
 * produced, which is the parent itself when attachToParent is true.
 */
package com.fennolor.art.studio.databinding;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import cas2.snowfall.photo.frames2018.R;

/**
 * The views of fragment_sticker_frame_pager, bound by id.
 */
public class FragmentStickerFramePagerBinding {
    private final View root;
    public final RecyclerView recyclerView;
    public final View emptyView;
    public final LottieAnimationView animationView;

    private FragmentStickerFramePagerBinding(View root) {
        this.root = root;
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        emptyView = root.findViewById(R.id.emptyView);
        animationView = (LottieAnimationView) root.findViewById(R.id.animationView);
    }

    public static FragmentStickerFramePagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentStickerFramePagerBinding(inflater.inflate(R.layout.fragment_sticker_frame_pager, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
