package android.support.wearable.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the wearable support library's DelayedConfirmationView: start() starts the countdown
 * of setTotalTimeMs, after which the listener's onTimerFinished is called; a tap calls
 * onTimerSelected; reset() stops the countdown.
 */
public class DelayedConfirmationView extends ImageView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timerFinished = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    private DelayedConfirmationListener listener;
    private long totalTimeMs;

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTimerSelected(DelayedConfirmationView.this);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void start() {
        handler.removeCallbacks(timerFinished);
        handler.postDelayed(timerFinished, totalTimeMs);
    }

    public void reset() {
        handler.removeCallbacks(timerFinished);
    }

    public interface DelayedConfirmationListener {

        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
