/*
 * Upgrades stored state and account JSON to the current schema version by changing the given
 * object in place and returning it, or returns null when its version is out of range. Both paths
 * share the version check. On reaching version 3, the state path strips sample data and the
 * account path resets guest sign-in.
 */
package com.dalmevia.corehub.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 將本機 JSON 遷移到目前 schema。
 *
 * 升到 schema 3 時會移除範例資料，並重置訪客登入狀態。
 */
fun migrateSchemaVersion(storedVersion: Int, currentVersion: Int): Int? {
    // Only the range is checked, and any stored version from 1 to current jumps straight to
    // current: stored 2 with current 3 gives 3, while 0 or 4 gives null.
    if (storedVersion !in 1..currentVersion) return null
    return currentVersion
}

@Throws(JSONException::class)
fun migrateStateSchema(root: JSONObject, currentVersion: Int): JSONObject? {
    // A missing version counts as 1.
    val stored = root.optInt("schemaVersion", 1)
    val migrated = migrateSchemaVersion(stored, currentVersion) ?: return null
    // Cleanup runs only when crossing into version 3, so a file already at 3 keeps its lists as
    // they are.
    if (stored < 3 && migrated >= 3) {
        filterObjects(root, "scenes") { !it.optString("version").isBlank() }
        filterObjects(root, "vehicles") { it.optString("sceneId").isNotBlank() }
        filterObjects(root, "cameras") { !isLegacySampleCamera(it) }
        root.put("selectedControllerId", "")
    }
    root.put("schemaVersion", migrated)
    return root
}

@Throws(JSONException::class)
fun migrateAccountSchema(root: JSONObject, currentVersion: Int): JSONObject? {
    val migrated = migrateSchemaVersion(root.optInt("schemaVersion", 1), currentVersion) ?: return null
    // This test uses currentVersion rather than the stored version, but guest is removed below, so
    // running it again finds nothing to reset.
    if (currentVersion >= 3 && root.optBoolean("guest", false)) {
        root.put("signedIn", false)
        root.put("setupCompleted", false)
        if (root.optString("userAccount").isBlank()) root.put("userName", "")
    }
    if (currentVersion >= 3) root.remove("guest")
    root.put("schemaVersion", migrated)
    return root
}

@Throws(JSONException::class)
private fun filterObjects(root: JSONObject, key: String, keep: (JSONObject) -> Boolean) {
    val input = root.optJSONArray(key) ?: return
    val output = JSONArray()
    // Entries that are not JSON objects are dropped along with rejected ones.
    for (i in 0 until input.length()) input.optJSONObject(i)?.takeIf(keep)?.let(output::put)
    root.put(key, output)
}

private fun isLegacySampleCamera(value: JSONObject): Boolean {
    val rtsp = value.optString("rtspUrl").trim()
    if (rtsp.startsWith("demo://", ignoreCase = true)) return true
    if (value.optString("version").isNotBlank()) return false
    return when (value.optString("id")) {
        "cam-inside" -> rtsp.isBlank() || rtsp == "rtsp://192.168.8.32:554/stream1"
        "cam-east" -> rtsp.isBlank() ||
            rtsp == "rtsp://192.168.8.31:554/stream1" ||
            rtsp == "rtsp://camera-demo.example:1935/live/sample_stream1"
        "cam-west" -> rtsp.isBlank() || rtsp == "rtsp://192.168.8.41:554/stream1"
        else -> value.optString("id").startsWith("cam-discovered-") && rtsp == "rtsp://192.168.8.52:554/stream1"
    }
}
