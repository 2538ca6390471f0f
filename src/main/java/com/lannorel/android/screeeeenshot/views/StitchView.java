/*
 * Shows two frames stacked, the top frame in the upper half and the bottom frame in the lower
 * half, each magnified ZOOM times, with a line at the seam. Dragging in a half scrolls that frame
 * vertically, and horizontal movement of the first finger pans both frames together. The shifts
 * are in bitmap pixels; each source rectangle is a window of view size divided by ZOOM placed at
 * those shifts and drawn scaled into its half. The two stitch getters report the row where the top
 * frame is cut and the row where the bottom frame starts, and setStitches restores them.
 */
package com.lannorel.android.screeeeenshot.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lannorel.android.screeeeenshot.R;

import java.util.ArrayList;

public class StitchView extends View {
    /**
     * Each bitmap pixel covers ZOOM by ZOOM view pixels, so visible windows are the view size
     * divided by ZOOM and finger movement is divided by ZOOM as well.
     */
    private static final int ZOOM = 3;

    private Bitmap mTopFrameBitmap;
    private Rect mTopFrameSrcRect, mTopFrameDestRect;
    private Bitmap mBottomFrameBitmap;
    private Rect mBottomFrameSrcRect, mBottomFrameDestRect;
    private Paint mBasicPaint;
    private Paint mLinePaint;

    /**
     * First bitmap column shown at the left edge, shared by both frames.
     */
    private float mLeftShift;
    private float mTopFrameShift;
    private float mBottomFrameShift;

    /**
     * Pointer ids in the order they went down; the first one drives horizontal panning.
     */
    private ArrayList<Integer> mAllPointerIds;
    private float mMasterPointerLastX;
    /**
     * Pointers that went down in the upper half; only the first one scrolls the top frame.
     */
    private ArrayList<Integer> mTopFramePointerIds;
    private float mTopFramePointerLastY;
    private ArrayList<Integer> mBottomFramePointerIds;
    private float mBottomFramePointerLastY;

    public StitchView(Context context) {
        super(context);
        construct(context);
    }

    public StitchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        construct(context);
    }

    public StitchView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        construct(context);
    }

    @SuppressWarnings("deprecation")
    private void construct(Context context) {
        Resources res = context.getResources();
        mTopFrameSrcRect = new Rect();
        mBottomFrameSrcRect = new Rect();
        mTopFrameDestRect = new Rect();
        mBottomFrameDestRect = new Rect();
        mBasicPaint = new Paint();
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(1.f);
        mLinePaint.setColor(res.getColor(R.color.stitch_view_separator));

        mAllPointerIds = new ArrayList<>();
        mTopFramePointerIds = new ArrayList<>();
        mBottomFramePointerIds = new ArrayList<>();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // With a height of 1200 the top frame fills rows 0 to 600 and the bottom frame rows 600 to
        // 1200.
        mTopFrameDestRect.set(0, 0, w, h/2);
        mBottomFrameDestRect.set(0, h/2, w, h);

        // Shifts set before the first layout were clamped to a window of no rows, so they are
        // clamped again to the new one.
        if (mTopFrameBitmap != null && mBottomFrameBitmap != null) {
            appendShiftDeltaY(true, 0, false);
            appendShiftDeltaY(false, 0, false);
        }

        recalculateSrcRects(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mTopFrameBitmap != null && mBottomFrameBitmap != null) {
            canvas.drawBitmap(mTopFrameBitmap, mTopFrameSrcRect, mTopFrameDestRect, mBasicPaint);
            canvas.drawBitmap(mBottomFrameBitmap, mBottomFrameSrcRect, mBottomFrameDestRect, mBasicPaint);
            canvas.drawLine(0, getHeight()/2, getWidth(), getHeight()/2, mLinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTopFrameBitmap == null || mBottomFrameBitmap == null) {
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int downIndex = event.getActionIndex();
                int downId = event.getPointerId(downIndex);

                // The half where the first finger lands decides which frame it scrolls.
                if (event.getY() < getHeight()/2) {
                    mAllPointerIds.add(downId);
                    mTopFramePointerIds.add(downId);
                    mTopFramePointerLastY = event.getY();
                } else {
                    mAllPointerIds.add(downId);
                    mBottomFramePointerIds.add(downId);
                    mBottomFramePointerLastY = event.getY();
                }
                mMasterPointerLastX = event.getX();

                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);

                mAllPointerIds.add(pointerId);

                if (event.getY(pointerIndex) < getHeight()/2) {
                    mTopFramePointerIds.add(pointerId);
                    // Only the first finger in a half records a start position, since later
                    // fingers do not move that frame until they become first.
                    if (mTopFramePointerIds.size() == 1) mTopFramePointerLastY = event.getY(pointerIndex);
                } else {
                    mBottomFramePointerIds.add(pointerId);
                    if (mBottomFramePointerIds.size() == 1) mBottomFramePointerLastY = event.getY(pointerIndex);
                }

                return true;

            case MotionEvent.ACTION_MOVE:
                int masterIndex = event.findPointerIndex(mAllPointerIds.get(0));
                int topIndex = mTopFramePointerIds.isEmpty() ? -1 : event.findPointerIndex(mTopFramePointerIds.get(0));
                int bottomIndex = mBottomFramePointerIds.isEmpty() ? -1 : event.findPointerIndex(mBottomFramePointerIds.get(0));

                // A finger moved 30 pixels to the right gives a delta of 10 bitmap pixels, which
                // lowers the left shift by 10 and pans towards the left edge.
                float master_dx = event.getX(masterIndex) - mMasterPointerLastX;
                appendShiftDeltaX(master_dx/ZOOM, false);
                mMasterPointerLastX = event.getX(masterIndex);

                if (topIndex != -1) {
                    float top_dy = event.getY(topIndex) - mTopFramePointerLastY;
                    // Dragging down by 30 pixels lowers the top shift by 10, showing earlier rows
                    // of the top frame.
                    appendShiftDeltaY(true, top_dy/ZOOM, false);
                    mTopFramePointerLastY = event.getY(topIndex);
                }

                if (bottomIndex != -1) {
                    float bottom_dy = event.getY(bottomIndex) - mBottomFramePointerLastY;
                    appendShiftDeltaY(false, bottom_dy/ZOOM, false);
                    mBottomFramePointerLastY = event.getY(bottomIndex);
                }

                // Rectangles are rebuilt once after all three shifts change, not after each one.
                recalculateSrcRects(true);
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                int upIndex = event.getActionIndex();
                int upId = event.getPointerId(upIndex);

                mAllPointerIds.remove((Integer) upId);
                mTopFramePointerIds.remove((Integer) upId);
                mBottomFramePointerIds.remove((Integer) upId);

                // The last positions are taken from the fingers that are now first in each list,
                // so the next move does not jump; an empty list resets its position to 0.
                mTopFramePointerLastY = mTopFramePointerIds.isEmpty() ? 0 : event.getY(event.findPointerIndex(mTopFramePointerIds.get(0)));
                mBottomFramePointerLastY = mBottomFramePointerIds.isEmpty() ? 0 : event.getY(event.findPointerIndex(mBottomFramePointerIds.get(0)));
                mMasterPointerLastX = mAllPointerIds.isEmpty() ? 0 : event.getX(event.findPointerIndex(mAllPointerIds.get(0)));

                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last finger lifting or a cancel ends the gesture, so every tracked pointer
                // is dropped.
                mAllPointerIds.clear();
                mTopFramePointerIds.clear();
                mBottomFramePointerIds.clear();
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    public void setBitmaps(Bitmap topFrameBitmap, Bitmap bottomFrameBitmap) {
        mTopFrameBitmap = topFrameBitmap;
        mBottomFrameBitmap = bottomFrameBitmap;

        if (mTopFrameBitmap != null && mBottomFrameBitmap != null) {
            // The top frame starts scrolled to its last rows and the bottom frame to its first
            // rows: a 2000-row top frame in a 600-pixel half shows 200 rows, so its shift is 1800.
            mTopFrameShift = mTopFrameBitmap.getHeight() - mTopFrameDestRect.height()/ZOOM;
            mBottomFrameShift = 0;
        }

        recalculateSrcRects(true);
    }

    public int getBottomStitchOfTopFrame() {
        // Row just past the visible top window; with a shift of 1800 and a 200-row window this is
        // 2000.
        return (int) mTopFrameShift + mTopFrameDestRect.height()/ZOOM;
    }

    public int getTopStitchOfBottomFrame() {
        return (int) mBottomFrameShift;
    }

    public void setStitches(int bottomStitchOfTopFrame, int topStitchOfBottomFrame) {
        // Inverts the getter above, so a stitch of 2000 with a 200-row window gives a shift of
        // 1800.
        mTopFrameShift = bottomStitchOfTopFrame - mTopFrameDestRect.height()/ZOOM;
        mBottomFrameShift = topStitchOfBottomFrame;

        // A zero delta clamps the top shift into its range and redraws.
        appendShiftDeltaY(true, 0);
    }

    public void appendShiftDeltaX(float dX) {
        appendShiftDeltaX(dX, true);
    }

    public void appendShiftDeltaY(boolean isTop, float dY) {
        // Until both frames are set there is nothing to move.
        if (mTopFrameBitmap == null || mBottomFrameBitmap == null) return;
        appendShiftDeltaY(isTop, dY, true);
    }

    private void appendShiftDeltaX(float dX, boolean andRecalculateSrcRects) {
        // Clamps the left shift between 0 and the top frame's width minus the visible width: a
        // 1080-wide bitmap in a 1080-wide view shows 360 columns, so the shift stays within 0 to
        // 720.
        mLeftShift = Math.min(
                Math.max(mLeftShift - dX, 0),
                mTopFrameBitmap.getWidth() - mTopFrameDestRect.width()/ZOOM
        );

        if (andRecalculateSrcRects) recalculateSrcRects(true);
    }

    private void appendShiftDeltaY(boolean isTopFrame, float dY, boolean andRecalculateSrcRects) {
        if (isTopFrame) {
            // Clamps to between 0 and the last shift that still fills the window; a shift of 1800
            // with a delta of 10 becomes 1790.
            mTopFrameShift = Math.min(
                    Math.max(mTopFrameShift - dY, 0),
                    mTopFrameBitmap.getHeight() - mTopFrameDestRect.height()/ZOOM
            );
        } else {
            mBottomFrameShift = Math.min(
                    Math.max(mBottomFrameShift - dY, 0),
                    mBottomFrameBitmap.getHeight() - mBottomFrameDestRect.height()/ZOOM
            );
        }

        if (andRecalculateSrcRects) recalculateSrcRects(true);
    }

    private void recalculateSrcRects(boolean andInvalidate) {
        // Before layout, or while either frame is missing, there is no window to compute, but a
        // redraw is still requested when asked.
        if (getWidth() == 0 || getHeight() == 0 || mTopFrameBitmap == null || mBottomFrameBitmap == null) {
            if (andInvalidate) invalidate();
            return;
        }

        int left = (int) mLeftShift;
        // With a left shift of 100 and a 1080-wide view the visible columns run from 100 to 460.
        int right = (int) mLeftShift + mTopFrameDestRect.width()/ZOOM;

        int topFrameTop = (int) mTopFrameShift;
        int topFrameBottom = (int) mTopFrameShift + mTopFrameDestRect.height()/ZOOM;

        int bottomFrameTop = (int) mBottomFrameShift;
        int bottomFrameBottom = (int) mBottomFrameShift + mBottomFrameDestRect.height()/ZOOM;

        // Both frames use the same columns and differ only in their rows.
        mTopFrameSrcRect.set(left, topFrameTop, right, topFrameBottom);
        mBottomFrameSrcRect.set(left, bottomFrameTop, right, bottomFrameBottom);

        if (andInvalidate) invalidate();
    }
}
