/*
 * Declares the app's HTTP endpoints as a Retrofit interface: Retrofit builds the implementation,
 * and each method turns its arguments into one request. Every method except postTokenToServer and
 * getGif takes the Authorization header value as a parameter, so callers must supply it on every
 * call. Results come back as RxJava types. With the RxJava 2 call adapter, nothing is sent until
 * subscription, and each new subscription sends the request again. Most calls parse a RootJson
 * envelope, while the Response<Void> calls expose only the status and headers.
 */
package com.bellerex.utilities

import com.google.gson.JsonObject
import com.bellerex.models.ProfilePicture
import com.bellerex.models.Result
import com.bellerex.models.RootJson

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Every path starts with "/". Retrofit resolves such paths against the host of the base URL and
 * drops any path segments the base URL carries.
 */
interface WinksRestApi {

    /**
     * The access token goes in the form body rather than a header. With getGif, this is one of
     * only two methods here that take no Authorization parameter.
     */
    @FormUrlEncoded
    @POST("/auth/facebook/token")
    fun postTokenToServer(@Field("access_token") accessToken: String): Observable<RootJson>

    /**
     * Response<Void> hands the caller the status code directly. With the RxJava adapter, a non-2xx
     * status arrives as a Response rather than as an error signal.
     */
    @FormUrlEncoded
    @POST("/logout")
    fun logout(@Header("Authorization") authorization: String, @Field("deviceID") deviceID: String, @Field("deviceToken") deviceToken: String): Observable<Response<Void>>

    @GET("/me")
    fun getLoggedUserFromServer(@Header("Authorization") authorization: String): Observable<RootJson>

    @FormUrlEncoded
    @POST("/registrationId")
    fun postRegistrationIdToServer(@Header("Authorization") authorization: String, @Field("deviceID") deviceID: String, @Field("language") language: String, @Field("version") version: String, @Field("deviceToken") deviceToken: String): Observable<RootJson>

    /**
     * Double query values are written with toString. For example, longitude 12.5, latitude 41.9
     * and accuracy 20.0 yield /users?longitude=12.5&latitude=41.9&accuracy=20.0.
     */
    @GET("/users")
    fun getNearbyUsers(@Header("Authorization") authorization: String, @Query("longitude") longitude: Double, @Query("latitude") latitude: Double, @Query("accuracy") accuracy: Double): Observable<RootJson>

    @POST("/places/{id}/checkin")
    fun checkInAtPlace(@Header("Authorization") authorization: String, @Path("id") id: String): Observable<RootJson>

    @FormUrlEncoded
    @POST("/location")
    fun postLocationToServer(@Header("Authorization") authorization: String, @Field("longitude") longitude: Double, @Field("latitude") latitude: Double, @Field("localityLongitude") localityLongitude: Double, @Field("localityLatitude") localityLatitude: Double, @Field("address") address: String, @Field("locality") locality: String): Observable<Response<Void>>

    @POST("/places/{id}/checkout")
    fun checkOutFromPlace(@Header("Authorization") authorization: String, @Path("id") id: String): Observable<RootJson>

    /**
     * Shares POST /games with postGameAccept. The two differ in their form fields: type, gameType
     * and partnerID here, against type and gameID there.
     */
    @FormUrlEncoded
    @POST("/games")
    fun postGameInvitation(@Header("Authorization") authorization: String, @Field("type") type: String, @Field("gameType") gameType: String, @Field("partnerID") partnerID: String): Observable<RootJson>

    @FormUrlEncoded
    @POST("/games")
    fun postGameAccept(@Header("Authorization") authorization: String, @Field("type") type: String, @Field("gameID") gameID: String): Observable<RootJson>

    /**
     * The only Single in the interface, so it delivers exactly one RootJson or one error rather
     * than an Observable stream.
     */
    @GET("/games/{id}")
    fun getGameForId(@Header("Authorization") authorization: String, @Path("id") id: String): Single<RootJson>

    @GET("/games/{id}/history")
    fun getGameHistory(@Header("Authorization") authorization: String, @Path("id") id: String, @Query("roomName") roomName: String, @Query("partnerId") partnerId: String): Observable<RootJson>

    /**
     * Result is serialized into the JSON request body by whichever converter the Retrofit instance
     * is built with.
     */
    @PUT("/games/{id}")
    fun updateGameForId(@Header("Authorization") authorization: String, @Path("id") id: String, @Body result: Result): Observable<RootJson>

    @DELETE("/games/{id}")
    fun deleteGameForId(@Header("Authorization") authorization: String, @Path("id") id: String): Observable<RootJson>

    @GET("/games")
    fun getGamesPaginated(@Header("Authorization") authorization: String, @Query("page") page: Int, @Query("items") items: Int, @Query("offset") offset: Int): Observable<RootJson>

    @POST("/users/{id}/block")
    fun blockUserById(@Header("Authorization") authorization: String, @Path("id") id: String): Observable<RootJson>

    @FormUrlEncoded
    @POST("/games/{id}/votes")
    fun postGameVote(@Header("Authorization") authorization: String, @Path("id") id: String, @Field("resourceID") resourceID: String, @Field("type") type: String): Observable<RootJson>

    @GET("/places/{id}/details")
    fun getPlaceDetails(@Header("Authorization") authorization: String, @Path("id") id: String): Observable<RootJson>

    @GET
    @Streaming
    fun getGif(@Url url: String): Observable<ResponseBody>

    @DELETE("/users/{id}")
    fun deleteAccount(@Header("Authorization") authorization: String, @Path("id") id: String): Observable<Response<Void>>

    /**
     * Sends two credentials, the Authorization header and a separate fbtoken header. The user id
     * goes in the path and facebookID in the query string.
     */
    @GET("/users/{id}/details")
    fun getUserDetails(@Header("Authorization") authorization: String, @Header("fbtoken") fbtoken: String, @Path("id") userID: String, @Query("facebookID") facebookID: String): Observable<RootJson>

    @GET("/map")
    fun getMapPoints(@Header("Authorization") authorization: String, @Query("longitude") longitude: Double, @Query("latitude") latitude: Double, @Query("gender") gender: String, @Query("minAge") minAge: Int, @Query("maxAge") maxAge: Int): Observable<RootJson>

    @GET("/places/{id}/users")
    fun getPlaceUsers(@Header("Authorization") authorization: String, @Path("id") id: String, @Query("longitude") longitude: Double, @Query("latitude") latitude: Double): Observable<RootJson>

    /**
     * The Kotlin parameter showOnlyPlayableUsers is sent as playable=true or playable=false; the
     * Kotlin name never reaches the server.
     */
    @GET("/map/v2/users")
    fun getUsersForLocation(@Header("Authorization") authorization: String, @Query("longitude") longitude: Double, @Query("latitude") latitude: Double, @Query("page") page: Int, @Query("items") items: Int, @Query("ceil") ceil: Int, @Query("gender") gender: String, @Query("minAge") minAge: Int, @Query("maxAge") maxAge: Int, @Query("playable") showOnlyPlayableUsers: Boolean, @Query("showAlreadyViewed") showAlreadyViewed: Boolean): Observable<RootJson>

    /**
     * The caller supplies the Cache-Control header, so each call can choose its own cache
     * directives for this request.
     */
    @GET("/home/v2")
    fun getHomeUsersAndPlaces(@Header("Authorization") authorization: String, @Header("Cache-Control") cache: String, @Query("longitude") longitude: Double, @Query("latitude") latitude: Double, @Query("radius") radius: Int, @Query("usersPerPage") usersPerPage: Int, @Query("userPage") userPage: Int, @Query("placesPerPage") placesPerPage: Int, @Query("placePage") placesPage: Int, @Query("gender") gender: String, @Query("minAge") minAge: Int, @Query("maxAge") maxAge: Int): Observable<RootJson>

    @PUT("/me/age")
    fun synchronizeAge(@Header("Authorization") authorization: String): Observable<RootJson>

    @POST("/places/{id}/favorite")
    fun likePlace(@Header("Authorization") authorization: String, @Path("id") id: String): Observable<RootJson>

    @POST("/places/{id}/unfavorite")
    fun unlikePlace(@Header("Authorization") authorization: String, @Path("id") id: String): Observable<RootJson>

    /**
     * Both this method and updateUserVisibility call PUT /me/visibility. The second differs only
     * by adding a type query parameter.
     */
    @PUT("/me/visibility")
    fun updateUserNearbyState(@Header("Authorization") authorization: String, @Query("visible") visible: Boolean): Observable<RootJson>

    @PUT("/me/visibility")
    fun updateUserVisibility(@Header("Authorization") authorization: String, @Query("visible") visible: Boolean, @Query("type") type: String): Observable<RootJson>

    @PUT("/firstTimeFlag")
    fun updateFirstLogin(@Header("Authorization") authorization: String): Observable<Response<Void>>

    @POST("/users/pictures")
    fun updatePictures(@Header("Authorization") authorization: String, @Body pictures: List<@JvmSuppressWildcards ProfilePicture>): Observable<Response<Void>>

    @POST("/referrals/facebook")
    fun postFacebookInvite(@Header("Authorization") authorization: String, @Body body: JsonObject): Observable<RootJson>

    @POST("/referrals/{code}")
    fun postReferralAttribute(@Header("Authorization") authorization: String, @Path("code") code: String): Observable<RootJson>

    @GET("/series")
    fun getSeries(@Header("Authorization") authorization: String): Observable<RootJson>

    @DELETE("/series/favorite/{id}")
    fun removeFavoriteSeries(@Header("Authorization") authorization: String, @Path("id") seriesID: String): Observable<RootJson>

    @FormUrlEncoded
    @POST("/series/favorite")
    fun addFavoriteSeries(@Header("Authorization") authorization: String, @Field("seriesID") seriesID: String): Observable<RootJson>

    /**
     * Overloads getSeries by parameter count. This version targets "/series/" with a trailing
     * slash and filters by userID and the favorites flag.
     */
    @GET("/series/")
    fun getSeries(@Header("Authorization") authorization: String, @Query("userID") userID: String, @Query("favorites") isFavorites: Boolean): Observable<RootJson>

    @GET("/android/vcode")
    fun getVersionCode(@Header("Authorization") authorization: String, @Query("language") language: String?): Observable<RootJson>


    @PUT("/users/{id}")
    fun updateUser(@Header("Authorization") authorization: String, @Path("id") userId: String, @Body body: JsonObject): Observable<RootJson>

    /**
     * Sends ordering and imageFilename as url-encoded form fields in the body of a PUT request.
     */
    @FormUrlEncoded
    @PUT("/profilePicture")
    fun deleteProfilePicture(@Header("Authorization") authorization: String, @Field("ordering") ordering: Int, @Field("imageFilename") imageFilename: String): Observable<RootJson>

    /**
     * Each part is a RequestBody, so callers must wrap type and ordering as well as the file, and
     * they choose each part's media type. The parts are sent under the names file, type and
     * ordering.
     */
    @Multipart
    @POST("/profilePicture")
    fun postNewProfilePicture(@Header("Authorization") authorization: String, @Part("file") file: RequestBody, @Part("type") type: RequestBody, @Part("ordering") ordering: RequestBody): Observable<RootJson>

    @GET("/users/{id}")
    fun getUserById(@Header("Authorization") authorization: String, @Path("id") id: String, @Query("longitude") longitude: Double, @Query("latitude") latitude: Double): Observable<RootJson>
}
