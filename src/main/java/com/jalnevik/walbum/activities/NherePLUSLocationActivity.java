/*
 * Lets the user confirm or move the location of a post on a Google map before the next posting
 * step. It reads the boost radius in miles and the start coordinates either from the selected
 * NherePLUS record or from the last taken media record, depending on m_bNherePLUSSelected, and
 * draws a circle of that radius. In manual mode the user can pan and zoom, and the circle is
 * redrawn around the camera target, which becomes the selected location. onNextButtonClick writes
 * the selected location back into the same record it was read from and opens
 * NherePLUSPostingActivity.
 */
package com.jalnevik.walbum.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.utils.MyConstants;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import net.masonliu.statusbarcolor.StatusBarColorUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NherePLUSLocationActivity extends FragmentActivity implements OnMapReadyCallback {
    GoogleMap mMap;
    LatLng postLocation, selectedLocation;
    /**
     * Shared singleton; the source record read in onCreate is also the one written to in
     * onNextButtonClick, since both branch on m_bNherePLUSSelected.
     */
    DataKeeper mDataKeeper = DataKeeper.keeper();

    private Button mButtonOriginal, mButtonManual;
    TextView mTextRadius;
    /**
     * Circle radius in meters, derived from the record's boost_distance in miles and truncated to
     * an int.
     */
    int areaRadius;
    /**
     * Set by getZoomLevel once the map is ready and reused when switching back to the original
     * mode.
     */
    int zoomLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nhere_pluslocation);

        StatusBarColorUtil.setStatusBarColorResourceAfterSetContentView(this, R.color.statusbar_transparent);

        mButtonOriginal = (Button) findViewById(R.id.button_original);
        mButtonManual = (Button) findViewById(R.id.button_manual);
        mButtonOriginal.setSelected(true);
        mButtonManual.setSelected(false);

        mTextRadius = (TextView) findViewById(R.id.textview_radius);
        // The two records use different key names for coordinates, latitude and longitude versus
        // lat and long; onNextButtonClick writes back under the same keys.
        if (mDataKeeper.m_bNherePLUSSelected) {
            areaRadius = (int) (mDataKeeper.mSelectedNherePLUS.getDouble("boost_distance") * MyConstants.MILE_TO_METERS);
            mTextRadius.setText(mDataKeeper.mSelectedNherePLUS.getString("boost_distance") + " mi");
            postLocation = new LatLng(mDataKeeper.mSelectedNherePLUS.getDouble("latitude"), mDataKeeper.mSelectedNherePLUS.getDouble("longitude"));

        } else {
            areaRadius = (int) (mDataKeeper.mLastTakenMediaInfo.getDouble("boost_distance") * MyConstants.MILE_TO_METERS);
            mTextRadius.setText(mDataKeeper.mLastTakenMediaInfo.getString("boost_distance") + " mi");
            postLocation = new LatLng(mDataKeeper.mLastTakenMediaInfo.getDouble("lat"), mDataKeeper.mLastTakenMediaInfo.getDouble("long"));
        }

        // The selection starts at the post's own location, so Next without any panning keeps the
        // original coordinates.
        selectedLocation = postLocation;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Picks a zoom at which the circle fits the view, taking zoom 16 for a 500 m radius and
     * dropping one level each time the radius doubles. For 1000 m, 16 - log2(2) gives 15; for 750
     * m, 16 - 0.585 gives 15.415, which the int cast truncates to 15. With a null circle it
     * returns the previous value, which is 0 before any call.
     */
    public int getZoomLevel(Circle circle) {
        if (circle != null){

            zoomLevel = (int) (16 - Math.log(circle.getRadius() / 500) / Math.log(2));
        }
        return zoomLevel;
    }

    /**
     * Needs the map to be ready, since it dereferences mMap. Original mode recenters on the post
     * location and locks scroll and zoom gestures; manual mode unlocks them. Tapping the mode that
     * is already selected does nothing.
     */
    public void onModeSelected(View view) {
        if (view.getId() == R.id.button_original) {
            if (mButtonOriginal.isSelected() == false) {
                mButtonOriginal.setSelected(true);
                mButtonManual.setSelected(false);

                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(postLocation, zoomLevel);
                mMap.animateCamera(zoom);
                mMap.getUiSettings().setScrollGesturesEnabled(false);
                mMap.getUiSettings().setZoomGesturesEnabled(false);
            }
        } else {
            if (mButtonManual.isSelected() == false) {
                mButtonManual.setSelected(true);
                mButtonOriginal.setSelected(false);

                mMap.getUiSettings().setScrollGesturesEnabled(true);
                mMap.getUiSettings().setZoomGesturesEnabled(true);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Gestures start locked to match the original mode selected in onCreate.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        mMap.getUiSettings().setScrollGesturesEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(false);

        MapsInitializer.initialize(this);
        CircleOptions circleOptions = new CircleOptions()
                .center(postLocation)
                .fillColor(Color.argb(30, 0, 0, 0))
                .strokeColor(MyConstants.LIGHT_PURPLE_COLOR)
                .strokeWidth((float) 8.0)
                .radius(areaRadius); // In meters

        // Get back the mutable Circle
        Circle circle = mMap.addCircle(circleOptions);
        circle.setVisible(true);

        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(postLocation, getZoomLevel(circle));
        mMap.animateCamera(zoom);

        // Runs after every camera movement, including the animated ones, so selectedLocation
        // always follows the camera target. clear removes every overlay before the circle is
        // redrawn, so only one circle is ever shown.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                selectedLocation = mMap.getCameraPosition().target;

                mMap.clear();

                CircleOptions markerOptions = new CircleOptions()
                        .center(selectedLocation)
                        .fillColor(Color.argb(30, 0, 0, 0))
                        .strokeColor(MyConstants.LIGHT_PURPLE_COLOR)
                        .strokeWidth((float) 8.0)
                        .radius(areaRadius); // In meters

                // Get back the mutable Circle
                Circle circle = mMap.addCircle(markerOptions);
                circle.setVisible(true);
            }
        });
    }

    public void onBackwardClick(View view) {
        finish();
    }

    /**
     * Writes back into the record that supplied the start location, so the posting screen reads
     * the adjusted coordinates from DataKeeper rather than from the intent.
     */
    public void onNextButtonClick(View view) {
        //save selected location
        if (mDataKeeper.m_bNherePLUSSelected) {
            mDataKeeper.mSelectedNherePLUS.putDouble("latitude", selectedLocation.latitude);
            mDataKeeper.mSelectedNherePLUS.putDouble("longitude", selectedLocation.longitude);
        } else {
            mDataKeeper.mLastTakenMediaInfo.putDouble("lat", selectedLocation.latitude);
            mDataKeeper.mLastTakenMediaInfo.putDouble("long", selectedLocation.longitude);
        }


        // go to next step
        Intent intent = new Intent(this, NherePLUSPostingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
