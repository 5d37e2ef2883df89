/*
 * Runs the score service end to end through the game: a score uploaded after game over must come
 * back ranked between two scores seeded beforehand, and an unreachable service must end in the
 * failure dialog and an error alert. Both tests keep the JAD's Server property, which Phone.app
 * drops to get the local table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/**
 * Online scores, with the Server property: the table fetched from the score service and the
 * upload after game over.
 */
public class OnlineTest
{
    /**
     * Menu index of the high-score entry.
     */
    private static final int HIGH_SCORES = 3;

    @After
    public void closeAll()
        throws Exception
    {
        Phone.closeAll();
    }

    private static void highScores(Phone phone)
        throws Exception
    {
        // Counts from index 0, so the menu must be fresh.
        for (int i = 0; i < HIGH_SCORES; i++)
        {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.SELECT);
    }

    @Test
    public void anUploadedScoreComesBackInItsPlaceInTheFetchedTable()
        throws Exception
    {
        // Sent straight to the test server before launch, so the game's score lands between them:
        // 999999 above, -5 below.
        for (int score : new int[] { 999999, -5 })
        {
            new URL("http://localhost:" + Phone.STAND_IN_PORT + "/scores?game=YOUR_GAME_ID&score=" + score).openStream().close();
        }
        // Lives: 0 ends the game quickly, and the stored language keeps the list away.
        Phone phone = new Phone("LicensedApp", Arrays.<String>asList(), Arrays.asList("Lives: 0"), null).storeLanguage().start().menu();

        phone.tap(Phone.SELECT);
        Phone.waitFor("the intro", 15, () -> phone.state("gameState") == 2 && phone.state("screenState") == 40);
        phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor("game over", 60, () -> phone.state("gameState") == 2 && "Game over".equals(Phone.get(phone.game(), "dialogTitle")));
        int score = phone.state("score");

        phone.tap(Phone.SOFT_LEFT);
        assertEquals("Send your score online?", String.join(" ", (String[])Phone.get(phone.game(), "dialogLines")).trim());
        phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor("the answer", 10, () -> phone.current() instanceof Alert);
        assertEquals("Score received", ((Alert)phone.current()).getTitle());
        // Rank 2 follows from the two seeded scores.
        assertEquals("Your score of " + score + " is ranked 2.", ((Alert)phone.current()).getString());
        phone.command("OK");
        // OK on the alert returns to the menu on the loading canvas.
        Phone.waitFor("the main menu", 5, () -> phone.state("screenState") == 0 && phone.current() instanceof LoadingCanvas);

        highScores(phone);
        Phone.waitFor("the table", 10, () -> "Online scores".equals(Phone.get(phone.game(), "dialogTitle"))
            && phone.state("screenState") == 40);
        // Rows read "rank) name - score" in the table's order.
        assertArrayEquals(new String[] { "1) Player - 999999", "2) Player - " + score, "3) Player - -5" },
            (String[])Phone.get(phone.game(), "dialogLines"));
    }

    @Test
    public void aServerThatCantBeReachedEndsInTheFailureDialog()
        throws Exception
    {
        // Nothing listens on port 1, so every score request fails.
        Phone phone = new Phone("LicensedApp", Arrays.asList("Server"), Arrays.asList("Server: http://localhost:1/scores"), null).storeLanguage()
            .start().menu();

        highScores(phone);
        // networkStatus 3 with the dialog shown marks the failure.
        Phone.waitFor("the failure dialog", 10, () -> phone.state("networkStatus") == 3 && phone.state("screenState") == 40);
        assertEquals("The table could not be loaded.", ((String[])Phone.get(phone.game(), "dialogLines"))[1]);
        Phone.waitFor("the error", 5, () -> phone.current() instanceof Alert);
        // The prefix comes from ScoreClient.request, which wraps every failure with it.
        assertTrue(((Alert)phone.current()).getString().startsWith("The score server can't be reached"));
    }
}
