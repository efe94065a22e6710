package com.bellerex.models

/**
 * A Facebook friend of the logged user, from the Graph friends list.
 */
class FacebookFriend {
    var id: String? = null
    var name: String? = null
}
