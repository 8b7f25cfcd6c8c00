/*
 * Shows a list of images full-screen in a pager, starting at a given position, with a share action
 * and a delete on long press for each page. newInstance packs the list and start index into
 * arguments that onCreateView reads to build the ViewerAdapter, which reports share and long-press
 * events through ViewerItemListener. A confirmed delete removes the file's MediaStore row, then
 * the item from items, and refreshes the adapter. dismiss removes the fragment from the activity's
 * fragment manager and then tells the optional ViewerCloseListener.
 */
package com.fennolor.art.studio.filter;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import cas2.snowfall.photo.frames2018.R;

import com.fennolor.art.studio.adapter.ViewerAdapter;
import com.fennolor.art.studio.model.ImageItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageViewerFragment extends android.support.v4.app.Fragment {
    // newInstance constructor for creating fragment with arguments
    public static ImageViewerFragment newInstance(ArrayList<ImageItem> data, int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("data", data);
        bundle.putInt("position", position);

        ImageViewerFragment viewer = new ImageViewerFragment();
        viewer.setArguments(bundle);
        return viewer;
    }

    private ArrayList<ImageItem> items;
    private ViewerAdapter adapter;
    /**
     * One builder serves every long press; its positive button is replaced each time so it targets
     * the pressed position.
     */
    private android.support.v7.app.AlertDialog.Builder deleteDialogBuilder;
    private android.support.v7.app.AlertDialog dialog;

    private ViewerCloseListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullscreen_preview, container, false);

        // The negative button only closes the dialog; the positive button is set per long press in
        // onItemLongClick because it needs the position.
        deleteDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        deleteDialogBuilder.setMessage(R.string.delete_image_message);
        deleteDialogBuilder.setNegativeButton(R.string.collage_lib_header_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        ViewPager pager = (ViewPager) view.findViewById(R.id.vpg_fullscreen_img);

        ImageButton backButton = (ImageButton) view.findViewById(R.id.imb_fullscreen_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Bundle bundle = getArguments();
        // Without arguments no adapter is set and items stays null, so the pager shows no pages.
        if (bundle != null) {
            int startPosition = bundle.getInt("position");
            items = bundle.getParcelableArrayList("data");
            adapter = new ViewerAdapter(getActivity(), items);
            adapter.setListener(new ViewerItemListener());

            pager.setAdapter(adapter);
            // ViewPager clamps a start position outside the list to its first or last page.
            pager.setCurrentItem(startPosition);
        }

        return view;
    }

    public void setListener(ViewerCloseListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        // commitAllowingStateLoss lets the removal go ahead even after the activity has saved its
        // state, where commit would throw; the listener is told right away, before the queued
        // transaction runs.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commitAllowingStateLoss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Finds the MediaStore row by canonical path, falling back to the absolute path when
     * canonicalization throws. For example, a file reached through a symlinked folder has
     * different canonical and absolute paths, so if the canonical query deletes 0 rows the
     * absolute path is tried; when both paths are equal the second query is skipped.
     */
    private void deleteMediaFile(ContentResolver resolver, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        int result = resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?",
                new String[]{canonicalPath});
        if (result == 0) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?",
                        new String[]{absolutePath});
            }
        }
    }

    class ViewerItemListener implements ViewerAdapter.ViewerListener {

        @Override
        public void onItemShare(View view, int position) {
            // Positions outside items are ignored; an item with a null path shares nothing and
            // shows no message, while any exception from building or starting the intent shows the
            // toast.
            if (position >= 0 && position < items.size()) {
                ImageItem item = items.get(position);

                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setType("image/jpeg");
                    if (item.getPath() != null) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getPath())));
                        startActivity(shareIntent);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.no_share_intent), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onItemLongClick(View view, final int position) {
            // Replacing the positive button here means the dialog created next deletes exactly
            // this position.
            deleteDialogBuilder.setPositiveButton(R.string.collage_lib_context_button_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The position is checked again when the button is pressed, since the list may
                    // have shrunk after the dialog was built. An item without a path is ignored.
                    if (position >= 0 && position < items.size() && items.get(position).getPath() != null) {
                        ImageItem item = items.get(position);
                        File file = new File(item.getPath());
                        // A file already gone from disk leaves its item in the list and the
                        // adapter unchanged.
                        if (file.exists()) {
                            deleteMediaFile(getActivity().getContentResolver(), file);
                            items.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            dialog = deleteDialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * Called from dismiss after the removal has been queued.
     */
    public interface ViewerCloseListener {

        void onDismissed();
    }
}
