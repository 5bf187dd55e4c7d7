package com.lorrorio.iQSE_W;

import android.view.MotionEvent;
import android.widget.SeekBar;

/** A finger on a seek bar's track, placed by step. */
class SeekFinger {
    /** Drags the thumb from where it is to this step and lets go. */
    static void slide(SeekBar bar, int step) {
        touch(bar, MotionEvent.ACTION_DOWN, bar.getProgress());
        touch(bar, MotionEvent.ACTION_MOVE, step);
        touch(bar, MotionEvent.ACTION_UP, step);
    }

    /** Taps the track at this step. */
    static void tap(SeekBar bar, int step) {
        touch(bar, MotionEvent.ACTION_DOWN, step);
        touch(bar, MotionEvent.ACTION_UP, step);
    }

    private static void touch(SeekBar bar, int action, int step) {
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + track * step / (float) bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
    }
}
