/*
 * Runs a background job that takes a location fix passed in the job extras, filters out inaccurate
 * fixes, optionally reverse-geocodes the fix and posts it to the server. onRunJob drives the flow:
 * getBestPossibleLocation decides whether the fix is used, getAddress and its two geocoder helpers
 * enrich it once an initial location exists, and postLocationToServer sends it while the job
 * blocks for the reply. Acceptance state lives in SharedPrefManager as a bad-fix counter and the
 * best rejected fix so far. The last posted coordinates and the initial-fix flag live in static
 * WinksApplication fields that outlast a single run.
 */
package com.bellerex.job

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils

import com.evernote.android.job.Job
import com.bellerex.WinksApplication
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.events.Event
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.LocationManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.UserAddress

import io.reactivex.Observable

import java.io.IOException
import java.util.Locale

import retrofit2.Response

class LocationJob : Job() {

    /**
     * Assigned in onRunJob before getAddress runs; getAddress reads it, so it must be set first or
     * the lateinit access throws.
     */
    private lateinit var databaseHelper: DatabaseOpenHelper
    private val INITIAL_MAX_ACCEPTABLE_METERS = 100 // meters
    private val NORMAL_MAX_ACCEPTABLE_METERS = 100 // meters
    /**
     * Before the first fix, one inaccurate reading is skipped; after it, up to four are skipped
     * (see getBestPossibleLocation).
     */
    private val INITIAL_MAX_ACCEPTABLE_RETRIES = 1
    private val NORMAL_MAX_ACCEPTABLE_RETRIES = 4
    private val dataManager = DataManager()
    private val sharedPrefManager = SharedPrefManager

    override fun onRunJob(params: Job.Params?): Result {

        val extras = params?.extras
        var longitude: Double?
        var latitude: Double?
        var accuracy: Double?

        if (extras?.get("long_exta") != null) {

            // The three keys are read together, and each cast requires a Double value; extras
            // without the longitude key end the job as SUCCESS with nothing done.
            longitude = extras.get("long_exta") as Double
            latitude = extras.get("lat_exta") as Double
            accuracy = extras.get("acc_exta") as Double


            val location = Location("Winks")
            location.latitude = latitude
            location.longitude = longitude
            location.accuracy = accuracy.toFloat()

            // A rejected fix still returns SUCCESS, so the job is not retried; the next fix
            // arrives in a new job.
            val isBetterLocationAvailable = getBestPossibleLocation(location, WinksApplication.sHasGotInitialLocation)

            if (!isBetterLocationAvailable) {
                return Job.Result.SUCCESS
            }

            databaseHelper = DatabaseOpenHelper.getInstance(context)
            var userAddress = UserAddress(latitude, longitude, accuracy)

            // Reverse geocoding runs only after a first fix has been posted, so the first post
            // carries raw coordinates; a failed geocode also falls back to them.
            if (WinksApplication.sHasGotInitialLocation) {
                val address = getAddress(latitude, longitude, accuracy)
                if (address != null) {
                    userAddress = address
                }
            }

            try {
                // blockingFirst waits on the job thread for the server reply; any exception
                // reschedules the job, while a non-successful HTTP response ends as SUCCESS with
                // no state changed.
                val response = postLocationToServer(userAddress).blockingFirst()
                if (response.isSuccessful) {
                    WinksApplication.sUserLatitude = latitude
                    WinksApplication.sUserLongitude = longitude
                    WinksApplication.sLocationAccuracy = accuracy
                    SharedPrefManager.setDoubleSharedPreference(SharedPrefManager.LOCATION_LAST_LONGITUDE, WinksApplication.sUserLongitude)
                    SharedPrefManager.setDoubleSharedPreference(SharedPrefManager.LOCATION_LAST_LATITUDE, WinksApplication.sUserLatitude)
                    // Checked before the flag is set below, so the FirstLocation broadcast goes
                    // out only on the first successful post.
                    if (!WinksApplication.sHasGotInitialLocation) {
                        val broadcastIntent = Event.FirstLocation.intent(latitude, longitude)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
                    }
                    WinksApplication.sHasGotInitialLocation = true

                    // In fast mode, location updates are started with the request stored in the
                    // database after each successful post.
                    if (SharedPrefManager.locationFastMode) {
                        LocationManager(context).startLocationUpdates(databaseHelper.locationRequest)
                    }
                }
            } catch (e: Exception) {
                return Job.Result.RESCHEDULE
            }
        }

        return Job.Result.SUCCESS

    }


    /**
     * Decides whether the location is accurate enough to be used. Inaccurate locations are counted
     * and the most accurate one is stored until the retry limit is reached.
     *
     * @param location              new location that has been detected
     * @param hasGottenInitialFix   if the app has gotten the initial location.
     */
    private fun getBestPossibleLocation(location: Location, hasGottenInitialFix: Boolean): Boolean {
        // Worked example with the normal limit of 4: fixes of 250 m push the counter to 1, 2, 3
        // and 4 and are rejected; the fifth finds 4 >= 4 and is accepted, resetting the counter.
        // Before the initial fix, the second inaccurate fix is accepted.
        val maxRetries = if (hasGottenInitialFix) NORMAL_MAX_ACCEPTABLE_RETRIES else INITIAL_MAX_ACCEPTABLE_RETRIES
        val maxAccuracy = if (hasGottenInitialFix) NORMAL_MAX_ACCEPTABLE_METERS else INITIAL_MAX_ACCEPTABLE_METERS

        var retries = sharedPrefManager.badLocationCounter

        // Either case accepts the current fix, not the stored better one, and clears the stored
        // state so counting restarts from zero.
        if (location.accuracy <= maxAccuracy || retries >= maxRetries) {
            sharedPrefManager.badLocationCounter = 0
            sharedPrefManager.clearBetterLocation()
            return true
        } else {
            retries++
            sharedPrefManager.badLocationCounter = retries

            val betterLocation = sharedPrefManager.getBetterLocation()
            // Keeps the smallest accuracy radius seen among rejected fixes; on a tie the older one
            // stays.
            if (betterLocation == null || betterLocation.accuracy > location.accuracy) {
                sharedPrefManager.storeBetterLocation(location)
            }
            return false
        }
    }

    /**
     * Reverse geocode based on latitude and longitude.
     */
    fun getAddress(latitude: Double, longitude: Double, accuracy: Double): UserAddress? {
        val geocoder = Geocoder(context, Locale.getDefault())
        val address = getAddressFromGeocoder(doubleArrayOf(latitude, longitude), geocoder)
        val localityLat: Double
        val localityLong: Double
        var userAddress: UserAddress? = null
        var localityLatLng = doubleArrayOf(0.0, 0.0)

        // When no address is found this returns null, and onRunJob then posts the raw coordinates.
        if (address != null) {
            // Outside towns an address may have no locality; it is then empty.
            val locality: String = address.locality ?: ""
            val addr: String = address.getAddressLine(0)
            localityLatLng = getLocalityCoordinatesFromGeocoder(locality, geocoder)

            localityLat = localityLatLng[0]
            localityLong = localityLatLng[1]

            SharedPrefManager.setStringSharedPreference(SharedPrefManager.LOCALITY_KEY, locality)
            // Writes the locality and address line into the row for Config.APP_USER_ID, alongside
            // the coordinates WinksApplication holds at this moment; the locality coordinates are
            // 0.0 when the name lookup found nothing.
            databaseHelper.setUserLocationById(Config.APP_USER_ID, WinksApplication.sUserLongitude, WinksApplication.sUserLatitude, localityLong, localityLat, locality, addr, null)
            userAddress = UserAddress(latitude, longitude, localityLat, localityLong, locality, addr, accuracy)
        }
        return userAddress
    }

    internal fun getAddressFromGeocoder(latLng: DoubleArray, geocoder: Geocoder): Address? {
        var addresses: List<Address>
        var address: Address? = null

        try {
            // Asks for at most one result and uses it only if it has a first address line;
            // otherwise, or on IOException, null is returned.
            addresses = geocoder.getFromLocation(latLng[0], latLng[1], 1)
            if (addresses.isNotEmpty() && addresses[0].getAddressLine(0) != null) {
                address = addresses[0]
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

        return address
    }


    internal fun getLocalityCoordinatesFromGeocoder(locality: String, geocoder: Geocoder): DoubleArray {
        var addresses: List<Address>
        var address: Address?
        var localityLat = 0.0
        var localityLng = 0.0
        try {
            // An empty locality skips the lookup, so the result is 0.0, 0.0, the same as when no
            // match is found or an IOException occurs.
            if (!TextUtils.isEmpty(locality)) {
                addresses = geocoder.getFromLocationName(locality, 1)
                if (addresses.isNotEmpty()) {
                    address = addresses[0]
                    localityLat = address.latitude
                    localityLng = address.longitude
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return doubleArrayOf(localityLat, localityLng)
    }


    /**
     * Sends the user address to the server.
     *
     * @param userAddress new user address to submit.
     */
    internal fun postLocationToServer(userAddress: UserAddress): Observable<Response<Void>> {
        // Returns the observable without subscribing; onRunJob blocks on its first emission.
        return dataManager.postLocation(userAddress.lat, userAddress.lng, userAddress.localityLat, userAddress.localityLng, userAddress.address, userAddress.locality)
    }
}
