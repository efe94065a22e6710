/*
 * DataManager turns the app's data sources into RxJava streams: the REST API reached through
 * ApiManager's restApi, the local database helper, the Facebook helper and shared preferences.
 * Most methods make one authenticated request with the bearer token held in jwt and unwrap the
 * response's data field, sometimes dropping responses where that field is null. The logged user is
 * the shared state. getLoggedUser reads it from the database under Config.APP_USER_ID or loads it
 * from the server, and saveUserToDb writes server copies back. Several calls start from that user
 * to get its web id or coordinates.
 */
package com.bellerex.data

import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.gson.JsonObject
import com.bellerex.WinksApplication
import com.bellerex.config.Config
import com.bellerex.helpers.BitmapHelper
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.helpers.DateHelper
import com.bellerex.helpers.DeviceInfoHelper
import com.bellerex.helpers.FacebookDataManager
import com.bellerex.managers.ApiManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.ChatMessage
import com.bellerex.models.FavoriteSeries
import com.bellerex.models.Game
import com.bellerex.models.GameType
import com.bellerex.models.HTTPResponseData
import com.bellerex.models.MapPoint
import com.bellerex.models.PlaceStatus
import com.bellerex.models.ProfilePicture
import com.bellerex.models.Result
import com.bellerex.models.RootJson
import com.bellerex.models.User
import com.bellerex.models.Vote

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Predicate

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

class DataManager {

    val apiManager: ApiManager = ApiManager.getInstance()
    val facebookDataManager: FacebookDataManager = FacebookDataManager()
    val database: DatabaseOpenHelper = DatabaseOpenHelper.getInstance(WinksApplication)
    /**
     * Built once when the instance is created from the stored preference, so a token saved later
     * by postToken reaches only DataManager instances created after it.
     */
    val jwt: String = Config.AUTHORIZATION_BEARER + SharedPrefManager.getStringSharedPreference(SharedPrefManager.JWT)

    /**
     * Sets the prime flag and replaces _id with the fixed app user id so the database lookup in
     * getLoggedUser finds this row. The passed object itself is changed, so callers that emit it
     * downstream also see these values.
     */
    private fun saveUserToDb(user: User) {
        user.isPrimeUser = true
        user._id = Config.APP_USER_ID
        database.storeUser(user)
    }


    //CALLS over Contents
    fun getHomeUsersAndPlaces(latitude: Double,
                              longitude: Double,
                              radius: Int,
                              usersPerPage: Int,
                              userPage: Int,
                              placesPerPage: Int,
                              placePage: Int,
                              gender: String,
                              minAge: Int,
                              maxAge: Int): Observable<HTTPResponseData> {

        // Longitude is passed before latitude in the request arguments. A response with null data
        // is filtered out, so the stream can complete without emitting anything.
        return apiManager
                .restApi
                .getHomeUsersAndPlaces(jwt, "no-cache", longitude, latitude, radius, usersPerPage, userPage, placesPerPage, placePage, gender, minAge, maxAge)
                .filter { it.data != null }
                .map { (it.data) }
    }

    /**
     * Requests one page of games and flattens it into single Game emissions. Games are tested
     * against the predicate first, and only those that pass are shifted to device time.
     */
    fun getGames(page: Int, items: Int, offset: Int, predicate: Predicate<Game>): Observable<Game> {
        return apiManager.restApi
                .getGamesPaginated(jwt, page, items, offset)
                .flatMap { (data) ->
                    //calculate diff between current time and server time
                    val serverTimeStamp = data.serverTimestamp
                    // Positive when the server clock is ahead. For example, server 1_000_500 and
                    // device 1_000_000 give 500 ms, which is taken off every game's started time
                    // below to give it in device time.
                    val timeDiff = serverTimeStamp - System.currentTimeMillis()

                    Observable
                            .fromIterable(data.games)
                            .filter(predicate)
                            .map { game ->
                                game.started = DateHelper.addMillisToDateTime(game.started, -timeDiff)
                                game
                            }

                }
    }

    fun getGame(gameId: String): Single<Game> {
        return apiManager.restApi.getGameForId(jwt, gameId)
                .map { it.data.game }
    }

    /**
     * Emits only the server's success flag from the response data.
     */
    fun deleteGame(id: String): Observable<Boolean> {
        return apiManager.restApi.deleteGameForId(jwt, id)
                .map { it.data.isSuccess }
    }

    fun updateProfilePictures(profilePictures: List<ProfilePicture>): Observable<Response<Void>> {
        return apiManager.restApi.updatePictures(jwt, profilePictures)
    }

    /**
     * When getImages is true, the Facebook profile pictures are uploaded first, and the same
     * FacebookResult is emitted once the upload responds. Otherwise the result passes straight
     * through.
     */
    fun getFacebookData(facebookId: String, getImages: Boolean): Observable<FacebookDataManager.FacebookResult> {
        return facebookDataManager.getFacebookData(facebookId, getImages)
                .flatMap { facebookResult ->
                    if (getImages) {
                        updateProfilePictures(facebookResult.profilePictures)
                                .map { facebookResult }
                    } else {
                        Observable.just(facebookResult)
                    }
                }
                .doOnNext {
                    // The stored friends list is cleared and rewritten only when the new list has
                    // entries, so an empty result leaves the previous friends in the database.
                    if (it.facebookFriends.isNotEmpty()) {
                        database.removeFacebookFriendsList()

                        it.facebookFriends.forEach {
                            database.storeFacebookFriend(it)
                        }
                    }
                }
    }

    /**
     * A missing device id or token is sent as an empty string rather than omitted.
     */
    fun logout(deviceId: String?, deviceToken: String?): Observable<Response<Void>> {
        return apiManager
                .restApi
                .logout(jwt, deviceId ?: "", deviceToken ?: "")
    }

    /**
     * The account to delete is identified by the web id of the logged user, read from the database
     * when it is there and from the network otherwise.
     */
    fun deleteAccount(): Observable<Response<Void>> {
        return getLoggedUser(fromCache = true)
                .flatMap { user ->
                    apiManager.restApi.deleteAccount(jwt, user.webId)
                }
    }

    /**
     * The response body is ignored. The Completable ends when the request completes or fails.
     */
    fun checkAtPlace(placeId: String, checkIn: Boolean): Completable {
        return if (checkIn)
            apiManager.restApi.checkInAtPlace(jwt, placeId).ignoreElements()
        else
            apiManager.restApi.checkOutFromPlace(jwt, placeId).ignoreElements()
    }

    fun likePlace(placeId: String, like: Boolean): Completable {
        return if (like)
            apiManager.restApi.likePlace(jwt, placeId).ignoreElements()
        else
            apiManager.restApi.unlikePlace(jwt, placeId).ignoreElements()
    }

    fun getPlaceDetails(placeId: String): Observable<PlaceStatus> {
        return apiManager.restApi
                .getPlaceDetails(jwt, placeId)
                .map { it.data.placeStatus }
    }

    fun getPlaceUsers(placeId: String, latitude: Double, longitude: Double): Observable<List<User>> {
        return apiManager.restApi
                .getPlaceUsers(jwt, placeId, longitude, latitude)
                .map { it.data.users }
    }

    fun getNearbyUsers(latitude: Double, longitude: Double, accuracy: Double): Observable<List<User>> {
        return apiManager.restApi
                .getNearbyUsers(jwt, longitude, latitude, accuracy)
                .map { it.data.users }
    }

    //CALLS over CONTENT / END

    // CALLS over User
    fun getLoggedUser(fromNetwork: Boolean = false, fromCache: Boolean = false): Observable<User> {

        // Maybe takes the null of a missing user as empty; Observable.fromCallable fails on it.
        val userDbObservable = Maybe
                .fromCallable { database.getUserById(Config.APP_USER_ID) }
                .toObservable()
                .flatMap { user ->
                    return@flatMap if (user != null) {
                        // A stored user is wrapped so it can be concatenated with the network
                        // source below.
                        Observable.just(user)
                    } else {
                        Observable.empty()
                    }
                }

        // If the server response carries no user, the non-null assertion throws inside map and the
        // stream fails. Each user fetched from the network is saved as the app user before it is
        // emitted.
        val userNetworkObservable: Observable<User> = apiManager.restApi
                .getLoggedUserFromServer(jwt)
                .map { it.data.user!! }
                .doOnNext { user ->
                    saveUserToDb(user)
                }

        // fromCache only matters when fromNetwork is true. With (false, any), the database copy is
        // used, and the server is asked only when none is stored. With (true, false), only the
        // server is asked. With (true, true), up to two users are emitted: the stored copy first,
        // then the fresh one.
        val observable : Observable<User> =
                //get from db or network
                if (!fromNetwork) {
                    // concat subscribes to the network source only after the database source
                    // completes, so with take(1) a stored user means no request is made.
                    Observable.concat(userDbObservable, userNetworkObservable)
                            .take(1)
                }

                //get only from network
                else if (fromNetwork && !fromCache){
                    userNetworkObservable
                }

                //get from db first and then network
                else {
                    Observable.concat(userDbObservable, userNetworkObservable)
                }

        // Every emitted user overwrites the stored web id, which getSeries later compares against.
        return observable
                .doOnNext { user ->
                    // remember the web id of the logged user
                    SharedPrefManager.setStringSharedPreference(SharedPrefManager.USER_WEB_ID, user.webId)
                }
    }

    /**
     * The logged user's longitude and latitude go with the lookup, so the server gets the viewer's
     * position together with the requested web id.
     */
    fun getUserById(webId: String): Observable<User> {
        return getLoggedUser(fromCache = true).flatMap { loggedUser ->
            apiManager.restApi.getUserById(jwt, webId, loggedUser.longitude, loggedUser.latitude)
                    .map { it.data.user }
        }
    }

    fun getUserDetails(token: String, webId: String, fbId: String): Observable<HTTPResponseData> {
        return apiManager.restApi
                .getUserDetails(jwt, token, webId, fbId)
                .map { it.data }
    }

    /**
     * The JSON is sent as a partial update for the logged user's web id. The returned user
     * replaces the local app user.
     */
    fun updateUser(userJson: JsonObject): Observable<User> {
        return getLoggedUser(fromCache = true)
                .flatMap { user ->
                    return@flatMap apiManager.restApi.updateUser(jwt, user.webId, userJson)
                }
                .map { (data) ->
                    data.user!!
                }
                .doOnNext {
                    saveUserToDb(it)
                }
    }

    fun updateUserPhoneNumber(phoneNumber: String): Observable<User> {
        val userJson = JsonObject()
        // Only the phoneNumber property is sent, so other user fields are left out of the update
        // body.
        userJson.addProperty("phoneNumber", phoneNumber)
        return updateUser(userJson)
    }

    /**
     * The server returns the whole updated user, which is stored locally in place of the previous
     * copy.
     */
    fun deleteProfilePicture(ordering: Int, fileName: String): Observable<User> {
        return apiManager
                .restApi
                .deleteProfilePicture(jwt, ordering, fileName)
                .map { it.data.user!! }
                .doOnNext { saveUserToDb(it) }
    }

    fun compressBitmap(context: Context, uri: Uri): Observable<File> {
        // fromCallable delays the compression until subscription, so it runs on whatever scheduler
        // the caller subscribes on.
        return Observable.fromCallable { BitmapHelper.compressImage(context, uri) }
    }

    /**
     * Builds three multipart parts: the JPEG file, the image type as text and the ordering as
     * decimal text. For example, value 2 is sent as "2".
     */
    fun addProfilePicture(file: File, value: Int, imageType: String): Observable<User> {
        val imageFile = RequestBody.create(MediaType.parse("image/jpeg"), file)
        val imageTypeString = RequestBody.create(MediaType.parse("text"), imageType)
        val imageOrdering = RequestBody.create(MediaType.parse("text"), value.toString())

        return apiManager
                .restApi
                .postNewProfilePicture(jwt, imageFile, imageTypeString, imageOrdering)
                .map { it.data.user!! }
                .doOnNext { saveUserToDb(it) }
    }

    fun sendGameInvitation(partnerId: String, gameType: GameType): Observable<HTTPResponseData> {
        return apiManager
                .restApi
                .postGameInvitation(jwt, "invite", gameType.type, partnerId)
                .map { it.data }
    }

    fun acceptGameInvitation(gameId: String): Observable<HTTPResponseData> {
        return apiManager
                .restApi
                .postGameAccept(jwt, "accept", gameId)
                .filter { it.data?.game != null }
                .map { it.data }
    }

    fun blockUser(id: String): Observable<Boolean> {
        return apiManager
                .restApi
                .blockUserById(jwt, id)
                .map { true }
    }
    //CALLS over User / END

    // CALLS over SERVER
    fun postToken(token: String): Observable<HTTPResponseData> {
        // Sent without the bearer header, since this is the call that obtains a token.
        return apiManager.restApi.postTokenToServer(token)
                .map { (data) -> data }
                .doOnNext { httpResponseData ->
                    Log.d(Config.LOG_TAG, "Success with jwt token")
                    // A response without a token leaves the stored JWT unchanged, while the
                    // expiration is always rewritten, with 0 when expires is missing.
                    if (null != httpResponseData.token) {
                        SharedPrefManager.setStringSharedPreference(SharedPrefManager.JWT, httpResponseData.token!!)
                    }
                    SharedPrefManager.setLongSharedPreference(SharedPrefManager.TOKEN_EXPIRATION_DATE, httpResponseData.expires?.toLong() ?: 0)
                }
    }

    fun updateFirstTimeLogin(): Observable<Boolean> {
        return apiManager.restApi.updateFirstLogin(jwt).map { true }
    }

    fun postFcmToken(token: String, versionName: String): Observable<RootJson> {
        val customDeviceID = SharedPrefManager.getStringSharedPreference(SharedPrefManager.CUSTOM_DEVICE_ID)
        val language = DeviceInfoHelper.getDeviceLanguage()

        // The non-null assertion on the stored device id throws when postFcmToken is called,
        // before any stream exists. retry(3) resubscribes after up to three errors, so at most
        // four requests are made.
        return apiManager.restApi.postRegistrationIdToServer(jwt, customDeviceID!!, language, versionName, token).retry(3)
    }
    //CALLS over SERVER / END

    // CALLS over Series
    fun getSeries(userID: String, favorites: Boolean): Observable<List<FavoriteSeries>> {
        // An empty userID requests the general series list, with no user and no favorites filter.
        return if (userID.isNotEmpty()) {
            apiManager.restApi.getSeries(jwt, userID, favorites).map { it.data.series }.doOnNext {
                // The flag is only ever set to true here, from the logged user's own series; an
                // empty result never clears it.
                if (it.isNotEmpty() && userID == SharedPrefManager.getStringSharedPreference(SharedPrefManager.USER_WEB_ID)) {
                    SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES, true)
                }
            }
        } else {
            // This branch never touches the favorite-series flag.
            apiManager.restApi.getSeries(jwt).map { it.data.series }
        }
    }

    /**
     * Reads the preference flag that getSeries sets. No request is made.
     */
    fun hasSeries() : Boolean {
        return SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES)
    }

    fun addSeries(seriesId: String): Completable {
        return apiManager.restApi.addFavoriteSeries(jwt, seriesId)
                .ignoreElements()
    }

    fun removeSeries(seriesId: String): Completable {
        return apiManager.restApi.removeFavoriteSeries(jwt, seriesId)
                .ignoreElements()
    }
    //CALLS over Series / END

    fun getGameHistory(gameId: String, roomName: String, partnerId: String): Observable<List<ChatMessage>> {
        // Responses without a message list are dropped, so the stream completes without emitting.
        return apiManager.restApi
                .getGameHistory(jwt, gameId, roomName, partnerId)
                .filter { it.data?.messages != null }
                .map { it.data.messages }
    }

    fun postLocation(latitude: Double, longitude: Double, localityLatitude: Double, localityLongitude: Double, address: String?, locality: String?) : Observable<Response<Void>> {
        // Coordinates are passed longitude first, and a missing address or locality is sent as an
        // empty string.
        return apiManager.restApi.postLocationToServer(jwt, longitude, latitude, localityLongitude, localityLatitude, address ?: "", locality ?: "")
    }

    fun getUsersForLocation(latitude: Double, longitude: Double, page: Int, items: Int, ceil: Int,
                            gender: String, maxAge: Int, minAge: Int, isPlayable: Boolean,
                            hasSeenCluster: Boolean): Observable<List<User>> {
        // The parameter list takes maxAge before minAge, but the request receives minAge first.
        return apiManager.restApi.getUsersForLocation(jwt, longitude, latitude, page, items, ceil,
                gender, minAge, maxAge, isPlayable, hasSeenCluster).map { it.data.users }
    }

    fun getMapPoints(latitude: Double, longitude: Double,
                     gender: String, minAge: Int, maxAge: Int): Observable<List<MapPoint>> {
        return apiManager.restApi.getMapPoints(jwt, longitude, latitude, gender, minAge, maxAge)
                .map { it.data.mapPoints }
    }

    fun synchronizeAge(): Completable {
        return apiManager.restApi.synchronizeAge(jwt).ignoreElements()
    }

    /**
     * Chains three steps: get the logged user, let the Facebook helper produce the invite data
     * from it, then post each emitted value. If the helper emits nothing, no request is made and
     * the Completable just completes.
     */
    fun postFacebookInvite() : Completable {
        return getLoggedUser(fromCache = true)
                .flatMap{
                    facebookDataManager.checkForFacebookInvite(it)
                }
                .flatMap {
                    apiManager.restApi.postFacebookInvite(jwt, it)
                }
                .ignoreElements()
    }

    fun postAttributeToServer(refCode: String): Completable {
        return apiManager.restApi.postReferralAttribute(jwt, refCode).ignoreElements()
    }

    fun getVersionCode(language: String): Observable<HTTPResponseData> {
       return apiManager.restApi
               .getVersionCode(jwt, language)
               .filter { it.data != null }
               .map { it.data }
    }

   /**
    * The local age visibility is updated in doOnNext before the null-data filter. So for a type
    * equal to "age", ignoring case, the database changes on any response, even one whose data is
    * null.
    */
   fun updateUserVisibility(visible: Boolean, type: String): Observable<HTTPResponseData> {
       return apiManager.restApi
               .updateUserVisibility(jwt, visible, type)
               .doOnNext {
                   if (type.equals("age", true)) {
                       database.setUserAgeVisible(Config.APP_USER_ID, visible)
                   } }
               .filter { it.data != null }
               .map { it.data }
   }

    fun updateNearbyState(visible: Boolean): Observable<HTTPResponseData>{
        return apiManager.restApi
                .updateUserNearbyState(jwt, visible)
                .filter { it.data != null }
                .map { it.data }
    }

    /**
     * Passes the Result object to the update request and emits the response data without a null
     * check.
     */
    fun updateGameWithResult(gameId: String, result: Result): Observable<HTTPResponseData> {
        return apiManager.restApi.updateGameForId(jwt, gameId, result).map { it.data }
    }

    /**
     * Fetches the URL through restApi without the bearer token and emits the raw body.
     */
    fun loadGif(url: String): Observable<ResponseBody> = apiManager.restApi.getGif(url)

    /**
     * The vote type is converted to its server value before sending, and the updated game from the
     * response is emitted.
     */
    fun postGameVote(gameId: String, resourceId: String, voteType: Vote.Type): Observable<Game> {
        return apiManager.restApi
                .postGameVote(jwt, gameId, resourceId, voteType.getServerValue())
                .map { it.data.game }
    }
}
