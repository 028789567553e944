/*
 * Maps a stored slot number 0..7 to a layout gravity. The slots go from bottom centre through the
 * start side, across the top and down the end side to the bottom end corner. Any other number
 * gives 0, meaning no gravity.
 */
package app.controls;

import android.view.Gravity;

public class PositionGravity {
    public static int toGravity(int i) {
        int gravity = 0;
        switch (i) {
            case 0:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 1:
                gravity = Gravity.BOTTOM | Gravity.START;
                break;
            case 2:
                gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
            case 3:
                gravity = Gravity.START | Gravity.TOP;
                break;
            case 4:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 5:
                gravity = Gravity.END | Gravity.TOP;
                break;
            case 6:
                gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            case 7:
                gravity = Gravity.BOTTOM | Gravity.END;
                break;
        }
        return gravity;
    }
}
