package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkTest {
    /** The account and password the first run left (before a test changes them). */
    static int account;
    static int password;

    @BeforeClass
    public static void firstRun() throws Exception {
        Phone.newGame("丁");
        // Taken right after the first run, before returnCodesAgainstTheStandIn overwrites userId.
        account = MudClient.userId;
        password = MudClient.clientCode;
    }

    /** MudClient's return codes: ok, refused (word 5 = 0), transport error, non-OK HTTP reply. */
    @Test
    public void returnCodesAgainstTheStandIn() throws Exception {
        MudClient.userId = 40000001;
        MudClient.serverMode = 0;
        // OK: login stores the session token; a join seats the player.
        assertEquals(1, MudClient.login());
        assertEquals(40000001, MudClient.userId);
        assertTrue(MudClient.authToken > 0);
        // Room 7 seats two players. The first join gets seat 0, the second seat 1, and the third
        // is refused.
        MudClient.roomIndex = 7;
        assertEquals(1, MudClient.joinRoom());
        assertEquals(0, MudClient.seat);
        assertEquals(1, MudClient.login());
        assertEquals(1, MudClient.joinRoom());
        assertEquals(1, MudClient.seat);
        // Refused: a third player in the full room gets word 5 = 0, and 0.
        assertEquals(1, MudClient.login());
        assertEquals(0, MudClient.joinRoom());
        assertEquals(0, MudClient.responseWords[5]);
        assertEquals(0, MudClient.responseWords[7]);
        // A non-OK HTTP reply (the stand-in's 400 for a frame whose length disagrees with word 1)
        // is 0, and its status does not leak into the next request.
        MudClient.beginRequestWithArg(0, 2, 0);
        assertEquals(0, MudClient.sendRequest(1));
        assertEquals(1, MudClient.status);
        assertEquals(1, MudClient.fetchRooms());
        // Word 16 + roomIndex holds room 7's count, the two seated players.
        assertEquals(2, MudClient.responseWords[16 + 7]);
        // Transport error: with the stand-in unreachable every word call is -1 (fetchReward folds
        // it into 0), and the inbox page is only its heading.
        String proxy = System.getProperty("http.proxyPort");
        // Binds a free port and closes it, so connecting through that proxy port is refused and
        // every call fails in transport.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        closed.close();
        try {
            assertEquals(-1, MudClient.login());
            assertEquals(-1, MudClient.leaveRoom());
            assertEquals(-1, MudClient.pollTurnPacket());
            assertEquals(0, MudClient.fetchReward());
            assertEquals("*收件箱*\n", MudClient.fetchInbox());
        } finally {
            // Restored in finally so later requests in this JVM reach the server again.
            System.setProperty("http.proxyPort", proxy);
        }
        assertEquals(1, MudClient.fetchRooms());
    }

    /** The purchase check: the stand-in refuses activation and the game goes on as written. */
    @Test
    public void refusedActivationGoesOnWithStateOne() throws Exception {
        // The refusal is a reply (word 5 = 0, no error word) that getLoginState maps to state 1.
        assertEquals(1, MudClient.getLoginState());
        // The refusal reply is 16 words long.
        assertEquals(16, MudClient.responseSize);
        assertEquals(0, MudClient.responseWords[5]);
        assertEquals(0, MudClient.responseWords[7]);
        // The game went on: the empty image decoded to the device key in every field, so the
        // typed account and password are replaced, and the first-run screens made a character.
        assertNotEquals(12345678, account);
        assertEquals(account, password);
        assertEquals(account, PlayerData.fame);
        assertEquals(account, PlayerData.luck);
        assertTrue(PlayerData.avatarId == 0 || PlayerData.avatarId == 1);
        assertEquals(0, GameMain.mapView.mapId);
    }
}
