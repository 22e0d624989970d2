// Stand-in for ExoPlayer's old ExoPlayerFactory, which the served ExoPlayer versions no longer have:
// it hands on to the served SimpleExoPlayer.Builder.
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context): SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
}
