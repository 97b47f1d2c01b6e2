/*
 * Identifies each screen the app can show, from login and setup to feature pages.
 */
package com.dalmevia.corehub.ui

enum class Screen {
    LOGIN,
    REGISTER,
    WIFI_SETUP,
    GATEWAY_DISCOVERY,
    CENTER_MANAGEMENT,
    HOME,
    DEVICES,
    CAMERAS,
    ME,
    SCENES,
    VEHICLES,
    ACTIVITIES,
    REMOTES,
}
