/*
 * Builds the app's whole interface in Compose from one activity, switching between a home screen
 * and an embedded chat page by a string state. The home screen shows fixed information cards and
 * buttons. Two of those buttons pass fixed links to openLink, which opens them outside the app.
 * The Live Chat button raises the loading flag and switches to the chat screen. There, a WebView
 * loads the chat URL, clears the flag when a page finishes, and stores itself in shared state so
 * the back handler can step through its history before returning home.
 */
package com.brividor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brividor.app.ui.theme.BriviDorTheme

class MainActivity : ComponentActivity() {
    /**
     * These are fixed targets: the first is loaded inside the WebView, and the other two are
     * opened by openLink outside the app.
     */
    private val CHAT_URL = "https://direct.lc.chat/LIVECHAT_LICENSE_ID/"
    private val WA_LINK = "https://contact.example/admin"
    private val REPLY_PEP_LINK = "https://links.example/info"

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BriviDorTheme {
                // Only "HOME" and "CHAT" are ever assigned. Any value other than "HOME" shows the
                // chat screen.
                var screen by remember { mutableStateOf("HOME") }
                // Set by the chat screen's WebView factory so the back handler can reach its
                // history. It is null until the chat screen first composes.
                var webView by remember { mutableStateOf<WebView?>(null) }
                // Controls the spinner overlay. The Live Chat button sets it to true, and
                // onPageFinished sets it back to false.
                var isLoading by remember { mutableStateOf(false) }

                if (screen == "HOME") {
                    Scaffold(
                        topBar = {
                            TopAppBar(
                                title = { Text("BriviDor") },
                                colors = TopAppBarDefaults.topAppBarColors(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    titleContentColor = MaterialTheme.colorScheme.onPrimary
                                )
                            )
                        }
                    ) { pad ->
                        Column(
                            Modifier.fillMaxSize().padding(pad).padding(18.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(painter = painterResource(id = R.drawable.logo), contentDescription = "logo", modifier = Modifier.size(96.dp))
                            Text("Kayla Care", style = MaterialTheme.typography.headlineSmall)
                            Card(Modifier.fillMaxWidth()) { Text("Informasi umum kesehatan. Tidak menggantikan dokter.", Modifier.padding(16.dp)) }
                            Card(Modifier.fillMaxWidth()) { Text("Alur cepat: paparan → 20k - TLD 30 hari. Survei preferensi ARV HD HIV/AIDS 2026.", Modifier.padding(16.dp)) }
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    Text("Kontak Cepat", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                        Button(onClick = { openLink(WA_LINK) }, modifier = Modifier.weight(1f)) { Text("WhatsApp") }
                                        Button(onClick = { openLink(REPLY_PEP_LINK) }, modifier = Modifier.weight(1f)) { Text("Reply PEP") }
                                    }
                                }
                            }
                            // The flag is raised before switching screens, so the spinner covers
                            // the chat from its first frame until the page finishes loading.
                            Button(onClick = { isLoading = true; screen = "CHAT" }, modifier = Modifier.fillMaxWidth()) { Text("Live Chat") }
                        }
                    }
                } else {
                    Box(Modifier.fillMaxSize()) {
                        // The factory runs each time this AndroidView enters composition. Each
                        // trip from home to chat therefore builds a new WebView, replaces the
                        // stored reference, and loads the chat URL again.
                        AndroidView(
                            factory = { ctx ->
                                WebView(ctx).also { wv ->
                                    webView = wv
                                    wv.webViewClient = object : WebViewClient() {
                                        // Every finished load clears the flag, including later
                                        // navigations inside the chat. Nothing sets the flag again
                                        // for those navigations, so after the first load they show
                                        // no spinner.
                                        override fun onPageFinished(view: WebView?, url: String?) { isLoading = false }
                                    }
                                    wv.webChromeClient = WebChromeClient()
                                    // Scripts and DOM storage are enabled so the chat page can
                                    // run. Wide viewport with overview mode fits the page to the
                                    // screen width, and zooming is turned off.
                                    wv.settings.javaScriptEnabled = true
                                    wv.settings.domStorageEnabled = true
                                    wv.settings.useWideViewPort = true
                                    wv.settings.loadWithOverviewMode = true
                                    wv.settings.setSupportZoom(false)
                                    wv.loadUrl(CHAT_URL)
                                }
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                        // This is drawn after the WebView inside the same Box, so the spinner sits
                        // on top of the page while loading.
                        if (isLoading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                    // Back navigates inside the chat page first, then returns to the home screen
                    BackHandler(enabled = true) {
                        // This handler exists only while the chat screen is composed. On the home
                        // screen, back falls through to the activity's default behaviour.
                        if (webView?.canGoBack() == true) webView?.goBack() else screen = "HOME"
                    }
                }
            }
        }
    }

    private fun openLink(url: String) {
        // The URL is wrapped in an ACTION_VIEW intent, and the system chooses which app or
        // activity opens it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
