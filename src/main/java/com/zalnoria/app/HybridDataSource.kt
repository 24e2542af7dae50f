/*
 * Routes each opened request to one of two data sources by URI scheme and forwards every later
 * read, getUri and close to the source chosen by the most recent open, so calls must follow the
 * order open, read, close.
 */
package com.zalnoria.app

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource

// Serves rxoffline: URIs from the offline source and everything else from the network source.
internal class HybridDataSource(
    private val netDs: ResolvingDataSource,
    private val offDs: androidx.media3.datasource.DataSource,
) : androidx.media3.datasource.DataSource {

    /**
     * Starts at the network source, so getUri or close before the first open reach netDs.
     */
    private var delegate: androidx.media3.datasource.DataSource = netDs

    /**
     * Both sources get the listener because either one may serve a later open.
     */
    override fun addTransferListener(transferListener: androidx.media3.datasource.TransferListener) {
        netDs.addTransferListener(transferListener)
        offDs.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // The match is exact and case-sensitive, and a URI with no scheme goes to the network
        // source.
        delegate = if (dataSpec.uri.scheme == "rxoffline") offDs else netDs
        return delegate.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        delegate.read(buffer, offset, length)

    override fun getUri(): Uri? = delegate.uri

    override fun close() = delegate.close()
}
