package pro.ralderel.recoverdroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.ralderel.recoverdroid.service.FileClassifier

class FileClassifierTest {
    @Test
    fun userFilesContainersCategoriesCacheAndHidden() {
        assertEquals("Foto", FileClassifier.categoryFromPath("/sdcard/DCIM/IMG_1.JPG"))
        assertEquals("Video", FileClassifier.categoryFromPath("/sdcard/Movies/a.mp4"))
        assertEquals("Audio", FileClassifier.categoryFromPath("/sdcard/Music/a.opus"))
        assertEquals("Documento", FileClassifier.categoryFromPath("/sdcard/Download/a.pdf"))
        assertEquals("Otro", FileClassifier.categoryFromPath("/sdcard/Download/a.db"))

        assertTrue(FileClassifier.isUserFile("/sdcard/DCIM/a.jpg"))
        assertFalse(FileClassifier.isUserFile("/sdcard/a.dat"))

        // Containers: non-user files of container kinds, from 256 bytes to 1 GiB.
        assertTrue(FileClassifier.shouldCarveContainer("/sdcard/a.dat", 256))
        assertTrue(FileClassifier.shouldCarveContainer("/sdcard/DCIM/.thumbnails/.thumbdata4--1967290299", 4096))
        assertFalse(FileClassifier.shouldCarveContainer("/sdcard/a.dat", 255))
        assertFalse(FileClassifier.shouldCarveContainer("/sdcard/a.dat", 1024L * 1024 * 1024 + 1))
        assertFalse(FileClassifier.shouldCarveContainer("/sdcard/a.jpg", 4096))
        assertFalse(FileClassifier.shouldCarveContainer("/sdcard/notes.txt", 4096))
        assertTrue(FileClassifier.shouldCarveDeletedResidueContainer("/sdcard/notes.txt", 4096))
        assertTrue(FileClassifier.isSqliteDatabase("/sdcard/msgstore.db", 4096))
        assertFalse(FileClassifier.isSqliteDatabase("/sdcard/msgstore.db-wal", 4096))

        assertTrue(FileClassifier.looksLikeCache("/sdcard/DCIM/.thumbnails/1.jpg"))
        assertTrue(FileClassifier.looksLikeCache("/sdcard/Android/media/app/cache/1.jpg"))
        assertFalse(FileClassifier.looksLikeCache("/sdcard/DCIM/Camera/1.jpg"))
        assertTrue(FileClassifier.looksHidden("/sdcard/.secret/1.jpg"))
        assertTrue(FileClassifier.looksHidden("/sdcard/DCIM/.1.jpg"))
        assertFalse(FileClassifier.looksHidden("/sdcard/DCIM/Camera/1.jpg"))
    }
}
