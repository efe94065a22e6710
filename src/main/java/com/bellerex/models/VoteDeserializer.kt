package com.bellerex.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a vote from its server JSON: {"userID": ..., "type": <Vote.Type server value>}.
 */
class VoteDeserializer : JsonDeserializer<Vote> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Vote {
        val voteObject = json.asJsonObject
        return Vote(voteObject.get("userID").asString,
                Vote.Type.fromServerValue(voteObject.get("type").asString))
    }
}
