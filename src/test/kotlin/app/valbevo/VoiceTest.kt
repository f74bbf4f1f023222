/*
 * Records, sends and plays voice notes under Robolectric's permission and MediaPlayer shadows,
 * moving time with elapse, and reaches the view model's private waveform normaliser through
 * reflection. sendVoiceNote is the shared path: it grants the microphone, records for 1.5 s and
 * returns the single voice message, so a test can call it only once.
 */
package app.valbevo

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.valbevo.data.MessageData
import app.valbevo.data.MessageDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class VoiceTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun sendVoiceNote(): MessageDto {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        press("Record voice note")
        assertTrue(vm.recording)
        elapse(1500)
        waitFor("0:01")
        press("Send voice note")
        waitFor("Got your 1s voice note")
        return vm.messages.single { it.typ == 3 }
    }

    @Test fun recordsAndSendsAVoiceNote() {
        signIn()
        press("Record voice note")
        // Without the permission granted, pressing record only asks for RECORD_AUDIO and recording
        // doesn't start.
        scenario.onActivity { assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
        assertFalse(vm.recording)
        val note = sendVoiceNote()
        // 1500 ms of recording gives a whole-second duration of 1, stored under a /media/ path
        // from the upload.
        assertEquals(1, note.data!!.duration)
        assertTrue(note.data!!.url!!.startsWith("/media/"))
        assertTrue(note.data!!.waveform.isNotEmpty())
        assertEquals(note, user().history.single { it.typ == 3 })
        press("Record voice note")
        press("Cancel recording")
        waitFor("Message…")
        assertFalse(vm.recording)
        assertEquals(1, vm.messages.count { it.typ == 3 })
    }

    @Test fun playsAVoiceNote() {
        signIn()
        val note = sendVoiceNote()
        val src = BuildConfig.API_BASE + note.data!!.url
        // Registers a 4000 ms clip with no preparation delay for the note's full url so the shadow
        // player can play it; after a further 1000 ms the progress passes 0.2.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(4000, 0))
        press("Play")
        elapse(10)
        until { vm.playingMid == note.mid }
        elapse(1000)
        assertTrue(vm.playProgress > 0.2f)
        press("Pause")
        until { vm.playingMid == null }
        assertEquals(0f, vm.playProgress)
        // A url with no media info registered can't be played, so an error shows and nothing is
        // marked playing.
        vm.toggleVoicePlayback(MessageDto(mid = "lost", typ = 3, data = MessageData("/media/none.m4a", 1)))
        elapse(10)
        waitFor("Could not play this voice note")
        assertEquals(null, vm.playingMid)
    }

    @Test fun recordingGuards() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        press("Record voice note")
        // 300 ms is too short a note, so sending shows a hint and posts nothing.
        elapse(300)
        press("Send voice note")
        waitFor("Hold a bit longer to record")
        assertEquals(0, vm.messages.count { it.typ == 3 })
        // A cache dir that can't hold the recording leaves the recorder unable to start.
        val cache = app.cacheDir
        cache.deleteRecursively()
        cache.writeText("not a directory")
        assertFalse(vm.startVoiceRecording())
        waitFor("Microphone unavailable")
        assertFalse(vm.recording)
    }

    @Test fun normaliseThinsAndScales() {
        launch()
        val normalise = AppViewModel::class.java.getDeclaredMethod("normalise", List::class.java).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") fun n(amps: List<Int>) = normalise.invoke(vm, amps) as List<Int>
        // Empty input gives 28 bars of 12; long input is thinned to 40 bars, while 79 values stay
        // whole.
        assertEquals(List(28) { 12 }, n(emptyList()))
        assertEquals(40, n(List(400) { it }).size)
        assertEquals(79, n(List(79) { it }).size)
        // Bars scale to the largest value, which maps to 90, with a floor of 8: 1000 is half of
        // 2000 and gives 45, while 50 (2.25) and 0 are raised to 8.
        assertEquals(listOf(90, 45, 8, 8), n(listOf(2000, 1000, 50, 0)))
    }
}
