package com.lannovex.app;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Compose's test rule resumes a screen's coroutine on the thread that ended its network call,
 * where a device resumes it on the main thread; toasts made there are given the main looper.
 */
@Implements(Toast.class)
public class ToastOnAnyThread extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context, Looper.getMainLooper());
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
