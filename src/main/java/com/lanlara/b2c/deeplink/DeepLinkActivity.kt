package com.lanlara.b2c.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanlara.b2c.Login.Activity_Avatar_Login
import com.lanlara.b2c.R

/**
 * Activity which is launched when the user taps a login Deep Link carrying the
 * query parameters `c={CLAIM_REF}`, `h={FULL_HASH}` and `d={DATE}`.
 */
class DeepLinkActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SERVER_ADDRESS  = "DeepLinkActivity.EXTRA_SERVER_ADDRESS"
        const val EXTRA_CLAIM_REF       = "DeepLinkActivity.EXTRA_CLAIM_REF"
        const val EXTRA_FULL_HASH       = "DeepLinkActivity.EXTRA_FULL_HASH"
        const val EXTRA_DATE            = "DeepLinkActivity.EXTRA_DATE"

        private const val QUERY_PARAM_CLAIM_REF = "c"
        private const val QUERY_PARAM_HASH = "h"
        private const val QUERY_PARAM_DATE = "d"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_deep_link)

        // Assumes the launch intent carries a data URI; without one, this throws.
        val launchUrlString = getLaunchString()!!
        val launchUri = Uri.parse(launchUrlString)

        val queryParamNames = launchUri.queryParameterNames
        // Only c and h decide whether this is a login link. If either is absent, nothing is
        // launched and this activity stays open on its own layout. Without d, the login screen
        // opens without logging in.
        if(queryParamNames.containsAll(listOf(QUERY_PARAM_CLAIM_REF, QUERY_PARAM_HASH))) { // login deep link
            handleLogin(launchUri)
        }
    }

    private fun handleLogin(launchUri: Uri) {
        val claimRef   = launchUri.getQueryParameter(QUERY_PARAM_CLAIM_REF)!!
        val fullHash   = launchUri.getQueryParameter(QUERY_PARAM_HASH)!!
        val date       = launchUri.getQueryParameter(QUERY_PARAM_DATE)
        // The server address is fixed here and never taken from the link.
        launchLogin(this, claimRef, fullHash, "sandbox.server.example", date)
        // Finishing after starting login takes this activity off the back stack, so Back does not
        // return to it.
        finish()
    }

    private fun launchLogin(context: Context, claimRef: String, fullHash: String, serverAddress: String, date: String?) {
        val intent = Intent(context, Activity_Avatar_Login::class.java)
        intent.putExtra(EXTRA_SERVER_ADDRESS, serverAddress)
        intent.putExtra(EXTRA_CLAIM_REF, claimRef)
        intent.putExtra(EXTRA_FULL_HASH, fullHash)
        intent.putExtra(EXTRA_DATE, date)
        startActivity(intent)
    }

    private fun getLaunchString(): String? {
        return intent.dataString
    }

}
