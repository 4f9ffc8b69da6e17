/*
 * Saves and restores three page-indicator positions (selected, selecting and last selected) with a
 * view's saved state. The parent's state goes first, then the three ints. The Parcel constructor
 * reads them back in that same order, so the write and read sequences must change together.
 */
package com.a4u.pageindicatorview.draw.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class PositionSavedState extends View.BaseSavedState {

    /**
     * The platform uses this creator to rebuild the state from a parcel; it goes through the
     * Parcel constructor below.
     */
    public static final Creator<PositionSavedState> CREATOR = new Creator<PositionSavedState>() {
        @Override
        public PositionSavedState createFromParcel(Parcel in) {
            return new PositionSavedState(in);
        }

        @Override
        public PositionSavedState[] newArray(int size) {
            return new PositionSavedState[size];
        }
    };

    public int selectedPosition;
    public int selectingPosition;
    public int lastSelectedPosition;

    public int getLastSelectedPosition() {
        return lastSelectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getSelectingPosition() {
        return selectingPosition;
    }

    public void setLastSelectedPosition(int lastSelectedPosition) {
        this.lastSelectedPosition = lastSelectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setSelectingPosition(int selectingPosition) {
        this.selectingPosition = selectingPosition;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order is selected, selecting, last selected, and the Parcel constructor must
        // read them in exactly this order. Swapping two lines on only one side would quietly
        // restore the wrong positions.
        dest.writeInt(selectedPosition);
        dest.writeInt(selectingPosition);
        dest.writeInt(lastSelectedPosition);
    }

    /**
     * Used when saving: wraps the parent view's state, and the three positions are set afterwards
     * through the fields or setters.
     */
    public PositionSavedState(Parcelable superState) {
        super(superState);
    }

    public PositionSavedState(Parcel source) {
        super(source);
        selectedPosition = source.readInt();
        selectingPosition = source.readInt();
        lastSelectedPosition = source.readInt();
    }
}
