/*
 * Shows nearby entries as a swipeable pager of cards, and finishes the host activity when none are
 * found. Each card has an icon image, a marker image, a title and a message. onActivityCreated
 * reads a location from the arguments and a distance from remote config. onResume restarts the
 * loader, whose onCreateLoader passes both values to NearbyRoarsLoader. onLoadFinished stores the
 * resulting cursor, which the inline pager adapter reads row by row, while updateCounter keeps the
 * title showing the current page and the total. The toolbar up button and the scan button both act
 * as a back press.
 */
package com.galtelix.roar.ui.fragments.geo;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galtelix.roar.analytics.AnalyticsHelper;
import com.galtelix.roar.helpers.RemoteConfigManager;
import com.galtelix.roar.ui.browser.ViewPagerTransformer;
import com.galtelix.roar.ui.loaders.NearbyRoarsLoader;
import com.uc.alchemy.R;

import java.util.Locale;

/**
 * This fragment is used for multiple selection Roar scenario.
 */

public class GeoRoarFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "a";
    private LayoutInflater inflater;
    private View rootView;
    private ViewPager pager;
    private Cursor cursor;
    private Toolbar toolbar;
    private Location location;
    /**
     * Search radius in meters passed to the loader; it is read from remote config in
     * onActivityCreated, so it stays zero until then.
     */
    private long distanceMeters;
    private ImageLoader imageLoader;
    /**
     * Corner radius in pixels for the rounded marker images drawn by toRoundedBitmap.
     */
    private int cornerRadius;
    private TextView title;
    /**
     * Reused builder for the counter title; updateCounter clears and refills it on every call.
     */
    private SpannableStringBuilder countText;

    public GeoRoarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the toolbar's up button.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.select_geo_roar_fragment, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        rootView.setBackgroundColor(getResources().getColor(R.color.main_color));
        // Kept for the adapter, which inflates one card per page in instantiateItem.
        this.inflater = LayoutInflater.from(getContext());
        pager = (ViewPager) rootView.findViewById(R.id.geo_roar_view_pager);
        // One page on each side of the visible one stays built; pages further away are handed to
        // destroyItem.
        pager.setOffscreenPageLimit(1);
        title = (TextView) rootView.findViewById(R.id.geo_roar_select_title);
        rootView.findViewById(R.id.scan_it_btn).setOnClickListener(backClickListener);
        countText = new SpannableStringBuilder();
        imageLoader = ImageLoader.getInstance();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting, rather than only initializing, reruns the query every time the fragment
        // resumes; location and distanceMeters are already set by onActivityCreated, which runs
        // before onResume.
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        getActivity().setTitle(null);
        Bundle args = getArguments();
        if (args != null) {
            // Location stays null when no arguments are given, and that null goes to the loader as
            // is.
            location = args.getParcelable("location_param");
        }
        distanceMeters = new RemoteConfigManager().getRemoteConfig().getLong("geo_notification_near_location_distance_in_meters");
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.walmart_item_image_round_radius);

        AnalyticsHelper.logEvent("SHOWING_GEO_ROAR", "OPEN");

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions are zero-based, so page 0 shows as "1/N", and the analytics
                // label is one-based too.
                updateCounter(position + 1, adapter.getCount());
                AnalyticsHelper.logItemEvent("SHOWING_GEO_ROAR","SELECT",Integer.toString(position + 1));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setPageTransformer(false, new ViewPagerTransformer());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new NearbyRoarsLoader(getContext(), location, distanceMeters);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.getCount() > 0) {
            // The counter starts at 1 of the row count; later pages update it through
            // onPageSelected.
            updateCounter(1, data.getCount());
            // The cursor must be stored before setAdapter, because getCount reads it and returns
            // zero while it is null.
            cursor = data;
            pager.setAdapter(adapter);
        } else {
            //nothing found. The screen is finished directly, because the back press would pop
            // fragments, which is not allowed inside onLoadFinished.
            getActivity().finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Builds one card view per page from the cursor row at that position.
     */
    private PagerAdapter adapter = new PagerAdapter() {
        private int titleColumn;
        private int messageColumn;
        private int iconColumn;
        private int markerColumn;
        // Column indices are looked up once, on the first page built, and reused for every later
        // cursor, so each load must return the same columns.
        private boolean initialized;

        @Override
        public int getCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View root = inflater.inflate(R.layout.geo_notification_item, container, false);
            // All pages share one cursor, so it is moved to this page's row before any column is
            // read.
            cursor.moveToPosition(position);
            if (!initialized) {
                titleColumn = cursor.getColumnIndex("title");
                messageColumn = cursor.getColumnIndex("message");
                iconColumn = cursor.getColumnIndex("icon");
                markerColumn = cursor.getColumnIndex("marker");
                initialized = true;
            }
            imageLoader.displayImage(cursor.getString(iconColumn),
                    (ImageView) root.findViewById(R.id.notification_icon_placeholder));
            // Only on KitKat and older does the marker load go through imageLoadListener, which
            // replaces the loaded image with a rounded copy; on newer versions the marker is shown
            // as loaded.
            imageLoader.displayImage(cursor.getString(markerColumn),
                    (ImageView) root.findViewById(R.id.notification_marker_placeholder),
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                            imageLoadListener : null);
            ((TextView) root.findViewById(R.id.notification_title))
                    .setText(cursor.getString(titleColumn));
            ((TextView) root.findViewById(R.id.notification_message))
                    .setText(cursor.getString(messageColumn));
            // The view itself is the page key: isViewFromObject compares against it and
            // destroyItem removes it.
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The scan button closes this screen the same way as the toolbar up button.
            getActivity().onBackPressed();
        }
    };

    /**
     * Writes "active/total" into the title, with the slash and total in normal weight at 80% size.
     * The span starts at the length minus the total's digits minus one: for 3 of 12, "3/12" has
     * length 4, so pos = 4 - 2 - 1 = 1 and "/12" is styled.
     */
    private void updateCounter(int activeItem, int total) {
        countText.clear();
        // Locale.US keeps ASCII digits, so the digit count of Integer.toString(total) used below
        // matches the formatted text.
        String number = String.format(Locale.US, "%d/%d", activeItem, total);
        countText.append(number);
        int pos = countText.length() - Integer.toString(total).length() - 1;
        countText.setSpan(new StyleSpan(Typeface.NORMAL), pos, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        countText.setSpan(new RelativeSizeSpan(.8f), pos, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(countText);
    }

    /**
     * Only onLoadingComplete does work: it swaps the loaded bitmap for a rounded copy sized to the
     * target view.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String url, View view) {
        }

        @Override
        public void onLoadingFailed(String url, View view, FailReason reason) {
        }

        @Override
        public void onLoadingCancelled(String url, View view) {
        }

        @Override
        public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
            // The measured size is used, so a view not yet measured gives zero and the bitmap
            // comes back unchanged.
            Bitmap result = toRoundedBitmap(loadedImage, view.getMeasuredWidth(), view.getMeasuredHeight());
            // The original is recycled only when a new bitmap was made; when toRoundedBitmap
            // returned its input, that input is still the one shown.
            if (loadedImage != result) {
                loadedImage.recycle();
            }
            ((ImageView) view).setImageBitmap(result);
        }

        // Scales the bitmap so its shorter side equals the target height, then draws its top-left
        // width-by-height part into a rounded rectangle. For a 200x100 bitmap and a 50x50 view,
        // aspectBitmap is 100 / 50 = 2, giving 100x50, of which the left 50x50 is kept.
        public Bitmap toRoundedBitmap(Bitmap bitmap, int width, int height) {
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                float aspectBitmap = (float) Math.min(bitmap.getWidth(), bitmap.getHeight()) / height;
                if (width == 0 || height == 0) {
                    return bitmap;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / aspectBitmap),
                        (int) (bitmap.getHeight() / aspectBitmap), false);
            }

            Bitmap output = Bitmap.createBitmap(width,
                    height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // prepare canvas for transfer
            final int color = 0xFFFFFFFF;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, width, height);

            paint.setAntiAlias(true);
            paint.setColor(color);
            // The opaque white rounded rectangle serves as the mask; its corners stay transparent.
            canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);

            // draw bitmap
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // SRC_IN keeps bitmap pixels only where the mask was drawn, clipping the picture to
            // the rounded shape; source and destination rectangles are equal, so the excess is cut
            // rather than shrunk.
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        }

    };

}
