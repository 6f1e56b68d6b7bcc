/*
 * Checks news items: CommunicationService downloads them, Home opens them, and NewsActivity lists
 * them and hands them to the PDF or video screen. One test lets the service fetch news from the
 * test server while the screen is locked, then opens two items and checks they are marked read.
 * The other writes newslist.obj directly and checks that both list screens order it newest first.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.NewsInfo;
import com.velterex.ccs.data.NewsLocal;
import com.velterex.ccs.ui.BaseSignInActivity;
import com.velterex.ccs.ui.DocumentActivity;
import com.velterex.ccs.ui.HomeActivity;
import com.velterex.ccs.ui.NewsActivity;
import com.velterex.ccs.ui.PDFActivity;
import com.velterex.ccs.ui.PlayerActivity;
import com.velterex.ccstrack.CommunicationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Company news, downloaded by CommunicationService and opened from Home. */
public class NewsTest extends AppHarness {

    @Test
    public void newsOpensThePdfAndTheVideoAndMarksThemRead() {
        HomeActivity home = signIn("1001");
        Context app = RuntimeEnvironment.getApplication();
        // what TrackService keeps for its services; the news download runs while the screen is locked
        app.getSharedPreferences("com.velterex.ccstrack.setting", Context.MODE_PRIVATE).edit().putString("driverNumber", "1001").commit();
        // Restricted input mode makes the keyguard report a locked screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        Robolectric.buildService(CommunicationService.class).create().startCommand(0, 0);
        File video = new File(Environment.getExternalStorageDirectory(), "radius/news/welcome.mp4");
        waitFor("news downloaded", () -> {
            // Each poll advances the main looper 30 seconds so the service's timed work can run,
            // then checks for the video file.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return video.exists();
        });
        awaitReplies();   // the news list is saved once the file is in

        home.findViewById(R.id.layout_home_news).performClick();
        NewsActivity news = launch(NewsActivity.class, nextStarted(home, NewsActivity.class));
        ListView list = news.findViewById(R.id.list_View_news);
        // Row 0 is not a news item, so rows 1 and 2 are the video and the PDF.
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(2);
        PDFActivity pdf = launch(PDFActivity.class, nextStarted(news, PDFActivity.class));
        assertEquals("Safety bulletin", ((TextView) pdf.findViewById(R.id.actionbar_textview)).getText().toString());
        shadowOf(list).performItemClick(1);
        PlayerActivity player = launch(PlayerActivity.class, nextStarted(news, PlayerActivity.class));
        assertEquals(video.getPath(), player.getIntent().getStringExtra("videouri"));
        assertFalse(player.isFinishing());
        // Each opened item is marked read in shared preferences under a key such as welcome for
        // welcome.mp4.
        assertTrue(BaseSignInActivity.getSharedPreferences(Configuration.StorageName).getBoolean("safety1", false));
        assertTrue(BaseSignInActivity.getSharedPreferences(Configuration.StorageName).getBoolean("welcome", false));
    }

    @Test
    public void newsSharingUploadDatesListNewestFirst() {
        signIn("1001");
        NewsLocal saved = new NewsLocal();
        String later = "10100110111001011011001110000101";   // 32 items, each of two upload dates
        for (int i = 0; i < later.length(); i++) {
            NewsInfo news = new NewsInfo();
            news.Title = "News " + i;
            news.Type = "pdf";
            news.FileName = "news" + i;
            // A '1' gives the later upload date and a '0' gives the earlier one, so the two dates
            // are interleaved.
            news.DateUpload = later.charAt(i) == '1' ? "5/20/2024 2:30:00 PM" : "5/1/2024 9:00:00 AM";
            saved.mLocalNewsList.add(news);
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "radius/news");
        // The folder must exist before the object file can be written into it.
        folder.mkdirs();
        DataStorage.saveObjectToExtFile(new File(folder, "newslist.obj").getPath(), saved);
        for (Class<? extends Activity> screen : List.of(NewsActivity.class, DocumentActivity.class)) {
            ListView list = launch(screen, new Intent()).findViewById(R.id.list_View_news);
            // Both screens read the same file: 32 items plus row 0, with the later date first at
            // row 1 and the earlier date last at row 32.
            assertEquals(33, list.getCount());
            assertEquals("5/20/2024 2:30:00 PM", ((NewsInfo) list.getItemAtPosition(1)).DateUpload);
            assertEquals("5/1/2024 9:00:00 AM", ((NewsInfo) list.getItemAtPosition(32)).DateUpload);
        }
    }
}
