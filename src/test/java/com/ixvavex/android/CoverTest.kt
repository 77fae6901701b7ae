/*
 * Runs cover-art lookup under Robolectric against a local CoverServer, whose single URL is stored
 * as both the MusicBrainz and the cover-art server in the "settings" preferences before any
 * activity starts. Each test writes solid-colour PNGs into a temporary folder for that server. It
 * then drives the Compose UI through ComposeTree and checks the result in the audio file's tags or
 * on screen. The first test searches by hand and saves the chosen cover into the original file.
 * The other two set "autoCover" and only wait for a cover to turn up, once for an imported local
 * song and once for a WebDAV song.
 */
package com.ixvavex.android

import android.media.MediaMetadataRetriever
import com.ixvavex.stubs.CoverServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class CoverTest {
    /**
     * Encodes a 64×64 PNG in which every pixel has the given RGB value, so covers given different
     * colours have different bytes.
     */
    private fun png(rgb: Int): ByteArray = ByteArrayOutputStream().also { output ->
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) for (y in 0 until 64) setRGB(x, y, rgb) }, "png", output)
    }.toByteArray()

    @Test
    fun aCoverFoundOnlineIsWrittenIntoTheOriginal() {
        val covers = Files.createTempDirectory("covers").toFile()
        // Each cover's file name joins album and artist with a hyphen; the candidate list at the
        // assertions shows the same pair joined by an en dash.
        covers.resolve("Blue Album - Ann.png").writeBytes(png(0x3050D0))
        // A second album that must not appear among the results for the first song's keywords.
        covers.resolve("Red Album - Bob.png").writeBytes(png(0xD03030))
        // The picked folder is named Music, so the library records it by that name rather than by
        // the temporary path.
        val folder = Files.createTempDirectory("music").toFile().resolve("Music").apply { mkdirs() }
        folder.resolve("blue.wav").writeBytes(TestAudio.wav("Blue Song", "Ann", "Blue Album", 30.0))
        CoverServer(covers).use { server ->
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("musicBrainzServer", server.url).putString("coverArtServer", server.url).putBoolean("autoCover", false).commit()
            val (activity, ui) = addMusicFolder(folder, "Blue Song")
            activity.setPlaybackMode(2)
            ui.click("Blue Song")
            // The wait polls activity.playing until the controller reports playback, and toggle()
            // then flips playback again before the cover dialog opens.
            ui.await("playing") { activity.playing }
            activity.toggle()
            ui.click("搜索封面")
            // The keywords come from the song's tags.
            assertEquals("Blue Album Ann", ui.fieldText("关键词"))
            // clickNth counts from zero, so this clicks the third node labelled "搜索封面", which is
            // the search button inside the open dialog.
            ui.clickNth("搜索封面", 2)
            ui.await("candidates") { ui.has("Blue Album – Ann") }
            // Only the cover named for this song's album and artist is offered, not the other file
            // the server holds.
            assertFalse(ui.has("Red Album – Bob"))
            // A tap on the dialog's own text leaves it open with its results.
            ui.tapLast("Blue Song")
            assertTrue(ui.has("Blue Album – Ann"))
            ui.click("Blue Album – Ann")
            ui.click("保存到原文件标签")
            // Saving is done only when both the save button and the in-progress text have gone.
            ui.await("written") { !ui.has("保存到原文件标签") && !ui.has("正在写入原文件…") }
            // The original in the music folder must carry the same picture that jaudiotagger reads
            // from the library's single track file.
            assertTrue(EmbeddedArtwork.matches(folder.resolve("blue.wav"), activity.tracks.single().file.let { org.jaudiotagger.audio.AudioFileIO.read(it).tag.firstArtwork.binaryData }))
        }
    }

    @Test
    fun playingASongWithoutACoverFindsOneAutomatically() {
        val covers = Files.createTempDirectory("covers").toFile()
        covers.resolve("Blue Album - Ann.png").writeBytes(png(0x3050D0))
        // Lists title|length-in-milliseconds lines for the album. The 30000 for Auto Song equals
        // the 30.0-second WAV and the duration given to the shadow reader below, while Other
        // Song's 200000 matches neither.
        covers.resolve("Blue Album - Ann.txt").writeText("Other Song|200000\nAuto Song|30000\n")
        CoverServer(covers).use { server ->
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("musicBrainzServer", server.url).putString("coverArtServer", server.url).putBoolean("autoCover", true).commit()
            val activity = PlaybackHost.launch().get()
            // Imports straight into the library rather than through a picked folder;
            // reloadTracks() below makes the activity show the new track.
            val track = activity.library.import("auto.wav", TestAudio.wav("Auto Song", "Ann", "Blue Album", 30.0).inputStream())
            // What the platform's metadata reader reports for the file, as a device would.
            mapOf(MediaMetadataRetriever.METADATA_KEY_ARTIST to "Ann", MediaMetadataRetriever.METADATA_KEY_ALBUM to "Blue Album",
                MediaMetadataRetriever.METADATA_KEY_DURATION to "30000").forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(track.file.path, key, value) }
            activity.reloadTracks()
            val ui = ComposeTree(activity)
            // Waits for the media controller before anything is played, since activity.controller
            // starts out null.
            ui.await("connection") { activity.controller != null }
            activity.setPlaybackMode(2)
            ui.click("音乐库")
            ui.click("Auto Song")
            // Whether the player still shows it once the song's info is read again is not checked:
            // Robolectric's metadata reader reads no embedded pictures, so that depends on a race.
            ui.await("cover embedded") { runCatching { org.jaudiotagger.audio.AudioFileIO.read(track.file).tag?.firstArtwork }.getOrNull() != null }
        }
    }

    @Test
    fun aRemoteSongWithoutArtShowsItsAlbumsCoverFoundOnline() {
        val covers = Files.createTempDirectory("covers").toFile()
        // Named for the WAV's album "Live" and its artist tag, so the lookup for the remote song
        // finds this cover.
        covers.resolve("Live - Ann.png").writeBytes(png(0x30A050))
        val root = Files.createTempDirectory("dav").toFile().apply { resolve("a.wav").writeBytes(TestAudio.wav("Dav Song", "Ann", "Live", 30.0)) }
        CoverServer(covers).use { server ->
            WebDavServer(root).use { dav ->
                RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                    .putString("musicBrainzServer", server.url).putString("coverArtServer", server.url).putBoolean("autoCover", true).commit()
                val (activity, ui) = launchConnected()
                // Saving the WebDAV server with its credentials makes scanDav() below scan this
                // server.
                activity.saveNas("nas", SavedWebDav(dav.url, "ann", "secret"))
                activity.scanDav()
                // The scan is finished once scanState is back to null and the one WAV under the
                // root has been listed.
                ui.await("scan") { activity.remoteTracks.size == 1 && activity.scanState.value == null }
                ui.click("音乐库")
                ui.click("Dav Song")
                // Only the "封面" node on the player is checked, because a remote song has no
                // original on this device to write the cover into.
                ui.await("album cover on the player") { ui.has("封面") }
            }
        }
    }
}
