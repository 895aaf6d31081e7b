package ch.talnofen.ppam.androidautomagic.wear2;

import static org.junit.Assert.assertEquals;

import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Robolectric supplies the application context and the main looper that the activity and the
 * Wearable client need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AutomagicWearApplication.class)
public class WatchAppTest {

    @Test
    public void startsAndShowsTheShortcutsOfTheMainDevice() throws Exception {
        // This client acts as the phone. The titles go into the data layer before the activity is
        // built, so the list can be filled from them.
        GoogleApiClient phone = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        phone.blockingConnect(1, TimeUnit.SECONDS);
        // The two comma-separated titles give two rows, the second being Radio.
        Wearable.DataApi.putDataItem(phone, PutDataRequest.create("/shortcutTitles").setData("Lights,Radio".getBytes()));

        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        WearableListView list = activity.findViewById(R.id.list);
        // The list becomes visible only after setup returns, so the test waits for it.
        AppStart.waitUntil(() -> list.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message_text_view).getVisibility());
        // A RecyclerView creates its rows only in a measure and layout pass; 320 by 320 is room
        // for both.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 320);
        assertEquals(2, list.getChildCount());
        assertEquals("Radio", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }
}
