/*
 * Drives CustomVideoView with raw touch and key events and counts how often its AnyEventListener
 * fires. newView attaches a listener that bumps the shared counter, and each test reads that
 * counter after feeding events.
 */
package global.utility;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest {
    /**
     * JUnit makes a new instance for each test, so the count starts at zero every time.
     */
    private int events;

    private CustomVideoView newView() {
        CustomVideoView view = new CustomVideoView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        view.setAnyEventListener(new CustomVideoView.AnyEventListener() {
            @Override
            public void onEvent() {
                events++;
            }
        });
        return view;
    }

    @Test
    public void firstTouchSkipsOnce() {
        CustomVideoView view = newView();
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Of two touches and a back key, only the first touch reaches the listener.
        assertEquals(1, events);
    }

    @Test
    public void volumeKeysDoNotSkipButOtherKeysDo() {
        CustomVideoView view = newView();
        view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        view.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        // Volume up and mute leave the count at zero, and a space key then fires once.
        assertEquals(0, events);
        view.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertEquals(1, events);
    }
}
