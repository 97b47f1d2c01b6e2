/*
 * One page of activities, where nextCursor may be null.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ActivityItem

data class CenterActivityPage(
    val activities: List<ActivityItem>,
    val nextCursor: String?
)
