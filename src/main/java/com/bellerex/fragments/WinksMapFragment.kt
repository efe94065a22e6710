/*
 * Shows other users on a Google Map as marker clusters and, when a cluster is tapped, lists its
 * users page by page in an animated bottom sheet. onCreate picks the map centre, onViewCreated
 * adds a child SupportMapFragment, onStart asks it for the map, and onMapReady wires a
 * ClusterManager and fetches map points. updateClustersWithMapPoints turns each point into as many
 * cluster items as its count, so a cluster's size is a user total. A cluster tap or a scroll near
 * the end calls getClusteredUsers, whose results fill ClusteredUsersAdapter. Filters are cached in
 * filters and reread from preferences after the filter dialog opens; onDestroyView releases the
 * map, subscriptions and list bindings.
 */
package com.bellerex.fragments

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.activities.MainActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.adapters.ClusteredUsersAdapter
import com.bellerex.analytics.GATrackingHelper
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.custom.CustomRenderer
import com.bellerex.custom.WinksClusterItem
import com.bellerex.data.DataManager
import com.bellerex.dialogs.FiltersDialogFragment
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.listeners.EndlessRecyclerViewScrollListener
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.MapPoint
import com.bellerex.models.User
import com.bellerex.utilities.isNetwork2G

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_map.*

class WinksMapFragment : Fragment(), Animator.AnimatorListener, GoogleMap.OnMapClickListener, OnMapReadyCallback, ClusterManager.OnClusterClickListener<WinksClusterItem>, FiltersDialogFragment.MapFilterCallbacks {

    // Created per map in setupMapListeners; it owns the items that updateClustersWithMapPoints
    // replaces, and it is cleared again when filters change or the view is destroyed.
    private var clusterManager: ClusterManager<WinksClusterItem>? = null
    private var clusterRenderer: CustomRenderer? = null
    private var clusteredUsersAdapter: ClusteredUsersAdapter? = null
    private var googleMap: GoogleMap? = null

    // Both subscriptions are disposed in onDestroyView; usersDisposable is also disposed before
    // each new cluster request, so a slow page from an earlier cluster cannot append to the new
    // list.
    private var mapPointsDisposable: Disposable? = null
    private var usersDisposable: Disposable? = null
    private var databaseOpenHelper: DatabaseOpenHelper? = null
    // Built once per fragment and shared by rvClustered and the endless scroll listener, so
    // onDestroyView must detach it before the next view's RecyclerView can take it.
    private val linearLayoutManager = LinearLayoutManager(context)
    // Positions of clusters tapped during this view's life; a repeat tap on the same position is
    // sent to the server as already seen. The set is emptied in onDestroyView.
    private val viewedClusters = HashSet<LatLng>()
    // Set only in onClusterClick; the scroll listener that reads it is attached in fadeInListView,
    // which runs only after a cluster's first page arrives.
    internal lateinit var clusterLatLng: LatLng

    // Makes sure at most one map point per server response loses the logged user's own entry.
    private var removedLoggedUserMapPoint: Boolean = false
    // Tallest the bottom sheet may grow: half the screen height plus the bottom bar, set in
    // onViewCreated.
    private var maxHeight: Int = 0
    private var bottomBarHeight: Int = 0
    // Offset at which the sheet counts as hidden; fadeInListView sets it to the sheet height and
    // both animations slide between it and 0.
    private var translationY: Float = 0.toFloat()
    // Map centre from onCreate; used to move the camera and as the location of the map points
    // request.
    private var userCenter: LatLng? = null
    private var filtersDialogFrag: FiltersDialogFragment? = null
    private var infoDialog: AlertDialog? = null

    // True from onCreate until the filter dialog is first opened, so the camera jumps to
    // userCenter only before the user edits filters.
    private var shouldZoom: Boolean = false
    private var currentZoomLevel: Float = 0.toFloat()
    // Mirrors the result of adding the cluster position to viewedClusters, so later pages of the
    // same cluster send the same flag as page 1.
    private var hasSeenClusterBefore: Boolean = false
    private var mapFragment: SupportMapFragment? = null
    // Cluster size at the time of the tap, sent with every page so the server can bound the user
    // list.
    internal var clusterCeil: Int = 0

    // Set when the filter dialog opens; the next read of mapFilters then reloads from preferences
    // and clears it.
    private var shouldUpdateFilters: Boolean = false
    private val dataManager: DataManager = DataManager()

    private val endlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int) {
            // Later pages reuse the tapped cluster's position, size and seen flag; page 1 is
            // requested directly by onClusterClick.
            getClusteredUsers(clusterLatLng, page, clusterCeil, hasSeenClusterBefore)
        }
    }

    companion object {
        fun newInstance(): WinksMapFragment {
            return WinksMapFragment()
        }
    }

    override fun onMapReady(map: GoogleMap) {
        // onStart calls getMapAsync on every start, so this guard wires the listeners and fetches
        // map points only for the first map delivered to this view; onDestroyView lets it go.
        if (googleMap == null) {
            googleMap = map

            // Listeners must be in place before getMapPointsFromServer, because its result goes
            // through clusterManager, which setupMapListeners creates.
            setupMapListeners(map)
            // Moves only while shouldZoom is still true; the zoom is stored in currentZoomLevel.
            moveCameraToUserPosition(12.0f)

            getMapPointsFromServer()
        }
    }

    // The ClusterManager takes over camera idle and marker click events so it can recluster and
    // report cluster taps; plain map taps come back to onMapClick.
    private fun setupMapListeners(map: GoogleMap?) {
        if (map != null) {
            // Create a Cluster Manager and Renderer
            clusterManager = ClusterManager<WinksClusterItem>(context, map)
            clusterRenderer = CustomRenderer(context, map, clusterManager)
            // The custom renderer has to be set before items are added and clustered, or the
            // manager draws with its default renderer.
            clusterManager?.renderer = clusterRenderer
            clusterManager?.setOnClusterClickListener(this)

            map.setOnCameraIdleListener(clusterManager)
            map.setOnMarkerClickListener(clusterManager)
            map.setOnMapClickListener(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Instance used by loggedUser to read the app user row.
        databaseOpenHelper = DatabaseOpenHelper.getInstance(activity!!.applicationContext)

        val longitude: Double
        val latitude: Double
        // Both at exactly 0.0 is read as no live fix yet, so the last stored location is used; a
        // single zero coordinate still counts as live.
        if (WinksApplication.sUserLatitude == 0.0 && WinksApplication.sUserLongitude == 0.0) {
            longitude = SharedPrefManager.getDoubleSharedPreference(SharedPrefManager.LOCATION_LAST_LONGITUDE)
            latitude = SharedPrefManager.getDoubleSharedPreference(SharedPrefManager.LOCATION_LAST_LATITUDE)
        } else {
            longitude = WinksApplication.sUserLongitude
            latitude = WinksApplication.sUserLatitude
        }

        userCenter = LatLng(latitude, longitude)
        // Allows the first camera move in onMapReady and after the first map points arrive.
        shouldZoom = true
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()

        bottomBarHeight = (activity as MainActivity).getBottomBarHeight()
        // For example a 1920 px tall screen and a 100 px bottom bar give 1920 * 1 / 2 + 100 = 1060
        // px.
        maxHeight = resources.displayMetrics.heightPixels * 1 / 2 + bottomBarHeight

        rvClustered.layoutManager = linearLayoutManager
        // Null on the first view; on a recreated view it rebinds the adapter kept from before.
        rvClustered.adapter = clusteredUsersAdapter
        rvClustered.isNestedScrollingEnabled = false

        //Setup Map
        mapFragment = SupportMapFragment.newInstance()
        // The map lives in a child fragment; commit is asynchronous, which is why onStart checks
        // isAdded before asking for the map.
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.map_container, mapFragment!!)
        fragmentTransaction.commit()
    }

    internal fun trackVisitProfileFromMap() {
        MixPanelTrackingHelper.track(context, "Visited profile from Map")
        GATrackingHelper.sendEvent(context, "Main Activity view actions", "Visited profile from Map", "")
    }

    private fun setupToolbar() {
        (activity as AppCompatActivity).setSupportActionBar(winks_toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun trackClickOnMapCircle() {
        MixPanelTrackingHelper.track(context, "Tapped Map Annotation")
        GATrackingHelper.sendEvent(context, "Main Activity view actions", "Tapped Map Annotation", "")
    }

    internal fun startProfileActivity(selectedUser: User, selectedView: View?) {
        val intent = Intent(activity, ProfileActivity::class.java)
        // The activity starts only when a view with item_portrait_iv is found under selectedView;
        // showClusteredUsers passes the fragment's root view, so the lookup covers the whole
        // layout.
        val nestedPortraitIv = selectedView?.findViewById(R.id.item_portrait_iv) as? ImageView

        intent.putExtra("visit_from_map_extra", true)
        intent.putExtra("leaderboard_user", selectedUser)

        if (nestedPortraitIv != null) {
            if (activity!!.isNetwork2G()) {
                activity!!.startActivity(intent)
            } else {

                activity!!.startActivity(intent)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Clears the shared resume-from-profile flag on each start of this fragment.
        disableResumeFromProfile()
        // Shown on every start until the user confirms it with the positive button.
        checkForInfoDialog()
        val mapFrag = mapFragment
        // The map is asked for only once the child fragment is attached; repeat deliveries are
        // ignored by the guard in onMapReady.
        if (mapFrag != null && mapFrag.isAdded) {
            mapFrag.getMapAsync(this)
        }
    }

    override fun onPause() {
        // Dismissed on pause so the dialog fragment is not left showing over a paused screen.
        dismissDialogFragment(filtersDialogFrag)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_map, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val handled: Boolean
        when (item?.itemId) {
            R.id.action_edit_mapselection -> {
                // From now on new map points no longer move the camera, so the user's view stays
                // where it is after applying filters.
                shouldZoom = false
                fadeOutListView()
                // Forces mapFilters to reread preferences on its next read, which then sees
                // whatever the dialog saved.
                shouldUpdateFilters = true
                filtersDialogFrag = FiltersDialogFragment.newInstance()
                filtersDialogFrag?.setMapFilterCallback(this@WinksMapFragment)
                filtersDialogFrag?.show(childFragmentManager, "dialog")
                handled = true
            }
            else -> handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    // Clears markers and detaches the three listeners set in setupMapListeners, so none of them
    // call into this fragment after its view is gone.
    private fun clearMapAndListeners() {
        googleMap?.clear()
        googleMap?.setOnCameraIdleListener(null)
        googleMap?.setOnMarkerClickListener(null)
        googleMap?.setOnMapClickListener(null)
    }

    private fun checkForInfoDialog() {
        // The flag is written only from the positive button, so dismissing any other way shows the
        // dialog again next start.
        if (!SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_MAP_LOCATION_INFO)) {
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setTitle(R.string.dialog_map_info_title)
            dialogBuilder.setMessage(R.string.dialog_map_info_message)
            dialogBuilder.setIcon(R.drawable.ic_dialog_map)
            dialogBuilder.setPositiveButton(R.string.dialog_map_info_button
            ) { dialog, _ ->
                SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_MAP_LOCATION_INFO, true)
                dialog.dismiss()
            }
            val alert = dialogBuilder.create()
            alert.show()
            // Kept so onStop can dismiss it.
            infoDialog = alert
        }
    }

    private fun disableResumeFromProfile() {
        // Resets the shared flag to false whenever it was set.
        if (WinksApplication.sHasResumedFromProfile) {
            WinksApplication.sHasResumedFromProfile = false
        }
    }

    override fun onStop() {
        // onStart shows it again while it has not been confirmed.
        infoDialog?.dismiss()
        MixPanelTrackingHelper.flushTracker(context)
        super.onStop()
    }

    override fun onDestroyView() {
        // Runs before googleMap is nulled, since it works through that field.
        clearMapAndListeners()
        // Lets onMapReady accept and wire the map again after the view is recreated.
        googleMap = null
        clusterManager?.clearItems()
        // Drops in-flight requests so their callbacks cannot touch views of a destroyed layout.
        if (usersDisposable != null && !usersDisposable!!.isDisposed) {
            usersDisposable?.dispose()
        }
        if (mapPointsDisposable != null && !mapPointsDisposable!!.isDisposed) {
            mapPointsDisposable?.dispose()
        }
        rvClustered.adapter = null
        // The layout manager is kept too, so it leaves this RecyclerView for the next one.
        rvClustered.layoutManager = null
        // A recreated view treats every cluster as not seen before.
        viewedClusters.clear()
        super.onDestroyView()
    }

    // Rebuilds all cluster items from a server response: markers are cleared, each MapPoint adds
    // count identical items, and the manager reclusters.
    internal fun updateClustersWithMapPoints(mapPoints: Collection<MapPoint>?) {
        googleMap?.clear()
        // Each set of points from the server counts the logged user afresh.
        removedLoggedUserMapPoint = false

        val clusterItemList = ArrayList<WinksClusterItem>()
        mapPoints?.forEach { mapPoint ->
            val mapPointLat = mapPoint.latitude
            val mapPointLong = mapPoint.longitude

            //Remove logged user from showing up in his own Map
            val loggedUser = loggedUser
            // loggedUser reads the database on every call, so this runs a lookup for each map
            // point.
            if (loggedUser != null) {
                if (!removedLoggedUserMapPoint) {
                    val userLat = loggedUser.localityLatitude
                    val userLong = loggedUser.localityLongitude
                    // Coordinates are rounded to one decimal before comparing. Example: a point at
                    // 40.4168 gives round(404.168) = 404, so 40.4; a user at 40.44 gives
                    // round(404.4) = 404, so 40.4, and the latitudes match.
                    val latComparable = Math.round(mapPointLat * 10).toDouble() / 10
                    val userLatComparable = Math.round(userLat * 10).toDouble() / 10
                    val longComparable = Math.round(mapPointLong * 10).toDouble() / 10
                    val userLongComparable = Math.round(userLong * 10).toDouble() / 10
                    if (latComparable == userLatComparable && longComparable == userLongComparable) {
                        // Only the first matching point of this set is decremented.
                        mapPoint.count = mapPoint.count - 1
                        removedLoggedUserMapPoint = true
                    }
                }
            }

            // Points at exactly 0.0, 0.0 get no items; the decrement above has already run for
            // them.
            if (!(mapPointLat == 0.0 && mapPointLong == 0.0)) {
                // Runs after the decrement, so a point with count 1 at the user's spot yields no
                // items and no marker.
                for (i in 0 until mapPoint.count) {
                    val item = WinksClusterItem(mapPoint)
                    clusterItemList.add(item)
                }
            }
        }

        // Old items are removed even when the new list is empty, so an empty response clears the
        // map.
        clusterManager?.clearItems()
        if (!clusterItemList.isEmpty()) {
            clusterManager?.addItems(clusterItemList)
        }
        // Reclustering is needed for the added or removed items to show on the map.
        clusterManager?.cluster()

        // Only moves the camera while shouldZoom is true.
        moveCameraToUserPosition(12.0f)
    }

    private fun moveCameraToUserPosition(zoomLevel: Float) {
        if (shouldZoom) {
            currentZoomLevel = zoomLevel
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(userCenter, zoomLevel))
        }
    }

    // Resets the bottom sheet and starts the first page of users for the tapped cluster.
    override fun onClusterClick(cluster: Cluster<WinksClusterItem>): Boolean {
        // Cancels any page still loading for the previous cluster before the list is cleared.
        if (usersDisposable != null && !usersDisposable!!.isDisposed) {
            usersDisposable?.dispose()
        }

        fadeOutListView()
        clusteredUsersAdapter?.clearList()
        progressbar.visibility = View.VISIBLE
        trackClickOnMapCircle()

        // These two fields must be set before the request and the reset listener, because
        // onLoadMore reads them for later pages.
        clusterLatLng = cluster.position
        clusterCeil = cluster.size

        // Restarts page counting so scrolling the new list asks for page 2 and on.
        endlessRecyclerViewScrollListener.reset()
        // add returns false when the position is already in the set, so a second tap on the same
        // cluster gives true.
        hasSeenClusterBefore = !viewedClusters.add(clusterLatLng)
        getClusteredUsers(clusterLatLng, 1, clusterCeil, hasSeenClusterBefore)

        // Returning false does not mark the click as handled.
        return false
    }

    // Fetches one page of users near latLng with the cached filters; nothing is requested when
    // mapFilters is null, and the progress bar is hidden on completion or error.
    internal fun getClusteredUsers(latLng: LatLng, page: Int, ceil: Int, hasSeenCluster: Boolean) {
        val itemsPerPage = Config.USERS_PER_PAGE
        val filters = mapFilters
        if (filters != null) {
            // Runs on the IO scheduler and delivers on the main thread, where the views are
            // touched.
            usersDisposable = dataManager.getUsersForLocation(latLng.latitude, latLng.longitude, page, itemsPerPage, ceil, filters.gender, filters.maxAge, filters.minAge, true, hasSeenCluster)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete { progressbar.visibility = View.GONE }
                    .subscribe({
                        // An empty page leaves the list unchanged and, on page 1, the sheet does
                        // not open.
                        if (!it.isEmpty()) {
                            showClusteredUsers(it, page)
                        }
                    }, {
                        progressbar.visibility = View.GONE
                        Log.e(Config.LOG_TAG, it.toString())
                    })
        }
    }

    // The adapter is created lazily from the first page; later pages, including page 1 of another
    // cluster after clearList, are appended.
    internal fun showClusteredUsers(clusteredUsers: List<User>, page: Int) {
        if (clusteredUsersAdapter == null) {
            // The click listener is attached only here, at creation, so it remains for the
            // adapter's lifetime.
            clusteredUsersAdapter = ClusteredUsersAdapter(activity as Activity, clusteredUsers.toMutableList())
            rvClustered.adapter = clusteredUsersAdapter
            clusteredUsersAdapter?.itemClickListener = { user: User ->
                trackVisitProfileFromMap()
                startProfileActivity(user, view)
            }
        } else {
            clusteredUsersAdapter?.appendList(clusteredUsers)
        }
        // Only the first page opens the sheet; later pages grow the list already shown.
        if (page == 1) {
            fadeInListView()
        }
    }

    private fun fadeInListView() {
        // Paging starts once the sheet opens; fadeOutListView removes the listener again.
        rvClustered.addOnScrollListener(endlessRecyclerViewScrollListener)

        //Resize based on given contents
        if (clusteredUsersAdapter != null && clusteredUsersAdapter!!.itemCount > 0) {
            // X Item per row = 80dp
            val itemHeight = 80.0f
            // Converts 80 dp to pixels for this screen's density.
            val itemHeightPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemHeight, resources.displayMetrics)
            // Example: 3 items at density 2.0 give 3 * 160 + 100 px of bottom bar = 580 px, which
            // is below a maxHeight of 1060 and is used; 10 items give 1700 px, so 1060 is used.
            val dynamicTotalHeight = clusteredUsersAdapter!!.itemCount * itemHeightPixels + bottomBarHeight

            // Use the content height if it fits below maxHeight, otherwise cap it at maxHeight.
            // translationY is used when hiding the bottom sheet
            if (dynamicTotalHeight != 0f && dynamicTotalHeight < maxHeight) {
                translationY = dynamicTotalHeight

                var params = flBottomSheet.layoutParams
                params.height = dynamicTotalHeight.toInt()
                flBottomSheet.layoutParams = params
                flBottomSheet.translationY = translationY
            } else {
                // Content taller than the cap scrolls inside the sheet.
                translationY = maxHeight.toFloat()

                var params = flBottomSheet.layoutParams
                params.height = maxHeight
                flBottomSheet.layoutParams = params
                flBottomSheet.translationY = translationY
            }
        }

        //Fade in while sliding up from the bottom.
        flBottomSheet.post {
            // Posted so the animation starts after the new layout height is applied.
            val fadeIn = ObjectAnimator.ofFloat(flBottomSheet, "alpha", 0f, 1f)
            val translate = ObjectAnimator.ofFloat(flBottomSheet, "translationY", translationY, 0f)

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(fadeIn, translate)
            // onAnimationStart makes the sheet visible at the start of both animations.
            animatorSet.addListener(this@WinksMapFragment)
            animatorSet.start()
        }
    }

    // Hides the sheet by fading it out and sliding it down to translationY, and always stops
    // paging.
    private fun fadeOutListView() {
        // The hide animation is skipped only while the sheet's offset already equals translationY.
        if (flBottomSheet.translationY != translationY) {
            val fadeOut = ObjectAnimator.ofFloat(flBottomSheet, "alpha", 1f, 0f)
            val translate = ObjectAnimator.ofFloat(flBottomSheet, "translationY", 0f, translationY)

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(fadeOut, translate)
            animatorSet.addListener(this@WinksMapFragment)
            animatorSet.start()
        }

        // Removed even when no animation runs, so a hidden list cannot request more pages.
        rvClustered.removeOnScrollListener(endlessRecyclerViewScrollListener)
    }

    override fun onAnimationRepeat(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {}

    override fun onAnimationCancel(animation: Animator?) {}

    // Set at the start of every animation, both fade in and fade out.
    override fun onAnimationStart(animation: Animator?) {
        flBottomSheet.visibility = View.VISIBLE
    }

    // Only a dialog that is still attached is dismissed; null or detached dialogs are ignored.
    private fun dismissDialogFragment(dialogFrag: DialogFragment?) {
        if (dialogFrag != null && dialogFrag.isAdded) {
            dialogFrag.dismiss()
        }
    }

    override fun onMapClick(latLng: LatLng) {
        fadeOutListView()
    }

    // Read from the local database on every access.
    internal val loggedUser: User?
        get() {
            return databaseOpenHelper?.getUserById(Config.APP_USER_ID)
        }

    // Requests map points around userCenter with the current filters and hands them to
    // updateClustersWithMapPoints; nothing is requested when mapFilters is null.
    private fun getMapPointsFromServer() {
        // With no centre, the request falls back to coordinates 0.0, 0.0.
        val lat = userCenter?.latitude ?: 0.0
        val lng = userCenter?.longitude ?: 0.0
        val filters = mapFilters
        if (filters != null) {
            mapPointsDisposable = dataManager.getMapPoints(lat, lng, filters.gender, filters.minAge, filters.maxAge)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The response can arrive after the fragment is detached, so views are
                        // updated only while it is added.
                        if (isAdded) {
                            if (progressbar != null) {
                                progressbar.visibility = View.GONE
                            }

                            updateClustersWithMapPoints(it)
                        }
                    }, {
                        if (isAdded && progressbar != null) {
                            progressbar.visibility = View.GONE
                        }
                    })
        }
    }

    // Cache behind mapFilters; onApplyButtonClicked compares new filters with it.
    private var filters: FiltersDialogFragment.Filters? = null

    // Loads from preferences on first use or after shouldUpdateFilters is set; every other read
    // returns the cached value.
    private val mapFilters: FiltersDialogFragment.Filters?
        get() {
            if (filters == null || shouldUpdateFilters) {
                filters = FiltersDialogFragment.Filters.filtersFromPrefs()
                shouldUpdateFilters = false
            }
            return filters
        }

    override fun onApplyButtonClicked(filters: FiltersDialogFragment.Filters) {
        // Compared against the cache as it was before the dialog opened; when they differ, the old
        // items are cleared and points are fetched again.
        if (filters != this.filters) {
            clusterManager?.clearItems()
            // This call reads mapFilters, which reloads from preferences because opening the
            // dialog set shouldUpdateFilters.
            getMapPointsFromServer()
        }
    }
}
