package com.bellerex.config

import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.managers.SharedPrefManager

/**
 * App-wide settings. Java reaches them as Config.INSTANCE.getX(), so they are plain vals.
 * The server addresses come from string resources, read when asked for.
 */
object Config {

    val LOG_TAG = "Winks"

    /**
     * Local database row of the logged user.
     */
    val APP_USER_ID: Long = 1L

    val SERVER_URL: String
        get() = WinksApplication.getString(R.string.server_url)

    val SOCKET_SERVER_URL: String
        get() = WinksApplication.getString(R.string.socket_server_url)

    /**
     * Prefix of the JWT in the Authorization header.
     */
    val AUTHORIZATION_BEARER = "Bearer "

    val SUPPORT_EMAIL_ADDRESS = "support@bellerex.com"
    val REPORT_EMAIL_ADDRESS = "report@bellerex.com"

    val PRIVACY_POLICY_URL: String
        get() = SERVER_URL + "privacy-policy.html"
    val TERMS_OF_USE_URL: String
        get() = SERVER_URL + "terms-of-use.html"

    val APPLINK: String
        get() = "https://" + WinksApplication.getString(R.string.applink_host) + "/"
    val GOOGLE_INVITE_IMAGEURL: String
        get() = SERVER_URL + "static/invite.png"
    val FACEBOOK_INVITE_IMAGEURL: String
        get() = SERVER_URL + "static/invite.png"

    /**
     * Intervals in ms of the fast location request used until the first fix.
     */
    val LOCATION_UPDATE_INTERVAL_FIRST = 5000
    val LOCATION_UPDATE_INTERVAL_FASTEST_FIRST = 2000

    val USERS_PER_PAGE = 20

    /**
     * Picture of a Facebook user, from the Graph API.
     */
    fun getFBImageURL(facebookId: String): String =
            WinksApplication.getString(R.string.facebook_graph_url) + facebookId + "/picture"

    /**
     * Counts app launches; MainActivity asks for a rating after enough of them.
     */
    fun checkUserLaunches() {
        val launches = SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_APP_LAUNCHES)
        SharedPrefManager.setIntSharedPreference(SharedPrefManager.USER_APP_LAUNCHES, launches + 1)
    }
}
