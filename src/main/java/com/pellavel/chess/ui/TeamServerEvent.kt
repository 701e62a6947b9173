/*
 * Carries one parsed stream event: its optional id, type, and JSON data.
 */
package com.pellavel.chess.ui

import org.json.JSONObject

internal data class TeamServerEvent(
    val id: Long?,
    val type: String,
    val data: JSONObject
)
