package com.bellerex.utilities

import java.io.IOException
import java.net.UnknownHostException

/**
 * Checks if the cause of [Throwable] is [UnknownHostException] or [IOException],
 * so we can understand that it is network error.
 */
internal fun Throwable.isNetworkError(): Boolean =
        this.cause is UnknownHostException || this.cause is IOException
