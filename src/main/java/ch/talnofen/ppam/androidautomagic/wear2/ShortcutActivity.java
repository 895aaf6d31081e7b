/*
 * Lists shortcut titles published by the main device and triggers the one the user taps. Each
 * onResume hides the list, shows a waiting message, and in the background reads the
 * "/shortcutTitles" data item through a short-lived GoogleApiClient, turning its bytes into titles
 * with ListParser.parseLine. onFinished then shows either a no-shortcuts message, the filled
 * ShortcutAdapter, or a failure message. A tap finds the title through the position stored as the
 * row's tag and sends it on "/shortcut" to every connected node; a confirmation screen follows,
 * and returning from it finishes the activity.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShortcutActivity extends Activity implements WearableListView.ClickListener {

    private static final Logger LOGGER = Logger.getLogger(ShortcutActivity.class.getName());
    private WearableListView listView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shortcut_activity);

        listView = (WearableListView) findViewById(R.id.list);
        listView.setClickListener(this);
        messageView = (TextView) findViewById(R.id.message_text_view);
        messageView.setText(getString(R.string.waiting_for_data));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume so coming back refetches the titles and a stale list is not shown
        // while waiting.
        listView.setVisibility(View.GONE);
        messageView.setText(getString(R.string.waiting_for_data));
        messageView.setVisibility(View.VISIBLE);

        new BackgroundTask2<ArrayList<String>>() {

            @Override
            public ArrayList<String> doInBackground() throws IOException {
                ArrayList<String> shortcutTitles = new ArrayList<>();

                try {
                    GoogleApiClient googleApiClient = new GoogleApiClient.Builder(ShortcutActivity.this).addApi(Wearable.API).build();
                    // blockingConnect returns rather than throwing on timeout, so the isConnected
                    // check below is what turns a 2000 ms timeout into an IOException.
                    googleApiClient.blockingConnect(2000, TimeUnit.MILLISECONDS);
                    if (!googleApiClient.isConnected()) {
                        throw new IOException("Connection to peer failed");
                    }

                    DataItemBuffer items = Wearable.DataApi.getDataItems(googleApiClient).await(2000, TimeUnit.MILLISECONDS);
                    // Items from all nodes are scanned; if several share the "/shortcutTitles"
                    // path the last one wins, and if none matches the empty list is returned.
                    for (DataItem item : items) {
                        if ("/shortcutTitles".equals(item.getUri().getPath())) {
                            shortcutTitles = ListParser.parseLine(new String(item.getData()));
                        }
                    }
                    items.release();
                    googleApiClient.disconnect();

                } catch (RuntimeException e) {
                    // Runtime failures from the Wearable API are wrapped so doInBackground only
                    // ever throws IOException.
                    throw new IOException("Could not read data item", e);
                }
                return shortcutTitles;
            }

            @Override
            protected void onFinished() {
                try {
                    // A null result is treated like an empty list, giving the no-shortcuts
                    // message.
                    ArrayList<String> shortcutTitles = Preconditions.firstNonNull(getResult(), new ArrayList<String>());
                    if (shortcutTitles.isEmpty()) {
                        messageView.setText(getString(R.string.no_trigger_shortcut_defined_message));
                    } else {
                        listView.setAdapter(new ShortcutAdapter(ShortcutActivity.this, shortcutTitles));
                        listView.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Could not start shortcut on main device", e);
                    }
                    // The list stays hidden here, so the message view shows the failure text in
                    // place of the waiting text.
                    messageView.setText(getString(R.string.failed_to_receive_data_from_main_device));
                }
            }
        }.start();
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The tag is the adapter position written in onBindViewHolder, used as the index into the
        // adapter's titles.
        Integer tag = (Integer) viewHolder.itemView.getTag();
        final String shortcutName = ((ShortcutAdapter) listView.getAdapter()).items.get(tag);

        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() throws IOException {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "Starting shortcut: " + shortcutName);
                }
                // The title goes to every connected node; with zero nodes nothing is sent and
                // onFinished still shows the success screen, while an IOException from any send
                // ends the loop and shows the failure screen.
                ArrayList<Node> connectedNodes = WearMessenger.getConnectedNodes(ShortcutActivity.this);
                for (Node connectedNode : connectedNodes) {
                    WearMessenger.sendMessage(ShortcutActivity.this, connectedNode, "/shortcut", shortcutName.getBytes());
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    Intent intent = new Intent(ShortcutActivity.this, ConfirmationActivityPimped.class);
                    intent.putExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", 1);
                    intent.putExtra("android.support.wearable.activity.extra.MESSAGE", getString(R.string.shortcut_executed));
                    // Request code 1234 makes onActivityResult finish this activity once the
                    // confirmation screen closes.
                    startActivityForResult(intent, 1234);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Could not start shortcut on main device", e);
                    }
                    Intent intent = new Intent(ShortcutActivity.this, ConfirmationActivityPimped.class);
                    intent.putExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", 3);
                    intent.putExtra("android.support.wearable.activity.extra.MESSAGE", getString(R.string.failed_to_execute_shortcut));
                    startActivityForResult(intent, 1234);
                }
            }
        }.start();
    }

    /**
     * Taps above the list are ignored.
     */
    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234) {
            finish();
        }
    }

    /**
     * Backs the list with the fetched titles; binding stores each row's position as its view tag
     * so onClick can map a row back to its title.
     */
    private static final class ShortcutAdapter extends WearableListView.Adapter {
        private ArrayList<String> items;
        private final LayoutInflater inflater;

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        private ShortcutAdapter(Context context, ArrayList<String> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        public WearableListView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from shortcut_list_item without a parent.
            return new WearableListView.ViewHolder(inflater.inflate(R.layout.shortcut_list_item, null));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            TextView view = (TextView) holder.itemView.findViewById(R.id.name);
            view.setText(items.get(position));

            // Read back in onClick to find the tapped title.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
