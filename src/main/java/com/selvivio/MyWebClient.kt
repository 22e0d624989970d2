/*
 * Keeps navigation inside the WebView only for streamhub.example and its subdomains and opens
 * every other link in an external app. The WebView is hidden while each page loads.
 */
package com.selvivio

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MyWebClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url : String = request?.url.toString()
        val host = request?.url?.host?.toLowerCase()
        if(host != null && (host == "streamhub.example" || host.endsWith(".streamhub.example"))){
            view?.loadUrl(url)
        }else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                view?.context?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app handles this link, so it stays unopened.
            }
        }
        // Returning true cancels the WebView's own load; in-domain pages load through the explicit
        // loadUrl instead.
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The WebView stays hidden from page start until onPageFinished shows it again.
        view?.visibility = View.GONE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        view?.visibility = View.VISIBLE
    }
}
