/*
 * Tests the view model actions behind the sheets: claiming a friend's invite code, the
 * satisfaction survey and the update offer. friendCode registers a second device on the same
 * server and reads its referral code with that device's token. claim runs through the view model
 * and waits for inviteBusy to drop before reading inviteError, which is null on success.
 */
package com.brateto.filmpourtous

import com.brateto.filmpourtous.ui.Sheet
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** What the sheets and banners act on: invites, the survey, the update offer. */
class SheetsTest {
    private fun claim(h: Harness, code: String): String? {
        onUi { h.vm.inviteCode = code; h.vm.claimInvite() }
        waitUntil(what = "claim") { !h.vm.inviteBusy }
        return h.vm.inviteError
    }

    private fun friendCode(h: Harness): String = runBlocking {
        // A new install_id makes the server create a second device rather than recover the
        // harness's own.
        val friend = h.host.api.register(mapOf("install_id" to "ami"))
        com.brateto.filmpourtous.data.Api("http://127.0.0.1:${h.stub.port}") { friend.token }.referral().code
    }

    @Test
    fun claimAnswersEachCodeWithItsMessage() = Harness(configure = { it.copy(claimWindowMs = 3_600_000) }).use { h ->
        waitUntil(what = "referral") { h.vm.referral != null }
        // A newcomer is asked for a friend's code once the home is there.
        waitUntil(what = "invited") { h.vm.sheet == Sheet.Invited }
        val own = h.vm.referral!!.code
        // Each server answer has its own message: 404 for an unknown code, 403 for one's own, 409
        // once a code is claimed, 410 when late.
        assertEquals("Ce code n'existe pas. Vérifie-le avec ton ami.", claim(h, "ZZZZZZ"))
        assertEquals("C'est ton propre code : il sert à inviter les autres.", claim(h, own))

        // A friend's code is accepted once.
        val code = friendCode(h)
        assertNull(claim(h, code))
        // A successful claim also closes the Invited sheet.
        assertNull(h.vm.sheet)
        assertEquals("Tu as déjà entré le code d'un ami.", claim(h, code))
    }

    @Test
    fun aLateClaimIsRefused() = Harness().use { h ->
        waitUntil(what = "referral") { h.vm.referral != null }
        val code = friendCode(h)
        // Harness's default window of 0 ms makes the claim late at once.
        assertEquals("Le code d'un ami s'entre dans les 7 jours qui suivent l'installation.", claim(h, code))
    }

    @Test
    fun theSurveyAsksDisappointedUsersToShareLater() = Harness().use { h ->
        onUi { h.vm.sheet = Sheet.Ellis; h.vm.ellis("Pas déçu") }
        // A fixed wait, since a not-disappointed answer changes nothing the test could poll for.
        Thread.sleep(300)
        assertEquals(0L, h.host.store.shareAskAt)
        assertEquals("Merci !", h.vm.snack)
        val before = System.currentTimeMillis()
        onUi { h.vm.ellis("Très déçu") }
        waitUntil(what = "re-ask") { h.host.store.shareAskAt > 0 }
        // The share question is asked again about 20 hours later: 71 000 000 to 72 100 000 ms
        // after the answer.
        assertTrue(h.host.store.shareAskAt - before in 71_000_000L..72_100_000L)
        assertNull(h.vm.sheet)
    }

    @Test
    fun anUpdateIsDownloadedAndStagedOrDismissed() = Harness(configure = { it.copy(updateVersion = 8) }).use { h ->
        // The offer comes with /v1/me, at a refresh after registration.
        waitUntil(what = "offer") { onUi { h.vm.refreshAll() }; Thread.sleep(200); h.vm.update?.version_code == 8 }
        onUi { h.vm.openUpdate() }
        waitUntil(what = "staged") { h.vm.updateReady }
        val pending = File(h.host.storageDir, "updates/pending.zip")
        // The staged zip must hold filmpourtous.jar. The server packs an empty jar when none is
        // configured.
        assertNotNull(ZipFile(pending).use { it.getEntry("filmpourtous.jar") })

        onUi { h.vm.dismissUpdate() }
        assertNull(h.vm.update)
        waitUntil(what = "dismissed") { h.host.store.dismissedUpdate == 8 }
        onUi { h.vm.refreshAll() }
        // A later refresh must not bring back the dismissed version 8.
        Thread.sleep(1000)
        assertNull(h.vm.update)
    }
}
