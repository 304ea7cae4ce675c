/*
 * A sealed set of immutable screen states. Every case but Offline pairs the identity with a portal
 * status, and Ready also carries the playlist list.
 */
package com.dravilor.tv

import com.dravilor.tv.portal.PlaylistSource
import com.dravilor.tv.portal.StatusResponse

/** What the device should show, presenting what the portal decided. */
sealed interface DeviceView {
    data class Setup(val identity: Identity, val status: StatusResponse) : DeviceView
    data class Ready(
        val identity: Identity,
        val status: StatusResponse,
        val playlists: List<PlaylistSource>,
    ) : DeviceView
    data class Blocked(val identity: Identity, val status: StatusResponse) : DeviceView
    data class Expired(val identity: Identity, val status: StatusResponse) : DeviceView
    /**
     * This is the only case whose identity may be null, and it holds a message instead of a
     * status.
     */
    data class Offline(val identity: Identity?, val message: String) : DeviceView
}
