/*
 * Checks the speaker's file calls, using the speaker, answer and init inherited from PageTest:
 * saving synthesised speech, folder sizes, deleting files and folders, and size formatting. Tests
 * that synthesise call init first; the others write their own files under the activity's files
 * folder and read each answer's code and data.
 */
package com.evdevo.elfspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.util.DirectoryUtil;
import com.evdevo.elfspeak.util.SpeechConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class FilesTest extends PageTest {

    private static File write(File file, int bytes) throws IOException {
        // Creates any missing parent folders and fills the file with the given number of zero
        // bytes, so its length is exactly that count.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    private JSONObject save(String words) {
        // An empty save_path is passed, and the checks below show the file still lands under
        // SpeechConfig.savePath.
        JSONObject options = new JSONObject().fluentPut("words", words).fluentPut("save_path", "");
        return answer(callback -> speaker.saveAudioFile(options, callback));
    }

    @Test
    public void saveAudioFileNamesEachTextItsOwnFileUnderTheVoicesFolder() {
        init(null);
        String first = save("你好").getString("data");
        String second = save("再见").getString("data");
        assertNotEquals(first, second);
        for (String path : new String[] {first, second}) {
            assertTrue(path.startsWith(SpeechConfig.savePath) && path.endsWith(".wav"));
            assertTrue(new File(path).isFile());
        }
        // The same text answers the same path, and leaving save_path out gives that path again.
        assertEquals(first, save("你好").getString("data"));
        assertEquals(first, answer(callback -> speaker.saveAudioFile(new JSONObject().fluentPut("words", "你好"), callback)).getString("data"));
        // Empty words answer code 1.
        assertEquals(1, save("").getIntValue("code"));
    }

    @Test
    public void playerSpeakAnswersTheSynthesizedFile() {
        init(null);
        JSONObject answer = answer(callback -> speaker.playerSpeak("播放", "", callback));
        assertEquals(0, answer.getIntValue("code"));
        // The answer's data is the path of a file that exists on disk.
        assertTrue(new File(answer.getString("data")).isFile());
    }

    @Test
    public void folderSizesCountAllFilesBelowOrOnlyThoseDirectlyIn() throws IOException {
        File folder = new File(activity.getFilesDir(), "sizes");
        write(new File(folder, "a.wav"), 1000);
        write(new File(folder, "sub/b.wav"), 1048);
        // a.wav's 1000 bytes plus sub/b.wav's 1048 make 2048, and 2048/1024 gives "2.00KB"; the
        // current-folder size skips sub, leaving 1000, which is below 1024 and so stays in bytes.
        assertEquals("2.00KB", answer(cb -> speaker.getFolderSize(folder.getPath(), cb)).getString("data"));
        assertEquals("1000B", answer(cb -> speaker.getCurrentFolderSize(folder.getPath(), cb)).getString("data"));
        // A missing folder sums to 0 and prints "0B".
        assertEquals("0B", answer(cb -> speaker.getFolderSize(folder.getPath() + "/missing", cb)).getString("data"));
    }

    @Test
    public void deleteFileAnswersWhetherTheFileWent() throws IOException {
        File file = write(new File(activity.getFilesDir(), "one.wav"), 10);
        assertEquals(0, answer(cb -> speaker.deleteFile(file.getPath(), cb)).getIntValue("code"));
        assertFalse(file.exists());
        // A second delete of the file that is now gone answers code 1.
        assertEquals(1, answer(cb -> speaker.deleteFile(file.getPath(), cb)).getIntValue("code"));
    }

    @Test
    public void deleteFolderFileEmptiesTheFolderAndDropsItOnlyWhenAsked() throws IOException {
        File folder = new File(activity.getFilesDir(), "voices");
        File nested = write(new File(folder, "sub/b.wav"), 10);
        write(new File(folder, "a.wav"), 10);
        // With defaultPath pointed at the folder, an empty path empties it: the subfolder goes and
        // the folder stays.
        SpeechConfig.defaultPath = folder.getPath();
        assertEquals(0, answer(cb -> speaker.deleteFolderFile("", false, cb)).getIntValue("code"));
        assertFalse(nested.getParentFile().exists());
        assertEquals(0, folder.list().length);
        assertEquals(0, answer(cb -> speaker.deleteFolderFile(folder.getPath(), true, cb)).getIntValue("code"));
        assertFalse(folder.exists());
        // Once the folder is gone, deleting it again answers code 1.
        assertEquals(1, answer(cb -> speaker.deleteFolderFile(folder.getPath(), false, cb)).getIntValue("code"));
    }

    @Test
    public void formatSizeUsesTheLargestUnitBelowTheSize() {
        assertEquals("1023B", DirectoryUtil.formatSize(1023));
        assertEquals("1.50KB", DirectoryUtil.formatSize(1536));
        assertEquals("2.00MB", DirectoryUtil.formatSize(2L << 20));
        assertEquals("3.00GB", DirectoryUtil.formatSize(3L << 30));
        // 2<<40 bytes is 2048 GB; GB is the largest unit, so the value is not divided further.
        assertEquals("2048.00GB", DirectoryUtil.formatSize(2L << 40));
    }
}
