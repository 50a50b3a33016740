/*
 * A focus box with its category and state. The copy constructor copies the four edges into this
 * object's own Rect, so the two regions never share bounds. getStateRank orders the states so
 * ImagePartReader can pick the most significant region.
 */
package eu.chainfire.libdslr;

import android.graphics.Rect;

public class FocusRegion {
    public Rect bounds = new Rect();
    public FocusTarget category = FocusTarget.None;
    public FocusState state = FocusState.None;

    public FocusRegion() { }

    public FocusRegion(FocusRegion other) {
        this.bounds.top = other.bounds.top;
        this.bounds.left = other.bounds.left;
        this.bounds.bottom = other.bounds.bottom;
        this.bounds.right = other.bounds.right;
        this.category = other.category;
        this.state = other.state;
    }

    /**
     * Ranks None 0, Visible 1, Fail 2 and Focus 3, so a higher number wins.
     */
    public static int getStateRank(FocusState state) {
        int result = 0;
        switch (state) {
            case Visible:
                result = 1;
                break;
            case Fail:
                result = 2;
                break;
            case Focus:
                result = 3;
                break;
        }
        return result;
    }
}
