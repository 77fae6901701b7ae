package com.ixvavex.android

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebDavTest {
    @Test
    fun listsFoldersReadsRangesAndRefusesAWrongPassword() {
        val root = Files.createTempDirectory("dav").toFile()
        val song = TestAudio.wav("Dav Song", "Ann", "Live", 2.0)
        File(root, "Live & Loud").mkdirs()
        File(root, "Live & Loud/song.wav").writeBytes(song)
        WebDavServer(root).use { server ->
            val client = client(SavedWebDav(server.url, "ann", "secret"))
            val top = client.list()
            assertEquals(listOf("Live & Loud"), top.map { it.name })
            assertTrue(top.single().directory)
            val inside = client.list(top.single().url)
            assertEquals("song.wav", inside.single().name)
            assertEquals(song.size.toLong(), inside.single().size)
            val range = client.readRange(inside.single().url, 100, 1000)
            assertArrayEquals(song.copyOfRange(100, 1100), range.bytes)
            assertEquals(song.size.toLong(), range.size)
            val refused = runCatching { client(SavedWebDav(server.url, "ann", "wrong")).list() }.exceptionOrNull()
            assertEquals(401, (refused as DavHttpError).status)
            assertEquals("请检查账号、密码和目录权限", refused.message)
        }
    }
}
