/*
 * Reads Facebook Graph data for the logged user and turns it into app models: app invites
 * addressed to that user, friends who use the app, and up to three profile pictures. Every public
 * method wraps a blocking Graph call in Observable.fromCallable, so nothing is sent until
 * subscription and the call then runs on the subscribing thread. getFacebookData batches the
 * albums and friends requests, then sends each response through its private parser, and
 * parseFacebookImages makes a second request for the chosen album's photos. The parsers filter out
 * responses with no usable data, so they may complete without emitting anything.
 */
package com.bellerex.helpers

import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphRequestBatch
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.bellerex.models.FacebookFriend
import com.bellerex.models.ProfilePicture
import com.bellerex.models.User
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import org.json.JSONArray
import org.json.JSONObject

/**
 * FacebookDataManager
 *
 * This class handles all the interactions with Facebook's APIs. Mainly
 * for retriving user information, and checking if an invite has been
 * received.
 */

class FacebookDataManager {

    /**
     * Pairs the results of one getFacebookData call. profilePictures is empty when images were not
     * requested or none were found.
     */
    class FacebookResult (val profilePictures: List<ProfilePicture>, val facebookFriends: List<FacebookFriend>)

    /**
     * checkForFacebookInvite(loggedUser: User)
     *
     * Returns an Observable of a JsonObject
     * holding the Facebook invites sent to
     * the logged user, each with the inviter's
     * facebookID and createdMillis.
     */
    fun checkForFacebookInvite(loggedUser: User): Observable<JsonObject> {

        /**
         * The request is built at call time with the token current then, but it is only executed
         * when the returned Observable is subscribed.
         */
        val request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/apprequests", null)

        return Observable
                .fromCallable {
                    // Return the result of the query
                    return@fromCallable request.executeAndWait()
                }
                .filter { result ->
                    return@filter result.jsonObject != null && result.jsonObject.optJSONArray("data") != null
                }
                .map { result ->
                    return@map result.jsonObject.getJSONArray("data")
                }
                .map { data ->
                    var facebookInviteObject = JsonObject()

                    // An empty data array skips the loop and emits an empty JsonObject with no
                    // "invites" key.
                    if (data.length() > 0) {
                        val sentObject = JsonObject()
                        val invites = JsonArray()

                        for (i in 0..(data.length() - 1)) {
                            var facebookID = ""
                            var created = ""
                            var toId = ""

                            val invite = JsonObject()
                            val dataPart = data.get(i) as JSONObject

                            if (dataPart.get("created_time") != null) {
                                created = dataPart.getString("created_time")
                            }

                            if (dataPart.optJSONObject("from") != null) {
                                facebookID = dataPart.getJSONObject("from").getString("id")
                            }


                            if (dataPart.optJSONObject("to") != null) {
                                toId = dataPart.getJSONObject("to").getString("id")
                            }

                            // An invite is kept only if it is addressed to the logged user (ID
                            // compared ignoring case) and has both a sender id and a created time.
                            // createdMillis stores the created_time string unchanged.
                            if (toId.equals(loggedUser.facebookId, ignoreCase = true) && facebookID.isNotEmpty() && created.isNotEmpty()){
                                invite.addProperty("facebookID", facebookID)
                                invite.addProperty("createdMillis", created)
                                invites.add(invite)
                            }
                        }

                        // If no invite qualifies, the emitted object stays empty, so callers can
                        // test for the "invites" key.
                        if (invites.size() > 0) {
                            sentObject.add("invites", invites)
                            facebookInviteObject = sentObject
                        }
                    }

                    return@map facebookInviteObject
                }

    }

    private fun parseFacebookFriends(facebookResponse: GraphResponse): Observable<List<FacebookFriend>> {
        return Observable.just(facebookResponse)
                .filter {
                    // In org.json, isNull(0) is true when the array is empty, so a response with
                    // an empty data array emits nothing.
                    return@filter it?.jsonObject?.getJSONArray("data")?.isNull(0) == false
                }
                .map filterOnSuccess@ {
                    val friendList = arrayListOf<FacebookFriend>()

                    val friendListJson = it?.jsonObject?.getJSONArray("data") ?: return@filterOnSuccess friendList

                    for (i in 0..friendListJson.length() - 1) {
                        // Each friend entry's id and name are read with getString.
                        val friendObject = friendListJson.getJSONObject(i) ?: continue

                        val friend = FacebookFriend()
                        friend.id = friendObject.getString("id")
                        friend.name = friendObject.getString("name")

                        friendList.add(friend)
                    }
                    return@filterOnSuccess friendList
                }
    }

    private fun parseFacebookImages(facebookResponse: GraphResponse): Observable<List<ProfilePicture>> {
        return Observable.just(facebookResponse)
                .filter {
                    return@filter it?.jsonObject?.getJSONArray("data")?.isNull(0) == false
                }
                .map filterOnSuccess@ {
                    // If several albums are named "Profile Pictures", the loop does not stop
                    // early, so the last one's id is used.
                    var profilePicturesAlbumId: String? = null
                    // RxJava takes no null, so "no album" is an empty id, dropped by the filter below.
                    val albums = it?.jsonObject?.getJSONArray("data") ?: return@filterOnSuccess ""

                    for (j in 0..(albums.length() - 1)) {
                        // Entries that are not JSON objects, or that lack a name, are skipped.
                        val album = albums.get(j) as? JSONObject ?: continue
                        if (album.isNull("name")) {
                            continue
                        }

                        if (album.getString("name") != "Profile Pictures") {
                            continue
                        }

                        profilePicturesAlbumId = album.getString("id")
                    }
                    return@filterOnSuccess profilePicturesAlbumId ?: ""
                }
                .filter {
                    return@filter it.isNotEmpty()
                }
                .flatMap { profilePicturesAlbumId ->
                    val parameters = Bundle()
                    // fields=images asks for each photo's list of image variants, which
                    // parseImages reads.
                    parameters.putString("fields", "images")

                    // The second request also blocks, and it runs on the same thread as the batch
                    // that supplied the album id.
                    return@flatMap Observable.fromCallable {
                        return@fromCallable GraphRequest(
                                AccessToken.getCurrentAccessToken(),
                                "/" + profilePicturesAlbumId + "/photos",
                                parameters,
                                HttpMethod.GET,
                                null
                        ).executeAndWait()
                    }
                }
                .filter {
                    return@filter it?.jsonObject?.getJSONArray("data")?.isNull(0) == false
                }
                .map filterOnSuccess@ {
                    val album = it?.jsonObject?.getJSONArray("data") ?: return@filterOnSuccess listOf<ProfilePicture>()

                    // At most the first three photos of the album are looked at. parseImages can
                    // return fewer if a photo yields no suitable image.
                    if (album.length() >= 3) {
                        return@filterOnSuccess parseImages(album, 3)
                    } else {
                        return@filterOnSuccess parseImages(album, album.length())
                    }
                }
    }

    /**
     * albumSize is how many leading entries of album are read, and the caller keeps it at or below
     * album.length().
     */
    private fun parseImages(album: JSONArray, albumSize: Int): List<ProfilePicture> {
        val photos = arrayListOf<ProfilePicture>()

        for (i in 0..(albumSize - 1)) {
            // Photos that are not objects, or have no first image, add nothing.
            val photo = album.get(i) as? JSONObject ?: continue
            val images = photo.getJSONArray("images") ?: continue
            if (images.isNull(0)) {
                continue
            }

            for (j in 0..(images.length() - 1)) {
                val userImage = ProfilePicture()
                val image = images.get(j) as? JSONObject ?: continue

                // The first picture kept takes the first image variant of its photo without
                // checking its width. After that, each photo needs a variant that passes the width
                // check below.
                if (photos.isEmpty()) {
                    userImage.imageUrl = image.getString("source")
                    userImage.type = "facebook-profile-picture"
                    // ordering is the photo's index in the album, so skipped photos leave gaps.
                    // For example, if photos 0 and 2 are kept, their orderings are 0 and 2.
                    userImage.ordering = i

                    photos.add(userImage)
                    break
                }

                // The width must be strictly between 400 and 1000. A width of 720 passes, while
                // 400 or 1000 fails. The first passing variant in array order is used.
                val imageWidth = image.getInt("width")

                //Make sure the image size is appropriate, i.e. not too big or too small
                if (imageWidth < 1000 && imageWidth > 400) {
                    userImage.imageUrl = image.getString("source")
                    userImage.type = "facebook-profile-picture"
                    userImage.ordering = i

                    photos.add(userImage)
                    break
                }
            }
        }
        return photos
    }

    fun getFacebookData(facebookId: String, getImages: Boolean): Observable<FacebookResult> {
        // Response order follows add order. With images, the albums response is at index 0 and
        // friends at index 1. Without images, friends are at index 0.
        val batch = GraphRequestBatch()

        if (getImages) {
            val profilePicturesRequest = GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + facebookId + "/albums",
                    null,
                    HttpMethod.GET,
                    null
            )
            batch.add(profilePicturesRequest)
        }

        // The friends request passes no callback, so its result is read only from the batch's
        // returned list.
        batch.add(GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), null))

        return Observable.fromCallable {
            return@fromCallable batch.executeAndWait()
        }.flatMap { response ->
            if (getImages) {
                // The albums lookup and photos fetch happen inside this flatMap, after the batch
                // has returned.
                val profilesImagesObservable = parseFacebookImages(response[0]).defaultIfEmpty(emptyList())
                val friendsObservable = parseFacebookFriends(response[1]).defaultIfEmpty(emptyList())

                // zip emits only when both sides emit. A side whose response the parse filters out
                // (no album, no friends on the app) emits an empty list, so the other still arrives.
                return@flatMap Observable.zip(profilesImagesObservable, friendsObservable, BiFunction<List<ProfilePicture>, List<FacebookFriend>, FacebookResult> { profilePictures, facebookFriends ->
                    return@BiFunction FacebookResult(profilePictures = profilePictures, facebookFriends = facebookFriends)
                })
            } else {
                // There is no defaultIfEmpty here, so if the friends response is filtered out, the
                // returned Observable completes without emitting a FacebookResult.
                return@flatMap parseFacebookFriends(response[0]).map {
                    return@map FacebookResult(profilePictures = emptyList(), facebookFriends = it)
                }
            }
        }
    }

}
