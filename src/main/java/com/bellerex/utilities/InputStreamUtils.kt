/*
 * Reads a stream to its end in 1 KB chunks into memory and returns all the bytes; the stream is
 * left open.
 */
package com.bellerex.utilities

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.toByteArray(): ByteArray {
    return ByteArrayOutputStream()
            .also { outStream ->
                val BUFFER_SIZE = 1024
                val data = ByteArray(BUFFER_SIZE)

                var count = this.read(data, 0, BUFFER_SIZE)
                while (true) {
                    // read returns -1 only at end of stream; a zero count writes nothing.
                    if (count < 0) break
                    outStream.write(data, 0, count)

                    count = this.read(data, 0, BUFFER_SIZE)
                }
            }
            .toByteArray()
}
