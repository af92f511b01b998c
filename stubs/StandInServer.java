/*
 * StandInServer: a small local STAND-IN for the game's server. It is NOT the real server (which
 * cannot be had); it only speaks the same word protocol as unnamed.MudClient so that the online
 * parts of the game can be run and tested on one machine. Everything it answers (texts, ranks,
 * rewards) is made up here.
 *
 * Run (JDK 11+, nothing else needed):   java stubs/StandInServer.java [port]      (default 18080)
 * Point the game or a harness at it as its HTTP proxy:
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080 ...
 * MudClient asks for http://www.gameserver.example/Default.aspx (direct) or for
 * http://10.0.0.172:80/Default.aspx with X-Online-Host (gateway), plus GET cv.html and
 * msg.aspx?id=N. Through the proxy setting every one of these arrives here with an absolute URI in
 * the request line; requests are routed by their path only, whatever the host, so nothing is ever
 * sent to those addresses. The stand-in also answers plain requests (http://127.0.0.1:port/...).
 *
 * Word channel: POST body = 16 header words + word 1 payload words, each a 32-bit big-endian int.
 * Header: 0 version (1), 1 payload length, 2 account (userId), 3 session token, 4 room,
 * 5 0, 6 command, 7 0, 8 argument, 9 password, 10-12 client constants.
 * Reply: the 16 header words echoed with word 1 = payload length, word 5 = 1 (OK) or 0 (refused),
 * word 7 = 0 and word 8 = 0, then the payload. "Not yet" for the polls (4, 5, 7) is a bare OK header.
 * A body that is not whole words, or whose length disagrees with word 1, gets HTTP 400.
 *
 * Commands: 1 login -> [account, token]; 2 rooms -> 60 player counts; 3 join (128-word fighter
 * record) -> [seat 0/1], a full room is refused; 4 poll record [side] -> that side's 128 words;
 * 5 poll first mover -> [first mover]; 6 first mover [r] (seat 0 only); 7 poll turn [side] -> that
 * side's oldest unread cmd-8 packet, verbatim, delivered once; 8 turn packet (word 8 = sender side)
 * -> stored; 9 duel stats -> [wins, sect rank, overall rank]; 10 experience reward -> [exp];
 * 11 leave room (idempotent); 12 logout; 13 activation (the purchase check) -> ALWAYS refused;
 * 14 account summary -> [wins, duels, messages]; 15 save backup (250 words) -> stored;
 * 16 send item [target account, item id] -> stored for the target; 17 collect item -> [item id]
 * (0 = none); 18 message [target account, 74 UTF-16 chars] -> stored for the target's inbox.
 * State lives in memory only and is lost when the stand-in stops.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
    static final int HEADER = 16;
    static final int ROOMS = 60;
    static final int RECORD = 128;
    static final int SAVE_WORDS = 250;
    static final int MAX_PAYLOAD = 256;
    static final int PAGE_LIMIT = 2047;
    static final int INBOX_KEEP = 20;
    /** A seat whose holder has sent nothing for this long is given up. */
    static final long SEAT_IDLE_MS = 10 * 60 * 1000L;

    static final String NEWS = "江湖快讯\n"
            + "这是本地替身服务器，不是正式服务器。\n"
            + "决斗场六十间房间全部开放，欢迎切磋。\n"
            + "短信与物品可以发送给其他帐号。\n";

    static final class Account {
        final int id;
        int wins;
        int duels;
        int sect;
        int[] backup;
        final List<String> inbox = new ArrayList<>();
        final ArrayDeque<Integer> items = new ArrayDeque<>();
        Duel lastDuel;

        Account(int id) {
            this.id = id;
        }
    }

    static final class Session {
        final int token;
        final Account account;
        int room = -1;
        int seat = -1;
        long lastSeen;

        Session(int token, Account account) {
            this.token = token;
            this.account = account;
        }
    }

    static final class Duel {
        final Account[] players = new Account[2];
        int packets;
        Account winner;
        boolean rewarded;
    }

    static final class Room {
        final Session[] seats = new Session[2];
        final int[][] records = new int[2][];
        int firstMover = -1;
        final List<ArrayDeque<int[]>> turns = List.of(new ArrayDeque<>(), new ArrayDeque<>());
        Duel duel;

        int count() {
            return (seats[0] != null ? 1 : 0) + (seats[1] != null ? 1 : 0);
        }

        /**
         * Frees a seat. Packets the leaver sent stay queued while the other player is seated, so
         * the final blow still reaches the loser after the winner has left.
         */
        void clearSeat(int seat) {
            seats[seat] = null;
            records[seat] = null;
            firstMover = -1;
            duel = null;
            if (count() == 0) {
                turns.get(0).clear();
                turns.get(1).clear();
            }
        }
    }

    /** The outcome of one word request: refused, or OK with a payload. */
    static final class Reply {
        final boolean ok;
        final int[] payload;
        final String note;

        Reply(boolean ok, int[] payload, String note) {
            this.ok = ok;
            this.payload = payload;
            this.note = note;
        }

        static Reply ok(String note, int... payload) {
            return new Reply(true, payload, note);
        }

        static Reply refuse(String note) {
            return new Reply(false, new int[0], note);
        }
    }

    final Map<Integer, Account> accounts = new HashMap<>();
    final Map<Integer, Session> sessions = new HashMap<>();
    final Room[] rooms = new Room[ROOMS];
    int nextToken = 70001;

    StandInServer() {
        for (int i = 0; i < ROOMS; i++) {
            rooms[i] = new Room();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StandInServer state = new StandInServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", state::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server (not the real game server) listening on 127.0.0.1:" + port);
    }

    void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "" : uri.getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        String method = ex.getRequestMethod();
        String where = "host=" + (uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host"));
        String online = ex.getRequestHeaders().getFirst("X-Online-Host");
        if (online != null) {
            where += " X-Online-Host=" + online;
        }
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (page.equalsIgnoreCase("Default.aspx") && method.equals("POST")) {
                wordChannel(ex, body, method + " " + uri + " " + where);
            } else if (page.equalsIgnoreCase("cv.html")) {
                sendText(ex, NEWS, method + " " + uri + " " + where + " -> news");
            } else if (page.equalsIgnoreCase("msg.aspx")) {
                int id = queryInt(uri.getRawQuery(), "id");
                String text;
                synchronized (this) {
                    text = inboxText(id);
                }
                sendText(ex, text, method + " " + uri + " " + where + " -> inbox of " + id);
            } else {
                sendStatus(ex, 404, method + " " + uri + " " + where + " -> 404");
            }
        } catch (RuntimeException e) {
            sendStatus(ex, 500, method + " " + uri + " " + where + " -> 500 " + e);
        } finally {
            ex.close();
        }
    }

    void wordChannel(HttpExchange ex, byte[] body, String line) throws IOException {
        if (body.length % 4 != 0 || body.length < HEADER * 4) {
            sendStatus(ex, 400, line + " -> 400 (body of " + body.length + " bytes)");
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(body);
        int[] words = new int[body.length / 4];
        for (int i = 0; i < words.length; i++) {
            words[i] = in.getInt();
        }
        int payloadLength = words[1];
        if (payloadLength < 0 || payloadLength > MAX_PAYLOAD || words.length != HEADER + payloadLength) {
            sendStatus(ex, 400, line + " -> 400 (word 1 = " + payloadLength + ", " + words.length + " words)");
            return;
        }
        int[] payload = new int[payloadLength];
        System.arraycopy(words, HEADER, payload, 0, payloadLength);
        Reply reply;
        synchronized (this) {
            reply = command(words, payload);
        }
        int[] out = new int[HEADER + reply.payload.length];
        System.arraycopy(words, 0, out, 0, HEADER);
        out[1] = reply.payload.length;
        out[5] = reply.ok ? 1 : 0;
        out[7] = 0;
        out[8] = 0;
        System.arraycopy(reply.payload, 0, out, HEADER, reply.payload.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int word : out) {
            data.writeInt(word);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, 200, bytes.toByteArray());
        System.out.println(line + " cmd=" + words[6] + " user=" + words[2] + " token=" + words[3]
                + " room=" + words[4] + " arg=" + words[8] + " len=" + payloadLength
                + " -> " + (reply.ok ? "OK" : "REFUSED") + " +" + reply.payload.length + " " + reply.note);
    }

    Reply command(int[] header, int[] payload) {
        int cmd = header[6];
        Account account = account(header[2]);
        Session session = sessions.get(header[3]);
        if (session != null && session.account != account) {
            session = null;
        }
        if (session != null) {
            session.lastSeen = System.currentTimeMillis();
        }
        switch (cmd) {
            case 1: { // login
                Session s = new Session(nextToken++, account);
                s.lastSeen = System.currentTimeMillis();
                sessions.put(s.token, s);
                return Reply.ok("session " + s.token, account.id, s.token);
            }
            case 2: { // room counts
                expireIdleSeats();
                int[] counts = new int[ROOMS];
                for (int i = 0; i < ROOMS; i++) {
                    counts[i] = rooms[i].count();
                }
                return Reply.ok("room counts", counts);
            }
            case 12: { // logout
                if (session != null) {
                    leave(session);
                    sessions.remove(session.token);
                }
                return Reply.ok("logged out");
            }
            case 13: // activation = the purchase check: the stand-in never grants it
                return Reply.refuse("activation is never granted by the stand-in");
            case 14:
                return Reply.ok("summary", account.wins, account.duels, account.inbox.size());
            case 15: {
                if (payload.length != SAVE_WORDS) {
                    return Reply.refuse("backup must be 250 words");
                }
                account.backup = payload.clone();
                return Reply.ok("backup stored");
            }
            case 16: {
                if (payload.length != 2 || payload[0] <= 0 || payload[1] <= 0 || payload[1] > 91) {
                    return Reply.refuse("bad item request");
                }
                account(payload[0]).items.addLast(payload[1]);
                return Reply.ok("item " + payload[1] + " stored for " + payload[0]);
            }
            case 17: {
                Integer item = account.items.pollFirst();
                return Reply.ok(item == null ? "no item" : "item " + item, item == null ? 0 : item);
            }
            case 18: {
                if (payload.length != 75 || payload[0] <= 0) {
                    return Reply.refuse("bad message");
                }
                StringBuilder text = new StringBuilder();
                for (int i = 1; i < payload.length && payload[i] != 0; i++) {
                    text.append((char) payload[i]);
                }
                Account target = account(payload[0]);
                target.inbox.add(account.id + ": " + text);
                while (target.inbox.size() > INBOX_KEEP) {
                    target.inbox.remove(0);
                }
                return Reply.ok("message stored for " + payload[0]);
            }
            default:
                break;
        }
        // Commands 3..11 belong to a room and need the session token from login.
        if (cmd < 3 || cmd > 11) {
            return Reply.refuse("unknown command");
        }
        if (session == null) {
            return Reply.refuse("not logged in");
        }
        if (header[4] < 0 || header[4] >= ROOMS) {
            return Reply.refuse("no such room");
        }
        Room room = rooms[header[4]];
        boolean seatedHere = session.room == header[4] && session.seat >= 0;
        switch (cmd) {
            case 3: { // join with the 128-word fighter record
                if (payload.length != RECORD) {
                    return Reply.refuse("record must be 128 words");
                }
                if (!seatedHere) {
                    leave(session);
                    expireIdleSeats();
                    int seat = room.seats[0] == null ? 0 : room.seats[1] == null ? 1 : -1;
                    if (seat < 0) {
                        return Reply.refuse("room full");
                    }
                    room.seats[seat] = session;
                    session.room = header[4];
                    session.seat = seat;
                }
                room.records[session.seat] = payload.clone();
                account.sect = payload[66];
                return Reply.ok("seat " + session.seat, session.seat);
            }
            case 4: { // poll the other side's record
                int side = payload.length == 1 ? payload[0] : -1;
                if (!seatedHere || side < 0 || side > 1) {
                    return Reply.refuse("not seated or bad side");
                }
                if (room.records[side] == null || room.seats[side] == null) {
                    return Reply.ok("no opponent yet");
                }
                startDuel(room);
                return Reply.ok("record of seat " + side, room.records[side]);
            }
            case 5: // poll the first mover (seat 1)
                if (!seatedHere) {
                    return Reply.refuse("not seated");
                }
                if (room.firstMover < 0) {
                    return Reply.ok("first mover not yet sent");
                }
                return Reply.ok("first mover " + room.firstMover, room.firstMover);
            case 6: // seat 0 sends the first mover
                if (!seatedHere || session.seat != 0 || payload.length != 1 || payload[0] < 0 || payload[0] > 1) {
                    return Reply.refuse("only seat 0 sends the first mover (0 or 1)");
                }
                room.firstMover = payload[0];
                startDuel(room);
                return Reply.ok("first mover set to " + payload[0]);
            case 7: { // poll the other side's turn packet
                int side = payload.length == 1 ? payload[0] : -1;
                if (!seatedHere || side < 0 || side > 1) {
                    return Reply.refuse("not seated or bad side");
                }
                int[] packet = room.turns.get(side).pollFirst();
                if (packet == null) {
                    return Reply.ok("no turn yet");
                }
                return Reply.ok("turn of seat " + side + " delivered", packet);
            }
            case 8: // a turn packet, relayed verbatim
                if (!seatedHere || header[8] != session.seat) {
                    return Reply.refuse("sender is not seated on side " + header[8]);
                }
                room.turns.get(header[8]).addLast(payload.clone());
                if (room.duel != null) {
                    room.duel.packets++;
                }
                return Reply.ok("turn of seat " + header[8] + " stored");
            case 9: { // duel stats
                claimWin(account);
                return Reply.ok("wins " + account.wins, account.wins, sectRank(account), overallRank(account));
            }
            case 10: { // experience reward, once per won duel
                Duel duel = account.lastDuel;
                if (!claimWin(account) || duel.rewarded) {
                    return Reply.refuse("no reward due");
                }
                duel.rewarded = true;
                int exp = Math.min(999, 30 + 5 * duel.packets);
                return Reply.ok("reward " + exp, exp);
            }
            case 11: // leave the room: idempotent
                if (seatedHere) {
                    leave(session);
                }
                return Reply.ok("left");
            default:
                return Reply.refuse("unknown command");
        }
    }

    Account account(int id) {
        return accounts.computeIfAbsent(id, Account::new);
    }

    /** Once both records are in the room, the two seated accounts are in one duel. */
    void startDuel(Room room) {
        if (room.duel != null || room.seats[0] == null || room.seats[1] == null) {
            return;
        }
        Duel duel = new Duel();
        for (int i = 0; i < 2; i++) {
            duel.players[i] = room.seats[i].account;
            duel.players[i].duels++;
            duel.players[i].lastDuel = duel;
        }
        room.duel = duel;
    }

    /**
     * Only the winner asks for stats and a reward (the loser's client does not). The first such
     * claim of a duel in which turns were relayed decides it and counts one win for that account.
     */
    boolean claimWin(Account account) {
        Duel duel = account.lastDuel;
        if (duel == null || duel.packets == 0) {
            return false;
        }
        if (duel.winner == null) {
            duel.winner = account;
            account.wins++;
        }
        return duel.winner == account;
    }

    int overallRank(Account account) {
        int rank = 1;
        for (Account other : accounts.values()) {
            if (other.wins > account.wins) {
                rank++;
            }
        }
        return rank;
    }

    int sectRank(Account account) {
        int rank = 1;
        for (Account other : accounts.values()) {
            if (other.sect == account.sect && other.wins > account.wins) {
                rank++;
            }
        }
        return rank;
    }

    void leave(Session session) {
        if (session.room >= 0 && session.seat >= 0) {
            Room room = rooms[session.room];
            if (room.seats[session.seat] == session) {
                room.clearSeat(session.seat);
            }
        }
        session.room = -1;
        session.seat = -1;
    }

    void expireIdleSeats() {
        long now = System.currentTimeMillis();
        for (Room room : rooms) {
            for (int seat = 0; seat < 2; seat++) {
                Session s = room.seats[seat];
                if (s != null && now - s.lastSeen > SEAT_IDLE_MS) {
                    leave(s);
                }
            }
        }
    }

    /** The inbox page: newest messages last, under 2048 UTF-8 bytes, never containing "xml". */
    String inboxText(int id) {
        Account account = accounts.get(id);
        List<String> lines = account == null ? List.of() : account.inbox;
        if (lines.isEmpty()) {
            return "没有新短信\n";
        }
        String text = "";
        for (int i = lines.size() - 1; i >= 0; i--) {
            String candidate = lines.get(i).replace("xml", "XML") + "\n" + text;
            if (candidate.getBytes(StandardCharsets.UTF_8).length > PAGE_LIMIT) {
                break;
            }
            text = candidate;
        }
        return text;
    }

    static int queryInt(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return Integer.parseInt(pair.substring(name.length() + 1));
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    static void sendText(HttpExchange ex, String text, String line) throws IOException {
        byte[] bytes = text.replace("xml", "XML").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, 200, bytes);
        System.out.println(line + " (" + bytes.length + " bytes)");
    }

    static void sendStatus(HttpExchange ex, int code, String line) throws IOException {
        send(ex, code, new byte[0]);
        System.out.println(line);
    }

    static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
