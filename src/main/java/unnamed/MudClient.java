/*
 * A static client for a turn-based game server that exchanges arrays of 32-bit words over HTTP,
 * plus plain GET fetches for text pages. Each command method builds the 16-word header in
 * requestWords with beginRequest or beginRequestWithArg, may fill payload words, and calls
 * sendRequest. sendRequest POSTs the words, reads the reply into responseWords and reduces the
 * outcome to -1 (no reply), 0 (refused, short or rejected reply) or the number of words read. Each
 * command then compares that count with the reply length it expects. All state lives in shared
 * static fields, so one request must finish before the next is built. serverMode picks the direct
 * or gateway route for every connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MudClient {

    /**
     * Sent as header word 2 and in the inbox query; a successful login replaces it with the
     * server's payload word 0.
     */
    public static int userId = 9527;

    /**
     * Header word 3; stays -1 until login stores the server's payload word 1.
     */
    public static int authToken = -1;
    public static int clientCode = 1988801;
    /**
     * Header word 4 of every request.
     */
    public static int roomIndex = 0;
    public static int pendingSync = 0;
    /**
     * Payload words start after the 16 header words, so payload word n sits at index 16 + n.
     */
    public static int resultOffset = 16;
    /**
     * Reset to 0 by sendRequest, then set to 1 by clearResponse when the HTTP status is not 200.
     */
    public static int status = 0;
    /**
     * Count of whole words read from the last reply, from 0 up to 272.
     */
    public static int responseSize = 0;
    /**
     * 272 words hold the 16-word header plus the largest payload built here: 250 words for
     * uploadBackup, or 75 for sendMessage.
     */
    public static int[] requestWords = new int[272];
    /**
     * A reply longer than 272 words is cut at 272, so sendRequest can never report more than that.
     */
    public static int[] responseWords = new int[272];
    public static int[] roomPlayerCounts = new int[60];
    public static int seat = 0;
    /**
     * Stays -1 until pollFirstMover gets an exact 17-word reply.
     */
    public static int firstMover = -1;
    /**
     * Zero or below connects directly; above zero goes through the gateway with an X-Online-Host
     * header.
     */
    public static int serverMode = -1;
    public static String defaultUrl = "http://www.gameserver.example/Default.aspx";
    public static String hostName = "www.gameserver.example";
    public static String pagePath = "Default.aspx";
    public static byte[] scratchBytes = new byte[4];

    // Clears the 16-word request header and fills in the fixed fields.
    private static void beginRequest(int payloadLength, int command) {
        // Only the header is cleared, so payload words from index 16 on keep whatever an earlier
        // request left there.
        int index = 0;
        while (index < 16) {
            requestWords[index] = 0;
            ++index;
        }
        // Word 1 also tells clearResponse how many payload words to send after the header.
        requestWords[0] = 1;
        requestWords[1] = payloadLength;
        requestWords[2] = userId;
        requestWords[3] = authToken;
        requestWords[4] = roomIndex;
        requestWords[6] = command;
        requestWords[9] = clientCode;
        requestWords[10] = 101;
        requestWords[11] = 105;
        requestWords[12] = 11;
    }

    /**
     * Builds the same header as beginRequest, except that word 8 carries the argument.
     */
    public static void beginRequestWithArg(int payloadLength, int command, int argument) {
        int index = 0;
        while (index < 16) {
            requestWords[index] = 0;
            ++index;
        }
        requestWords[0] = 1;
        requestWords[1] = payloadLength;
        requestWords[2] = userId;
        requestWords[3] = authToken;
        requestWords[4] = roomIndex;
        requestWords[6] = command;
        requestWords[8] = argument;
        requestWords[9] = clientCode;
        requestWords[10] = 101;
        requestWords[11] = 105;
        requestWords[12] = 11;
    }

    private static String httpGet(String path) {
        DataInputStream stream = null;
        HttpConnection connection = null;
        // A body longer than 2048 bytes overflows this buffer; that exception lands in the general
        // catch, and the method returns an empty string.
        byte[] buffer = new byte[2048];
        int length = 0;
        try {
            if (serverMode <= 0) {
                // Read-only, and the connection may raise a timeout exception.
                connection = (HttpConnection) Connector.open("http://www.gameserver.example/" + path, Connector.READ, true);
                connection.setRequestMethod("GET");
            } else {
                // Goes through the gateway proxy, naming the real host in a header
                connection = (HttpConnection) Connector.open("http://10.0.0.172:80/" + path, Connector.READ, true);
                connection.setRequestProperty("X-Online-Host", hostName);
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestMethod("GET");
            }
            stream = new DataInputStream(connection.openDataInputStream());
            // Reads until the end of the stream is signalled by EOFException
            while (true) {
                // readByte throws EOFException at the end of the body, so the successful path
                // finishes in that catch block.
                buffer[length++] = stream.readByte();
            }
        } catch (EOFException eof) {
            // Errors while closing are ignored so that the bytes already read are still decoded.
            try {
                stream.close();
                connection.close();
            } catch (Exception closeError) {
            }
            try {
                return new String(buffer, 0, length, "UTF-8");
            } catch (Exception decodeError) {
                return "";
            }
        } catch (Exception error) {
        }
        // Reached after any other failure, such as an open error, a timeout or a buffer overflow.
        return "";
    }

    public static String fetchCvPage() {
        String page = httpGet("cv.html");
        // A page containing "xml" anywhere is fetched once more, and the second result is returned
        // whatever it holds. A failed fetch gives an empty string, which contains no "xml" and is
        // returned as it is.
        if (page.indexOf("xml") >= 0) {
            page = httpGet("cv.html");
        }
        return page;
    }

    public static String fetchInbox() {
        String path = "msg.aspx?id=" + userId;
        String page = httpGet(path);
        if (page.indexOf("xml") >= 0) {
            page = httpGet(path);
        } else {
            // The heading line is added even to an empty result, so a failed fetch returns only
            // the heading.
            page = "*\u6536\u4ef6\u7bb1*\n" + page;
        }
        return page;
    }

    public static int isSupported() {
        // Returns 1 unconditionally.
        return 1;
    }

    private static void clearResponse(int payloadLength) {
        // Performs the whole exchange: the reply buffer is cleared first, so no word 5, 7 or 8
        // of an earlier reply can leak into this one.
        int index = 0;
        while (index < responseWords.length) {
            responseWords[index] = 0;
            ++index;
        }
        responseSize = 0;
        HttpConnection connection = null;
        DataOutputStream output = null;
        DataInputStream input = null;
        try {
            // 3 is Connector.READ_WRITE: the request words go out as the POST body.
            connection = openRoute(defaultUrl, pagePath, 3);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            output = connection.openDataOutputStream();
            // The 16 header words, then the payload; every word is 32-bit big-endian.
            index = 0;
            // The array bound caps the body at 272 words: uploadBackup's 250 payload words give
            // 266, which fits.
            while (index < 16 + payloadLength && index < requestWords.length) {
                output.writeInt(requestWords[index]);
                ++index;
            }
            output.close();
            // Nulling the stream keeps the cleanup below from closing it a second time.
            output = null;
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                // A reply that is not the word channel (an error or a gateway page) is a refusal.
                status = 1;
            } else {
                input = connection.openDataInputStream();
                try {
                    while (responseSize < responseWords.length) {
                        // A trailing fragment of 1 to 3 bytes makes readInt throw EOFException, so
                        // the fragment is dropped and only whole words count.
                        responseWords[responseSize] = input.readInt();
                        ++responseSize;
                    }
                } catch (EOFException eof) {
                    // The normal end of the reply; the words read so far are kept.
                }
            }
        } catch (Exception error) {
            // No reply at all (no route, timeout, broken stream): sendRequest returns -1.
            responseWords[7] = 1;
        }
        // Runs after both success and failure; errors raised while closing are ignored.
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception closeError) {
        }
    }

    /**
     * Opens a connection by the same route as httpGet: directUrl when serverMode is zero or below,
     * otherwise the gateway address plus path, naming the real host in X-Online-Host.
     */
    private static HttpConnection openRoute(String directUrl, String path, int mode) throws IOException {
        HttpConnection connection;
        if (serverMode <= 0) {
            // The final true argument asks the connection to throw on a timeout.
            connection = (HttpConnection) Connector.open(directUrl, mode, true);
        } else {
            connection = (HttpConnection) Connector.open("http://10.0.0.172:80/" + path, mode, true);
            connection.setRequestProperty("X-Online-Host", hostName);
            connection.setRequestProperty("Accept", "*/*");
        }
        return connection;
    }

    /**
     * The checks run in a fixed order: a missing reply (-1) first, then a non-200 status, fewer
     * than 16 words, and a zero in reply word 5. For example, a 17-word reply with a nonzero word
     * 5 returns 17.
     */
    public static int sendRequest(int payloadLength) {
        status = 0;
        clearResponse(payloadLength);
        GameResources.collectGarbage();
        if (responseWords[7] != 0) {
            return -1;
        }
        if (status == 1) {
            return 0;
        }
        if (responseSize < 16) {
            return 0;
        }
        // The buffer was zeroed beforehand, so a reply too short to carry word 5 cannot pass this
        // check.
        if (responseWords[5] == 0) {
            return 0;
        }
        return responseSize;
    }

    public static int login() {
        // Any pending sync is flushed with a logout before login replaces userId and authToken.
        if (pendingSync != 0) {
            logout();
        }
        beginRequest(0, 1);
        int result = sendRequest(0);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16 + 2) {
            userId = responseWords[resultOffset + 0];
            authToken = responseWords[resultOffset + 1];
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Command 12; returns -1 when there is no reply and 1 only for a reply of exactly 16 words.
     */
    public static int logout() {
        beginRequest(0, 12);
        int result = sendRequest(0);
        if (result < 0) {
            return result;
        } else if (result == 16) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Command 11; succeeds only on a reply of exactly 16 words.
     */
    public static int leaveRoom() {
        // The only request that fills header word 8, here with BattleEngine.localSide.
        beginRequestWithArg(0, 11, BattleEngine.localSide);
        int result = sendRequest(0);
        if (result < 0) {
            return result;
        } else if (result == 16) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int fetchRooms() {
        beginRequest(0, 2);
        int result = sendRequest(0);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 76) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int joinRoom() {
        // The 128 payload words are sent as they already stand in requestWords from index 16,
        // because beginRequest clears only the header.
        beginRequest(128, 3);
        int result = sendRequest(128);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16 + 1) {
            // Payload word 0 is the seat, kept only on an exact 17-word reply.
            seat = responseWords[16];
            return 1;
        } else {
            return 0;
        }
    }

    public static int pollOpponent() {
        // The single payload word is requestWords[16] as left by earlier requests; success needs
        // exactly 144 words.
        beginRequest(1, 4);
        int result = sendRequest(1);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16 + 128) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int sendFirstMover() {
        // Command 6 with one payload word taken as it stands; success needs exactly 16 words.
        beginRequest(1, 6);
        int result = sendRequest(1);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int pollFirstMover() {
        beginRequest(0, 5);
        int result = sendRequest(0);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16 + 1) {
            firstMover = responseWords[16];
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns payload word 0 itself on a 17-word reply, and 0 in every other case, including no
     * reply. A reward of 0 therefore looks the same as a failure.
     */
    public static int fetchReward() {
        beginRequest(0, 10);
        int result = sendRequest(0);
        if (result < 0) {
            return 0;
        } else if (result == 0) {
            return 0;
        } else if (result == 16 + 1) {
            return responseWords[16];
        } else {
            return 0;
        }
    }

    public static int pollTurnPacket() {
        beginRequest(1, 7);
        int result = sendRequest(1);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result > 16) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Command 9; like pollTurnPacket, any reply longer than 16 words is a success.
     */
    public static int fetchDuelStats() {
        beginRequest(1, 9);
        int result = sendRequest(1);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result > 16) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns 1 on no reply, on a refusal or on a 266-word reply. Returns 2 for every other
     * length, including 267.
     */
    public static int getLoginState() {
        beginRequest(10, 13);
        int result = sendRequest(10);
        if (result < 0) {
            return 1;
        } else if (result == 0) {
            return 1;
        } else if (result == 256 + 10) {
            return 1;
        } else if (result == 256 + 11) {
            return 2;
        } else {
            return 2;
        }
    }

    public static int verifyReply() {
        beginRequest(0, 14);
        int result = sendRequest(0);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16 + 3) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int sendItem() {
        // Two payload words are sent as they stand in requestWords[16] and requestWords[17].
        beginRequest(2, 16);
        int result = sendRequest(2);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int checkRequestResult() {
        beginRequest(0, 17);
        int result = sendRequest(0);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16 + 1) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int sendMessage(String text, int targetAccount) {
        beginRequest(75, 18);
        // Payload word 0 holds targetAccount. Words 1-74 then hold the text, one UTF-16 char per
        // int, which makes 75 payload words to match the declared length.
        requestWords[16] = targetAccount;
        // Copies up to 74 characters, padding the rest with zeros
        int i = 0;
        // For example, "hi" puts 104 and 105 in words 17 and 18 and zeros in words 19 to 90.
        // Characters after the 74th are dropped.
        while (i < 74) {
            if (i < text.length()) {
                requestWords[17 + i] = text.charAt(i);
            } else {
                requestWords[17 + i] = 0;
            }
            ++i;
        }
        // The loop counter is reused to hold sendRequest's result.
        i = sendRequest(75);
        if (i < 0) {
            return -1;
        } else if (i == 0) {
            return 0;
        } else if (i == 16) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int uploadBackup() {
        // All 250 payload words are sent as they already stand in requestWords, giving 266 words
        // in the request body.
        beginRequest(250, 15);
        int result = sendRequest(250);
        if (result < 0) {
            return -1;
        } else if (result == 0) {
            return 0;
        } else if (result == 16) {
            return 1;
        } else {
            return 0;
        }
    }
}
