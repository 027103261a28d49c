/*
 * Drives the real window content and the Gallery with Compose UI tests. One test clicks through
 * opening a title, going Back, starting a film and opening the cancel sheet, then keeps the film.
 * The other counts the controls the Gallery draws at three font scales. waitFor polls the
 * semantics tree for a text, because content appears only as server answers arrive.
 */
package com.brateto.filmpourtous

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.brateto.filmpourtous.platform.Back
import com.brateto.filmpourtous.platform.LocalHost
import com.brateto.filmpourtous.ui.Gallery
import kotlin.test.Test
import kotlin.test.assertEquals

/** The screens' own logic: what the title sheet offers, the tab bar, the sheet host, Back. */
class WindowTest {
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aFilmIsOpenedStartedAndCancelledWithTheMouse() = Harness(configure = { it.copy(bytesPerSecond = 100_000) }).use { h ->
        runComposeUiTest {
            // The exit does nothing, so no action in the window can end the test process.
            val app = object : ApplicationScope { override fun exitApplication() {} }
            setContent { MainWindowContent(WindowState(), app, h.vm.playing != null, h.vm) }
            waitFor("Hiver à Québec")
            onNodeWithText("Hiver à Québec").performClick()
            waitFor("Préviens-moi")
            // Back (Esc in the window) closes the title sheet.
            runOnUiThread { Back.press() }
            waitFor("Le Bossu de Paris")
            onNodeWithText("Le Bossu de Paris").performClick()
            waitFor("Télécharger le film")
            onNodeWithText("Télécharger le film").performClick()
            waitFor("Voir dans Téléchargements")
            onNodeWithText("Voir dans Téléchargements").performClick()
            waitFor("Annuler")
            onNodeWithText("Annuler").performClick()
            // The refund line shows because nothing has been watched.
            waitFor("Ton ticket te sera rendu.")
            // Keeping the film closes the sheet and must leave no sheet set in the view model.
            onNodeWithText("Le garder").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Ton ticket te sera rendu.").fetchSemanticsNodes().isEmpty() }
            assertEquals(null, h.vm.sheet)
        }
    }

    @Test
    fun theGalleryShowsEveryControlAtThreeScales() = Harness().use { h ->
        runComposeUiTest {
            setContent { CompositionLocalProvider(LocalHost provides h.host) { Gallery() } }
            // Each control is drawn at three font scales, so each label below is found three
            // times.
            for (scale in listOf("1.0", "1.3", "2.0")) onNodeWithText("Police ×$scale · 320 dp").assertExists()
            assertEquals(3, onAllNodesWithText("Téléchargements").fetchSemanticsNodes().size)
            assertEquals(3, onAllNodesWithContentDescription("5 / 5").fetchSemanticsNodes().size)
        }
    }
}
