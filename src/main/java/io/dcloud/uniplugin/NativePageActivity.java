/*
 * Activity that only inflates activity_native_page; the module's gotoNativePage starts it for a
 * result, as NativePageTest checks.
 */
package io.dcloud.uniplugin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uni.dcloud.io.uniplugin_module.R;

/**
 * gotoNativePage 打开的原生页面
 */
public class NativePageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_page);
    }
}
