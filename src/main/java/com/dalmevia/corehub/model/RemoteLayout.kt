package com.dalmevia.corehub.model

/**
 * Classifies a remote's buttons into familiar layout zones (D-pad, volume
 * rocker, channel rocker, numeric keypad, common-function rows, plus
 * overflow) so a remote can be shown in a recognizable arrangement instead
 * of a flat grid.
 *
 * Pure and framework-free. Classification is by button key alone, so the
 * layout is inferred from key identity and presence, deterministically.
 */
object RemoteLayout {

    // Key names per plan zone.
    private val DPAD_KEYS = listOf("up", "down", "left", "right")
    private val OK_KEYS = listOf("ok", "enter", "select")
    private val COMMON_KEYS =
        listOf("mute", "home", "back", "menu", "exit", "info", "settings", "input", "source")

    // 0-9 digit keys, optionally prefixed with num_, digit_ or key_.
    private val DIGIT_PATTERN = Regex("""(?:num_|digit_|key_)?([0-9])""")

    /**
     * Buttons carrying [IrRemoteButton.usesAcState] are excluded from the
     * plan entirely.
     */
    fun classify(buttons: List<IrRemoteButton>): RemoteLayoutPlan {
        val eligible = buttons.filterNot { it.usesAcState }
        // When keys repeat, the last button with that key is the one used for power, the rockers,
        // the pad and commons.
        val byKey = eligible.associateBy { it.key }
        val claimed = mutableSetOf<String>()

        val power = byKey["power"]
        if (power != null) claimed += power.key

        // A rocker exists only when both its up and down keys are present.
        fun rocker(upKey: String, downKey: String): Pair<IrRemoteButton, IrRemoteButton>? =
            byKey[upKey]?.let { up ->
                byKey[downKey]?.let { down ->
                    claimed += upKey; claimed += downKey; up to down
                }
            }

        // D-pad: the present directions plus the first available OK-like key;
        // at least three of these are needed to show a pad.
        val dpadBuilt = mutableMapOf<String, IrRemoteButton>()
        for (key in DPAD_KEYS) {
            val button = byKey[key]
            if (button != null) {
                dpadBuilt[key] = button
                claimed += key
            }
        }
        // Only the first OK-like key present, in list order, joins the pad. With both ok and
        // enter, enter is left for the overflow.
        val ok = OK_KEYS.firstNotNullOfOrNull { byKey[it] }
        if (ok != null) {
            dpadBuilt["ok"] = ok
            claimed += ok.key
        }
        // The OK key counts toward the three, so up, down and ok alone make a pad.
        val dpad = if (dpadBuilt.size >= 3) dpadBuilt else emptyMap()
        if (dpad.isEmpty()) {
            // Too few d-pad keys to read as a pad: show them as loose buttons.
            claimed.removeAll(DPAD_KEYS + OK_KEYS)
        }

        val volumeRocker = rocker("vol_up", "vol_down")
        val channelRocker = rocker("ch_up", "ch_down")

        // Digits ordered 1..9 with 0 last.
        val digits = eligible
            .mapNotNull { b -> DIGIT_PATTERN.matchEntire(b.key)?.let { b to it.groupValues[1].toInt() } }
            .sortedBy { (_, digit) -> if (digit == 0) 10 else digit }
        claimed += digits.map { it.first.key }

        val commons = COMMON_KEYS.mapNotNull { byKey[it] }
        claimed += commons.map { it.key }

        // Filtering is by key, so a duplicate of a claimed key is dropped entirely rather than
        // shown as overflow.
        val others = eligible.filter { it.key !in claimed }

        return RemoteLayoutPlan(
            power = power,
            dpad = dpad,
            volumeRocker = volumeRocker,
            channelRocker = channelRocker,
            digits = digits.map { it.first },
            commons = commons,
            others = others,
        )
    }
}
