package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ArrayAdapter;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ch.talnofen.ppam.androidautomagic.model.NotificationIcon;

/**
 * Lets the user choose the icon of a home-screen shortcut among the app's icons and returns it as
 * a shortcut icon resource.
 */
public class ShortcutIconActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One grid cell per NotificationIcon, in declaration order. The position indexes this
        // array both when drawing and when picked.
        final NotificationIcon[] icons = NotificationIcon.values();
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(getResources().getDimensionPixelSize(android.R.dimen.app_icon_size));
        // Resource id 0 is never inflated, because getView builds the ImageView itself and reuses
        // a recycled one when it gets one.
        grid.setAdapter(new ArrayAdapter<NotificationIcon>(this, 0, icons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ShortcutIconActivity.this);
                view.setImageResource(icons[position].getIconResId());
                return view;
            }
        });
        // The result names the picked drawable by this package and its resource id, so the
        // launcher loads it from the app.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //noinspection deprecation
                setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(ShortcutIconActivity.this, icons[position].getIconResId())));
                finish();
            }
        });
        setContentView(grid);
    }
}
