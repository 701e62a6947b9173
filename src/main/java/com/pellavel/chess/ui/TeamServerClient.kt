package com.pellavel.chess.ui

import org.json.JSONObject

// Server events may wrap their payload in a "data" object; fall back to the envelope itself.
fun unwrapServerEventPayload(envelope: JSONObject): JSONObject =
    envelope.optJSONObject("data") ?: envelope
