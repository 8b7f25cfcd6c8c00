/*
 * Manages the texts placed on the photo, kept as TextStickerView children of a sticker container.
 * The editor fragment is looked up by its tag, so only one exists, and its done button adds a new
 * view. saveInstanceState and restoreInstanceState turn each text into a Bundle and rebuild it
 * through addTextView, which also connects the view to the selection listener that StickerManager
 * finds for the container. textPaint, getTextBounds and drawText share one way of sizing and
 * centring multi-line text, so the measured bounds match what is drawn.
 */
package com.fennolor.art.studio.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fennolor.art.studio.sticker.StickerManager;

import java.util.ArrayList;

import cas2.snowfall.photo.frames2018.R;

/**
 * The editor's texts: the text editor fragment, the text views it adds to the sticker container,
 * their saved state, and the drawing shared by the screen and the export.
 */
public class TextOverlayHelper {
    /**
     * Every lookup and the add use this one tag; a different tag would let a second editor open.
     */
    private static final String EDITOR_TAG = "text_editor";
    /**
     * Bundle key for the text list; a caller's key is put in front, e.g. key "main" stores under
     * "maintext_views", so several containers can save into one Bundle.
     */
    private static final String DEFAULT_KEY = "text_views";

    /**
     * Called on recreation before restoreInstanceState, which re-adds the texts; here a text
     * editor that survived is only pointed at the new container.
     */
    public void restoreTextViews(FragmentActivity activity, FrameLayout container, int containerId) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (fragment instanceof TextEditorFragment) {
            ((TextEditorFragment) fragment).stickerContainer = container;
        }
    }

    /**
     * Opens the text editor in containerId unless one is already there.
     */
    public void openTextEditor(FragmentActivity activity, FrameLayout container, int containerId) {
        if (activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG) != null) {
            return;
        }
        TextEditorFragment fragment = new TextEditorFragment();
        fragment.stickerContainer = container;
        // commit, unlike the commitAllowingStateLoss used for removal, throws when the activity
        // state is already saved.
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, EDITOR_TAG)
                .commit();
    }

    /**
     * Saves each text's string, colour, size, view matrix and, once set, canvas matrix.
     */
    public void saveInstanceState(Bundle outState, FrameLayout container, String key) {
        ArrayList<Bundle> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Other children are skipped, so only texts are saved here.
            if (container.getChildAt(i) instanceof TextStickerView) {
                TextData data = ((TextStickerView) container.getChildAt(i)).getTextData();
                Bundle text = new Bundle();
                text.putString("text", data.text);
                text.putInt("color", data.textColor);
                text.putFloat("size", data.textSize);
                // Matrices are stored as their nine values; values() copies them into a new array.
                text.putFloatArray("matrix", values(data.getViewMatrix()));
                // The canvas matrix is written only when present, so restore treats a missing
                // entry as not set.
                if (data.getCanvasMatrix() != null) {
                    text.putFloatArray("canvas", values(data.getCanvasMatrix()));
                }
                texts.add(text);
            }
        }
        outState.putParcelableArrayList(key == null ? DEFAULT_KEY : key + DEFAULT_KEY, texts);
    }

    /**
     * Re-adds the texts saveInstanceState kept under the same key.
     */
    public void restoreInstanceState(FragmentActivity activity, Bundle savedInstanceState, FrameLayout container, int containerId, String key) {
        // The key must follow the same rule as in saving, or nothing is found and the method
        // returns quietly.
        ArrayList<Bundle> texts = savedInstanceState.getParcelableArrayList(key == null ? DEFAULT_KEY : key + DEFAULT_KEY);
        if (texts == null) {
            return;
        }
        for (Bundle text : texts) {
            TextData data = new TextData();
            data.text = text.getString("text");
            data.textColor = text.getInt("color");
            data.textSize = text.getFloat("size");
            // Overwrites, in place, the view matrix of the fresh TextData.
            data.getViewMatrix().setValues(text.getFloatArray("matrix"));
            float[] canvasValues = text.getFloatArray("canvas");
            if (canvasValues != null) {
                TransformMatrix canvasMatrix = new TransformMatrix();
                canvasMatrix.setValues(canvasValues);
                data.restoreCanvasMatrix(canvasMatrix);
            }
            // Views are added in the saved order, which was the container's child order, so the
            // stacking is kept.
            addTextView(container, data);
        }
    }

    private static float[] values(TransformMatrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Closes the text editor while it shows.
     */
    public boolean closeTextEditor(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        // false tells the caller nothing was closed.
        if (fragment == null || !fragment.isVisible()) {
            return false;
        }
        removeEditor(fragment);
        return true;
    }

    /**
     * Removes a text editor fragment that is still attached without showing.
     */
    public boolean closeTextFragment(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        // Unlike closeTextEditor this ignores visibility, so it also closes an editor that is
        // showing.
        if (fragment == null) {
            return false;
        }
        removeEditor(fragment);
        return true;
    }

    private static void removeEditor(Fragment fragment) {
        View view = fragment.getView();
        if (view != null) {
            // The keyboard is hidden first, while the editor's view still has its window token.
            InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // commitAllowingStateLoss lets the removal go ahead even after the activity saved its
        // state, at the cost of that removal not being in the saved state.
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Deselects the selected sticker or text; true when there was one.
     */
    public static boolean deselectViews(FrameLayout container) {
        return TransformableView.deselectAll(container, TransformableView.class);
    }

    static void addTextView(FrameLayout container, TextData data) {
        TextStickerView view = new TextStickerView(container.getContext(), data);
        // The listener is looked up from the container through StickerManager, so the text reports
        // selection to the listener that StickerManager returns for that container.
        view.setTextAndStickerSelectedListener(StickerManager.getSelectedListener(container));
        container.addView(view);
    }

    private static Paint textPaint(TextData textData, int screenWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textData.textColor);
        // Size in pixels is textSize times screenWidth: the default 0.1 on a 1080 px wide screen
        // gives 108 px.
        paint.setTextSize(textData.textSize * screenWidth);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * The bounds of what drawText draws, in the text's own coordinates.
     */
    static RectF getTextBounds(TextData textData, int screenWidth) {
        Paint paint = textPaint(textData, screenWidth);
        // split drops trailing empty strings, so trailing newlines add no height.
        String[] lines = textData.text.split("\n");
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // Height is the font spacing per line, e.g. 3 lines at 40 px give 120, centred as -60..60.
        float height = paint.getFontSpacing() * lines.length;
        // Centred on the origin to match drawText's centre alignment and vertical centring.
        return new RectF(-width / 2, -height / 2, width / 2, height / 2);
    }

    /**
     * Draws the lines centred on the origin, in a size that is textSize times the screen width.
     * The canvas carries the text's placement.
     */
    public static void drawText(Canvas canvas, TextData textData, int screenWidth) {
        Paint paint = textPaint(textData, screenWidth);
        String[] lines = textData.text.split("\n");
        float lineHeight = paint.getFontSpacing();
        // The block's top lies half the total height above the origin, and subtracting the
        // negative ascent moves down to the first baseline: 2 lines, spacing 40, ascent -30 give
        // -40 + 30 = -10, then 30.
        float baseline = -lineHeight * lines.length / 2 - paint.ascent();
        for (String line : lines) {
            // x is 0 with CENTER alignment, so each line is centred horizontally on the origin.
            canvas.drawText(line, 0, baseline, paint);
            baseline += lineHeight;
        }
    }

    /**
     * The text editor: the done button puts the typed text on the photo, unless it is blank, and
     * closes the editor.
     */
    public static class TextEditorFragment extends Fragment {
        /**
         * Not saved with the fragment; openTextEditor sets it before the add, and restoreTextViews
         * sets it again after recreation.
         */
        FrameLayout stickerContainer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_text_editor, container, false);
            final EditText editText = (EditText) view.findViewById(R.id.edt_text_editor);
            view.findViewById(R.id.btn_text_editor_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = editText.getText().toString();
                    // Whitespace-only input is discarded, but accepted text is kept untrimmed.
                    if (stickerContainer != null && text.trim().length() > 0) {
                        TextData data = new TextData();
                        data.text = text;
                        addTextView(stickerContainer, data);
                    }
                    // The editor closes whether or not a text was added.
                    removeEditor(TextEditorFragment.this);
                }
            });
            return view;
        }
    }
}
