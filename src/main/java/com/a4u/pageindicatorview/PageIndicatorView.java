/*
 * Draws a row of equal dots, one per page, with the dot at the selected position in the selected
 * colour and the rest in the unselected colour. setCount changes the width, so it asks for a new
 * layout, while setSelection only changes colours and redraws. The position fields go into the
 * view's saved state and are read back on restore, so the selection survives recreation of the
 * view.
 */
package com.a4u.pageindicatorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.a4u.pageindicatorview.draw.data.PositionSavedState;
import com.a4u.vdffb.R;

/**
 * One dot per page; the selected page's dot is drawn in another colour.
 */
public class PageIndicatorView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float radius;
    public final float spacing;
    public int count;
    public int selectedPosition;
    public int selectingPosition;
    public int lastSelectedPosition;

    public PageIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Radius and gap are 4 dp and 8 dp converted to pixels, e.g. 8 px and 16 px at density 2.
        radius = 4 * density;
        spacing = 8 * density;
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
    }

    public void setSelection(int position) {
        lastSelectedPosition = selectedPosition;
        selectingPosition = position;
        selectedPosition = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is each dot's diameter plus one gap between neighbours: count 3 at density 2 gives
        // 3*16 + 2*16 = 80 px plus padding, and Math.max keeps a zero count from subtracting a
        // gap.
        int width = (int) (count * 2 * radius + Math.max(count - 1, 0) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < count; i++) {
            paint.setColor(ContextCompat.getColor(getContext(),
                    i == selectedPosition ? R.color.indicatorSelected : R.color.indicatorUnselected));
            // Dot i is centred one radius in from the left padding and moves a diameter plus a gap
            // per index, matching the width from onMeasure: at density 2, i = 2 sits at 8 + 2*32 =
            // 72 px.
            float x = getPaddingLeft() + radius + i * (2 * radius + spacing);
            canvas.drawCircle(x, getPaddingTop() + radius, radius, paint);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        PositionSavedState state = new PositionSavedState(super.onSaveInstanceState());
        state.setSelectedPosition(selectedPosition);
        state.setSelectingPosition(selectingPosition);
        state.setLastSelectedPosition(lastSelectedPosition);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state of another type was not written by this view, so it goes straight to the
        // superclass and the positions keep their values.
        if (!(state instanceof PositionSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        PositionSavedState positionState = (PositionSavedState) state;
        super.onRestoreInstanceState(positionState.getSuperState());
        selectedPosition = positionState.getSelectedPosition();
        selectingPosition = positionState.getSelectingPosition();
        lastSelectedPosition = positionState.getLastSelectedPosition();
        invalidate();
    }
}
