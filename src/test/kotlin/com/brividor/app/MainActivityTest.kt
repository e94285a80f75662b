/*
 * Drives the activity under Robolectric through its Compose UI and checks the home screen text,
 * the external contact links, the embedded chat page and back navigation. Helpers click a node by
 * its text and search the window's view tree for a WebView, since the chat page lives in a view
 * rather than a Compose node. Each test that uses the WebView must click "Live Chat" before
 * looking it up. Robolectric shadows supply the started intents, the loaded URL, the page history
 * and the goBack count.
 */
package com.brividor.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches any node that declares progress bar range info, which is how the loading spinner is
     * found.
     */
    private val spinner = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /**
     * Scrolls first so nodes below the visible area can be clicked. Waiting for idle lets
     * recomposition and any started activity settle before assertions run.
     */
    private fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Returns the view itself if it is a WebView, otherwise the first match among its children in
     * order. Returns null for a leaf or a subtree with no match.
     */
    private fun webView(view: View = rule.activity.window.decorView): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun homeScreenShowsItsParts() {
        rule.onNodeWithText("BriviDor").assertIsDisplayed()
        rule.onNodeWithContentDescription("logo").assertIsDisplayed()
        for (text in listOf("Kayla Care", "Informasi umum kesehatan. Tidak menggantikan dokter.",
                "Alur cepat: paparan → 20k - TLD 30 hari. Survei preferensi ARV HD HIV/AIDS 2026.",
                "Kontak Cepat", "WhatsApp", "Reply PEP", "Live Chat")) {
            rule.onNodeWithText(text).performScrollTo().assertIsDisplayed()
        }
    }

    @Test
    fun contactButtonsOpenTheirLinksInAnotherApp() {
        // nextStartedActivity removes the intent it returns, so each loop pass checks only the
        // intent from its own click.
        for ((button, url) in listOf("WhatsApp" to "https://contact.example/admin", "Reply PEP" to "https://links.example/info")) {
            click(button)
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun liveChatLoadsThePageBehindASpinnerUntilItFinishes() {
        click("Live Chat")
        val web = webView()!!
        assertEquals("https://direct.lc.chat/LIVECHAT_LICENSE_ID/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        rule.onNode(spinner).assertIsDisplayed()
        // Calls the client's onPageFinished directly to simulate the page finishing loading, after
        // which the spinner must be gone.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        rule.onNode(spinner).assertDoesNotExist()
    }

    @Test
    fun backGoesBackInThePageThenHome() {
        click("Live Chat")
        val web = webView()!!
        // Two history entries let the first back press go back in the page instead of leaving it.
        shadowOf(web).pushEntryToHistory(shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory("https://direct.lc.chat/LIVECHAT_LICENSE_ID/next")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(webView() === web)
        // The second back press must remove the WebView and return to the home screen.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertNull(webView())
        rule.onNodeWithText("Kayla Care").assertIsDisplayed()
    }
}
