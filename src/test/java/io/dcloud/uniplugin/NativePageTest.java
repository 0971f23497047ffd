/*
 * Checks gotoNativePage end to end under Robolectric. A bare host Activity gets a module whose
 * instance wraps it. The call must start NativePageActivity for a result, and building that
 * Activity from the captured Intent must show a laid-out TextView reading 原生页面.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.feature.uniapp.UniSDKInstance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativePageTest {
    @Test
    public void gotoNativePageOpensTheNativePage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectMediaModule module = new SelectMediaModule();
        module.mUniSDKInstance = new UniSDKInstance(host);

        module.gotoNativePage();

        // A plain startActivity would leave nothing here, so .intent would throw; this also
        // confirms the launch asks for a result.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(NativePageActivity.class.getName(), intent.getComponent().getClassName());
        NativePageActivity page = Robolectric.buildActivity(NativePageActivity.class, intent).setup().get();
        // Child 0 of android.R.id.content is the inflated layout's root, which must itself be the
        // TextView.
        TextView text = (TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("原生页面", text.getText().toString());
        // A positive width shows that setup() ran a layout pass, not just inflation.
        assertTrue(text.isShown() && text.getWidth() > 0);
    }
}
