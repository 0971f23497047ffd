/*
 * Shows a dialog anchored to the top of the screen that explains why a permission is needed. Its
 * cancel button only closes it, and its go button calls the caller's listener and then closes it.
 * The constructor fills the views and then lays out the window, so the dialog is ready to show
 * once it is created.
 */
package io.dcloud.uniplugin;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import uni.dcloud.io.uniplugin_module.R;

public class PermissionTipDialog extends Dialog {
    private final String title;
    private final String desc;
    private final OnAuthClickListener onAuthClickListener;


    public PermissionTipDialog(Context context, String title, String desc, OnAuthClickListener authClickListener) {
        super(context, R.style.PermissionTipDialogStyle);
        this.title = title;
        this.desc = desc;
        this.onAuthClickListener = authClickListener;
        initView();
        initWindow();
    }

    public interface OnAuthClickListener {
        void onAuthClick();
    }

    private void initView() {
        setContentView(R.layout.dialog_permission_tip);
        TextView tvTitle = findViewById(R.id.tv_permission_title);
        TextView tvReason = findViewById(R.id.tv_permission_desc);
        View btnCancel = findViewById(R.id.btn_cancel);
        View btnGoAuth = findViewById(R.id.btn_go_auth);

        tvTitle.setText(title);
        tvReason.setText(desc);

        // Cancel never reaches the listener, so the caller gets no signal that the user backed
        // out.
        btnCancel.setOnClickListener(v -> dismiss());

        btnGoAuth.setOnClickListener(v -> {
            // A null listener is allowed, and then the go button only closes the dialog.
            if (onAuthClickListener != null) onAuthClickListener.onAuthClick();
            dismiss();
        });
    }

    private void initWindow() {
        Window window = getWindow();
        // When there is no window, the layout and the cancel settings below are both skipped.
        if (window == null) return;

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP;
        // With TOP gravity, y is the gap in pixels below the top edge, here 60.
        lp.y = 60;

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(lp);

        // With both turned off, back presses and taps outside leave the dialog open, so only its
        // two buttons can close it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
