package com.fennolor.art.studio.crop;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

public class CropFragment extends Fragment {

    public interface CropListener {
        void cropFragmentFinish();

        void applyBitmap(int left, int top, int right, int bottom);
    }

    private CropListener cropListener;
    private Bitmap bitmap;

    public void setCropListener(CropListener listener) {
        cropListener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void handleBackPressed() {
        if (cropListener != null) {
            cropListener.cropFragmentFinish();
        }
    }
}
