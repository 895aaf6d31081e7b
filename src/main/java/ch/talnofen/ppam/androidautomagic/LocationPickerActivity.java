package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocationUtil;

/**
 * Picks a position and radius for the location editors. It starts at the latitude, longitude and
 * radius that the caller passes, can take the device's last known position, and hands back
 * latitude, longitude, radius and name as the caller's onActivityResult reads them.
 */
public class LocationPickerActivity extends Activity {

    private EditText latLngEditText;
    private EditText radiusEditText;
    private EditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_picker_activity);
        latLngEditText = (EditText) findViewById(R.id.latitude_longitude_edit_text);
        radiusEditText = (EditText) findViewById(R.id.radius_edit_text);
        nameEditText = (EditText) findViewById(R.id.location_name_edit_text);

        Intent intent = getIntent();
        // Missing extras read as 0, so a caller passing nothing starts at 0,0 with radius 0.
        latLngEditText.setText(LocationUtil.formatLatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)));
        radiusEditText.setText(String.valueOf(intent.getDoubleExtra("radius", 0)));

        findViewById(R.id.current_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location = LocationUtil.getLocation(LocationPickerActivity.this);
                latLngEditText.setText(LocationUtil.formatLatLng(location.getLatitude(), location.getLongitude()));
                latLngEditText.setError(null);
                // The name field follows the newly taken position.
                LocationUtil.updateLocationName(LocationPickerActivity.this, nameEditText, location.getLatitude(), location.getLongitude());
            }
        });
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read before the check, so each one marks its own error and the
                // user sees all invalid input at once.
                double[] latLng = EditTextValidator.readLatLng(latLngEditText, 0, 0);
                double radius = EditTextValidator.readDouble(radiusEditText, 0);
                // With any error, the screen stays open and no result is set.
                if (latLngEditText.getError() != null || radiusEditText.getError() != null) {
                    return;
                }
                // These keys are the ones the caller reads. The name is passed even when it is
                // empty.
                setResult(RESULT_OK, new Intent()
                        .putExtra("latitude", latLng[0])
                        .putExtra("longitude", latLng[1])
                        .putExtra("radius", radius)
                        .putExtra("name", nameEditText.getText().toString()));
                finish();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back key also gives RESULT_CANCELED, so the caller must handle both the same
                // way.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
