package com.bellerex.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.bellerex.R;

/**
 * Draws every cluster as a cached circle icon labelled with a rounded-down size.
 */
public class CustomRenderer extends DefaultClusterRenderer<WinksClusterItem> {
    /** Cluster size thresholds used for the cluster labels. */
    private static int[] BUCKETS = {
            1000, 500, 200, 180, 150, 130, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 5, 3, 1
    };
    private ShapeDrawable coloredCircleBackground;

    /** Pixel density. */
    private float density;

    /** The image generator for the cluster marker. */
    private IconGenerator iconGenerator;

    /** The SparseArray of red descriptors. */
    private SparseArray<BitmapDescriptor> redDescriptors = new SparseArray<>(19);

    /** The context. */
    private Context context;

    /**
     * Allocates a new CustomRenderer.
     *
     * @param context the Context.
     * @param map the Map.
     * @param clusterManager the ClusterManager.
     */
    public CustomRenderer(Context context, GoogleMap map, ClusterManager<WinksClusterItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        // Create an IconGenerator for cluster markers.
        iconGenerator = new IconGenerator(context);
        iconGenerator.setContentView(makeSquareTextView(context));
        iconGenerator.setBackground(makeClusterBackground(context));
    }

    /**
     * Get the String which should be presented in the cluster.
     *
     * @param size the size of the cluster.
     */
    @Override
    protected String getClusterText(int size) {
        // Thresholds run from largest to smallest, and the first one the size equals or exceeds
        // wins: 250 gives "200+", 200 gives "200", 2 gives "1+". Sizes below 1 fall through as
        // plain numbers.
        for (int bucket : BUCKETS) {
            if (size > bucket) {
                return bucket + "+";
            } else if (size == bucket) {
                return String.valueOf(bucket);
            }
        }
        return String.valueOf(size);
    }

    /**
     * See if the item should be rendered as a cluster.
     *
     * @param cluster the cluster that it will render to check.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster<WinksClusterItem> cluster) {
        // Any non-empty cluster, even a single item, gets a cluster icon.
        return cluster.getSize() > 0;
    }

    /**
     * Get the cluster bucket based on the given cluster.
     *
     * @param cluster the Cluster.
     */
    @Override
    protected int getBucket(Cluster<WinksClusterItem> cluster) {
        // The bucket is the exact size, so each distinct size gets its own cached icon; the
        // SparseArray grows beyond its initial 19 slots.
        return cluster.getSize();
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<WinksClusterItem> cluster, MarkerOptions markerOptions) {
        // Reuse the cached icon for this bucket, or build and cache a new one.
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = redDescriptors.get(bucket);
        if (descriptor == null) {
            // The icon is rendered from the shared circle drawable, so the colour must be set
            // before makeIcon; cached icons keep the colour they were built with.
            coloredCircleBackground.getPaint().setColor(getColor());
            descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(getClusterText(bucket)));
            redDescriptors.put(bucket, descriptor);
        }
        markerOptions.icon(descriptor);
    }

    /**
     * Gets the color of the bubble.
     *
     * @return a color reference for the bubble.
     */
    protected int getColor() {
        return ContextCompat.getColor(this.context, R.color.colorAccent);
    }

    /**
     * Creates the background for the cluster markers.
     * @param context the context.
     */
    private LayerDrawable makeClusterBackground(Context context) {
        // The constructor calls this method, so this field is set before any cluster is rendered.
        coloredCircleBackground = new ShapeDrawable(new OvalShape());
        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        outline.getPaint().setColor(ContextCompat.getColor(context, R.color.white));
        LayerDrawable background = new LayerDrawable(new Drawable[]{outline, coloredCircleBackground});
        // A 3 dp outline ring: at density 2 the inner circle is inset 6 px on every side.
        int strokeWidth = (int) (density * 3);
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return background;
    }

    /**
     * Creates a SquareTextView for the superclass.
     *
     * @param context the context.
     */
    private SquareTextView makeSquareTextView(Context context) {
        SquareTextView squareTextView = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        squareTextView.setLayoutParams(layoutParams);
        squareTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
        // IconGenerator writes the text of makeIcon into the view with this id.
        squareTextView.setId(R.id.amu_text);
        // 12 dp of padding, which is 24 px at density 2.
        int textPadding = (int) (12 * density);
        squareTextView.setPadding(textPadding, textPadding, textPadding, textPadding);
        return squareTextView;
    }
}
