package io.dcloud.uniplugin.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 气泡提示工具
 */
public class ToastUtil {
    /**
     * The view and the toast are static, created once from the application context of the first
     * context passed in, so they never hold an Activity, and reused by every later call.
     */
    private static Toast mCenterToast;
    private static View centerView;

    // 居中气泡文本
    public static void showCenter(Context context, CharSequence text) {
        context = context.getApplicationContext();
        if (centerView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            centerView = inflater.inflate(R.layout.toast_center, null);
        }

        if (mCenterToast == null) {
            mCenterToast = new Toast(context);
            mCenterToast.setGravity(Gravity.CENTER, 0, 0);
            mCenterToast.setDuration(Toast.LENGTH_SHORT);
            mCenterToast.setView(centerView);
        }

        ((AppCompatTextView) centerView.findViewById(R.id.tv_hint_value)).setText(text);
        mCenterToast.show();
    }
}
