/*
 * Shows a bitmap full-size above a child FilterFragment and turns the user's button clicks into
 * apply or cancel results for the host. The host supplies the source through showFilteredBitmap,
 * which hands it on to the child, and the child reports each processed bitmap back through
 * BitmapUpdateListener, which displays it and keeps it as appliedBitmap. Picking an item in the
 * child sets filterChanged, and while it is set the apply and cancel buttons save or discard that
 * pending change instead of reporting to the FilterCallback. The callback is only reached from
 * myClickHandler, so setCallback has to be called before apply or cancel can end the screen.
 */
package com.fennolor.art.studio.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cas2.snowfall.photo.frames2018.R;

import com.fennolor.art.studio.effect.CropState;

import java.lang.reflect.Field;

public class FullFilterFragment extends android.support.v4.app.Fragment {
    ImageView imageView;
    View headerView;
    /**
     * Last bitmap given to showFilteredBitmap; onActivityCreated shows it, so a bitmap handed in
     * before the view exists still appears.
     */
    Bitmap bitmap;
    Context context;
    Activity activity;
    /**
     * Latest result from the child through BitmapUpdateListener; null until the child produces
     * one, which the apply button reads as nothing to apply and reports onCancel.
     */
    Bitmap appliedBitmap;

    /**
     * Set when an item is picked in the child and cleared when apply saves or cancel discards it;
     * while set, neither button reports to the callback.
     */
    private boolean filterChanged;
    private TextView titleView;

    FilterFragment filterFragment;
    FilterCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_full_filter, container, false);

        imageView = rootView.findViewById(R.id.imageView1);
        headerView = rootView.findViewById(R.id.full_fragment_apply_filter_header);
        titleView = rootView.findViewById(R.id.txt_fragment_effect_title);

        // Runs each time the view is built, but does nothing while filterFragment is already set.
        initFilterFragment(true);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both fields take getActivity() rather than the parameter, so they hold the same host
        // object.
        this.context = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        imageView.setImageBitmap(bitmap);
    }

    public void showFilteredBitmap(Bitmap bitmap, CropState params) {
        this.bitmap = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (filterFragment != null) {
            // Only when the incoming params have the same type as the child's current params does
            // the child get setSourceBitmap; a different type, null params or no params on the
            // child all lead to setBitmap.
            if (params != null && filterFragment.effectParams != null && params.type == filterFragment.effectParams.type) {
                filterFragment.setSourceBitmap(this.bitmap);
            }
            else {
                filterFragment.setBitmap(this.bitmap);
            }
            if (params != null) {
                // Params are applied after the bitmap is handed over, so the child already holds
                // the new image when they take effect.
                filterFragment.applyParams(params);
            }
        }
    }

    /**
     * Looks up an existing child under the tag first, so a child the manager still holds is reused
     * instead of being added a second time.
     */
    void initFilterFragment(boolean debug) {
        if (filterFragment == null) {
            filterFragment = (FilterFragment) this.getChildFragmentManager().findFragmentByTag("MY_FRAGMENT");
            // A new FilterFragment is built only when the lookup under "MY_FRAGMENT" returns null.
            // The debug flag, the item listener and the add are then done once, under the same tag.
            if (filterFragment == null) {
                filterFragment = new FilterFragment();
                filterFragment.setDebugFlag(debug);
                filterFragment.setArguments(this.getArguments());
                filterFragment.setSelectListener(new ItemSelectListener() {
                    @Override
                    public void onItemSelected(int selectedItem) {
                        filterChanged = true;
                        titleView.setText(filterFragment.getLabel(selectedItem));
                    }
                });
                this.getChildFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, filterFragment, "MY_FRAGMENT")
                        .commit();
            } else {
                filterFragment.setDebugFlag(debug);
            }
            // The show runs in both branches, and the bitmap and scroll listeners are set on the
            // child each time, so results from a reused child reach this instance.
            this.getChildFragmentManager().beginTransaction()
                    .show(filterFragment)
                    .commit();
            filterFragment.setCallback(new BitmapUpdateListener());
            filterFragment.setTextureScrollListener(new FilterListenerStub());
        }
    }

  public void setCallback(FilterCallback callback) {
    this.callback = callback;
  }

    /**
     * The apply button, the cancel button and any other id are handled apart; for example, apply
     * after picking an item saves it and stays open, and a second apply with a child result
     * reports onApply.
     */
    public void myClickHandler(View view) {
        if (view.getId() == R.id.button_apply_filter) {
            if (filterChanged) {
                titleView.setText(getString(R.string.fragment_effect_filter_title));
                filterFragment.saveChanges();
                filterChanged = false;
            }
            else if (appliedBitmap == null) {
                filterFragment.resetAndRefresh();
                callback.onCancel();
            }
            else {
                // The CropState is built from the child's params before resetAndRefresh runs, so
                // it is taken from the state in effect when apply was pressed.
                CropState params = new CropState(filterFragment.effectParams);

                filterFragment.resetAndRefresh();
                callback.onApply(appliedBitmap, params);
            }
        }
        else if (view.getId() == R.id.button_lib_cancel) {
            if (filterChanged) {
                titleView.setText(getString(R.string.fragment_effect_filter_title));
                filterFragment.cancelChanges();
                filterChanged = false;
            }
            else {
                filterFragment.resetAndRefresh();
                callback.onCancel();
            }
        }
        else {
            // Looked up again from the fragment's view when the field is not set.
            if (headerView == null) {
                headerView = getView().findViewById(R.id.full_fragment_apply_filter_header);
            }
            int viewId = view.getId();
            // The reset button also shows the header before the child handles the id; every other
            // id is only forwarded.
            if (viewId == R.id.button_filter_reset) {
                headerView.setVisibility(View.VISIBLE);
            }
            filterFragment.myClickHandler(viewId);
        }
    }

    public boolean commitFilter() {
        // True only when a child exists, reports isModified and isInLibrary; the header is shown
        // just in that case.
        boolean returnVal =  filterFragment != null && filterFragment.isModified() && filterFragment.isInLibrary();
        if (returnVal) {
            headerView.setVisibility(View.VISIBLE);
        }
        return returnVal;
    }

    public interface FilterMarker {

    }

    class FilterListenerStub implements FilterMarker {

    }

    /**
     * Receives each bitmap the child produces, shows it and keeps it as the result the apply
     * button reports.
     */
    class BitmapUpdateListener implements FilterFragment.BitmapCallback {
        @Override
        public void onBitmap(Bitmap newBitmap) {
            imageView.setImageBitmap(newBitmap);
            appliedBitmap = newBitmap;
        }
    }

    /**
     * Implemented by the host: onCancel when the user leaves without a result, onApply with the
     * last child bitmap and its params.
     */
    public interface FilterCallback {

        void onCancel();

        void onApply(Bitmap filteredBitmap, CropState params);

    }

  /**
   * Set only on a newly created child; picking an item marks a pending change and shows that
   * item's label as the title.
   */
  public interface ItemSelectListener {
    void onItemSelected(int activeItem);
  }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // no state is saved
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // clears the child fragment manager held by the base fragment
        try {
            // Sets the private field mChildFragmentManager of the support Fragment to null by
            // reflection; if the field does not exist or access is refused, detaching fails with a
            // RuntimeException.
            Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
