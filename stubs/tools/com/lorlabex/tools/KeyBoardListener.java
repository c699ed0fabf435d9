// Stand-in for the maker's tools library com.lorlabex.tools, which no registry serves: only the
// members that the project calls, written from its callers.
package com.lorlabex.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the decor view's visible frame: whatever the soft keyboard covers of the window's
 * bottom is its height, reported when it opens, changes or closes.
 */
public class KeyBoardListener {
    public interface OnKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private final View decorView;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onGlobalLayout;
    private OnKeyBoardChangeListener listener;
    private int keyBoardHeight;

    public KeyBoardListener(Activity activity) {
        decorView = activity.getWindow().getDecorView();
    }

    public void registerKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
        this.listener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void unRegisterKeyBoardChangeListener() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        listener = null;
    }

    private void onGlobalLayout() {
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        int windowHeight = decorView.getHeight();
        int covered = windowHeight - frame.bottom;
        // Less than a sixth of the window is a navigation bar, not a keyboard.
        int height = covered > windowHeight / 6 ? covered : 0;
        if (height == keyBoardHeight) {
            return;
        }
        int hidden = keyBoardHeight;
        keyBoardHeight = height;
        if (height > 0) {
            listener.keyBoardShow(height);
        } else {
            listener.keyBoardHide(hidden);
        }
    }
}
