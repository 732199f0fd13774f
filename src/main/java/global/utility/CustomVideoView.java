/*
 * Video view that keeps the screen on while shown and reports the first touch, trackball or
 * non-volume key input to a listener, consuming those events.
 */
package global.utility;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
    public interface AnyEventListener {
        void onEvent();
    }

    public CustomVideoView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        setKeepScreenOn(true);
    }

    public void setSize(Point size) {
        mSize = size;
    }

    public void setAnyEventListener(AnyEventListener anyEventListener) {
        this.mAnyEventListener = anyEventListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onEvent();
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        onEvent();
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Volume keys get default handling and are not reported, so sound can be adjusted without
        // firing the listener.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.onKeyDown(keyCode, event);
        }
        onEvent();
        return true;
    }

    private void onEvent() {
        // The flag is never reset, so the listener fires at most once per view;
        // setAnyEventListener must be called before the first input.
        if (mEventSent) {
            return;
        }
        mAnyEventListener.onEvent();
        mEventSent = true;
    }

    private Point mSize;
    private boolean mEventSent = false;

    private AnyEventListener mAnyEventListener;
}
