package com.melnoza.bingo.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A full-width popup holding a given view: either a drop-down under an anchor, or a sheet at the
 * bottom of the screen. Touching outside closes it.
 */
public class MyDialogDefault {

    public enum DialogAnimStyle {
        ANIM_GROW_FROM_BOTTOM, ANIM_GROW_FROM_LEFT, ANIM_GROW_FROM_RIGHT
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private static final float DIM_ALPHA = 0.6f;

    private final Context context;
    private final PopupWindow popup;
    private OnDismissListener onDismissListener;

    public MyDialogDefault(Context context) {
        this.context = context;
        popup = new PopupWindow(context);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setDimmed(false);
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            }
        });
    }

    public void setRootView(View view) {
        popup.setContentView(view);
    }

    /**
     * @param asDropDown true: shown right under anchor; false: shown at the bottom of anchor's
     *            window
     * @param dimBehind true: the screen behind is darkened while it shows
     */
    public void show(View anchor, DialogAnimStyle style, boolean asDropDown, boolean dimBehind) {
        popup.setAnimationStyle(style == DialogAnimStyle.ANIM_GROW_FROM_BOTTOM
                ? android.R.style.Animation_InputMethod : android.R.style.Animation_Dialog);
        if (asDropDown) {
            popup.showAsDropDown(anchor);
        } else {
            popup.showAtLocation(anchor.getRootView(), Gravity.BOTTOM, 0, 0);
        }
        setDimmed(dimBehind);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    private void setDimmed(boolean dim) {
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = dim ? DIM_ALPHA : 1f;
        window.setAttributes(lp);
    }
}
