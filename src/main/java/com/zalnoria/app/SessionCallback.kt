/*
 * Accepts every connecting controller, granting the default session commands and the player
 * commands that the wrapped player currently reports.
 */
package com.zalnoria.app

import androidx.media3.session.MediaSession

internal class SessionCallback(private val sessionPlayer: SessionForwardingPlayer) : MediaSession.Callback {
    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS)
            .setAvailablePlayerCommands(sessionPlayer.availableCommands)
            .build()
    }
}
