/*
 * Runs an encrypted, framed file-transfer link over one TCP socket. start() sends a magic prefix
 * and 16 random bytes each way, derives one AES key per direction from a shared secret, and swaps
 * HELLO frames. It then launches a daemon reader thread and a daemon ping thread. Every outgoing
 * frame passes through frame(), which serialises writers and uses a per-direction counter as the
 * GCM nonce. read() decrypts with the matching inbound counter, so both ends must see every frame
 * in order. Link and transfer state are reported through Events, and incoming file bytes go to a
 * Sink obtained from Events.open.
 */
package ir.belrifen.flame;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DirectWire implements Closeable {

    // a single data frame carries at most this much plaintext
    public static final int CHUNK = 256 * 1024;
    /**
     * Upper bound on a sealed frame: a full chunk plus the type byte and the 16-byte GCM tag fits
     * within the 64 bytes of slack.
     */
    private static final int MAX_FRAME = CHUNK + 64;

    // frame types
    public static final int HELLO = 1;
    public static final int FILE = 2;
    public static final int DATA = 3;
    public static final int END = 4;
    public static final int ABORT = 5;
    public static final int PING = 6;

    // receiving a file, fed chunk by chunk
    public interface Sink {
        // append plaintext
        void write(byte[] src, int off, int len) throws IOException;
        // keep the file; it is only finished if the size matches
        String finish() throws IOException;
        // discard what was written
        void drop();
    }

    // everything the wire reports
    public interface Events {
        /**
         * Called on the reader thread with the cleaned name and whatever Sink.finish returned.
         */
        void received(String name, String path);
        void dropped(String name, String reason); // "cancelled", "lost", "short", "write"
        /**
         * Called on the reader thread for each FILE frame; throwing IOException rejects only that
         * file, with reason "write".
         */
        Sink open(String name, long size) throws IOException;
        /**
         * out is true for sending progress, reported on send()'s thread, and false for receiving;
         * done counts plaintext bytes.
         */
        void progress(boolean out, String name, long done, long total);
        /**
         * Fires at most once: "" after close(), "peer" when the stream ended cleanly, "lost"
         * otherwise.
         */
        void closed(String reason);
    }

    /**
     * Sent ahead of each side's random bytes; a mismatch ends start() before any key is derived.
     */
    private static final byte[] MAGIC = "PYCL1".getBytes(StandardCharsets.US_ASCII);

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Events events;
    /**
     * Set once by shut() and never cleared; the ping and reader loops stop on it.
     */
    private volatile boolean closed;

    private SecretKeySpec keyIn; // what the peer sends us
    private SecretKeySpec keyOut; // what we send the peer
    /**
     * Counters feed nonce(); countOut changes only under the writing lock, countIn only in read(),
     * which runs in start() and then the reader thread.
     */
    private long countIn, countOut;

    /**
     * Serialises frame() so frames from send(), the pinger and start() never interleave on the
     * stream, and each takes the next countOut in write order.
     */
    private final Object writing = new Object();
    /**
     * Held for a whole send() so two files never interleave their DATA frames.
     */
    private final Object sendingOne = new Object();
    private volatile boolean stopSend;

    // name from the peer's hello, valid after start()
    public volatile String peerName = "";

    public DirectWire(Socket socket, Events events) throws IOException {
        this.socket = socket;
        this.events = events;
        // Disables Nagle so small frames such as END and PING go out at once.
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    // run the handshake, swap hellos, then start the reader and ping threads
    public void start(byte[] secret, boolean responder, String ourName) throws IOException {
        // An 8 s timeout bounds the handshake; the later 30 s timeout exceeds the 10 s ping
        // interval, so an idle but live link does not time out.
        socket.setSoTimeout(8000);
        byte[] mine = new byte[16];
        byte[] theirs = new byte[16];
        new SecureRandom().nextBytes(mine);

        // the initiator speaks first; magic decides whether this is the right app
        if (!responder) {
            out.write(concat(MAGIC, mine));
            out.flush();
        }
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) throw new IOException("not a DemoApp link");
        in.readFully(theirs);
        if (responder) {
            out.write(concat(MAGIC, mine));
            out.flush();
        }

        // the initiator writes c2s, the responder writes s2c — that is what
        // keeps the two keystreams from ever overlapping
        byte[] ini = responder ? theirs : mine;
        byte[] res = responder ? mine : theirs;
        // Both sides hash the initiator's bytes before the responder's, so they reach the same two
        // keys; the initiator's keyOut equals the responder's keyIn.
        SecretKeySpec c2s = derive(secret, 'c', ini, res);
        SecretKeySpec s2c = derive(secret, 's', ini, res);
        keyOut = responder ? s2c : c2s;
        keyIn = responder ? c2s : s2c;

        // A length of -1 means the whole body. HELLO is the first frame under the new keys, so a
        // peer with a different secret fails on it with "wrong key".
        frame(HELLO, ("{\"name\":" + quote(ourName) + "}").getBytes(StandardCharsets.UTF_8), 0, -1);
        byte[] hello = read();
        if (hello.length == 0 || hello[0] != HELLO) throw new IOException("no hello");
        peerName = field(new String(hello, 1, hello.length - 1, StandardCharsets.UTF_8), "name");
        socket.setSoTimeout(30000);

        Thread reader = new Thread(this::readLoop, "direct-read");
        reader.setDaemon(true);
        reader.start();
        // Sends an empty PING every 10 s; any failure, including a write after close, ends the
        // thread.
        Thread ping = new Thread(() -> {
            while (!closed) {
                try {
                    Thread.sleep(10000);
                    frame(PING, new byte[0], 0, 0);
                } catch (Exception e) {
                    return;
                }
            }
        }, "direct-ping");
        ping.setDaemon(true);
        ping.start();
    }

    // send one file; false means it was cancelled midway
    public boolean send(String name, long size, InputStream data) throws IOException {
        synchronized (sendingOne) {
            // Reset per file, so a cancelSend() made before this send takes the lock is forgotten.
            stopSend = false;
            frame(FILE, ("{\"name\":" + quote(name) + ",\"size\":" + size + "}")
                    .getBytes(StandardCharsets.UTF_8), 0, -1);
            byte[] buf = new byte[CHUNK];
            long sent = 0;
            while (sent < size) {
                if (stopSend) {
                    frame(ABORT, new byte[0], 0, 0);
                    return false;
                }
                // Never reads past the announced size, so the DATA bodies sum to exactly size;
                // e.g. 600 KiB goes out as 256, 256 and 88 KiB.
                int n = data.read(buf, 0, (int) Math.min(CHUNK, size - sent));
                if (n < 0) {
                    // ABORT lets the receiver drop its partial file before the error is raised
                    // here.
                    frame(ABORT, new byte[0], 0, 0);
                    throw new IOException("the file ended early");
                }
                frame(DATA, buf, 0, n);
                sent += n;
                events.progress(true, name, sent, size);
            }
            frame(END, new byte[0], 0, 0);
            return true;
        }
    }

    /**
     * Affects only a send() in progress, which checks the flag before each chunk and then sends
     * ABORT.
     */
    public void cancelSend() {
        stopSend = true;
    }

    public boolean isOpen() { return !closed; }

    @Override
    public void close() {
        shut("");
    }

    /**
     * The synchronized swap lets only the first caller report closed, while every caller closes
     * the socket; closing also unblocks the reader's read, which then exits without a second
     * report.
     */
    private void shut(String why) {
        boolean already;
        synchronized (this) {
            already = closed;
            closed = true;
        }
        try { socket.close(); } catch (IOException ignored) {}
        if (!already) events.closed(why);
    }

    /**
     * Keeps one transfer's state in locals: the Sink, the cleaned name, the announced size and the
     * bytes received. The first plaintext byte of each frame is its type; types it does not know
     * are skipped.
     */
    private void readLoop() {
        Sink sink = null;
        String current = "";
        long size = 0, got = 0;
        try {
            while (!closed) {
                byte[] frame = read();
                if (frame.length == 0) throw new IOException("empty frame");
                switch (frame[0]) {
                    case FILE:
                        if (sink != null) sink.drop(); // the sender moved on
                        String header = new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8);
                        // Cleaning here means every callback for this file sees the same name.
                        current = safeName(field(header, "name"));
                        size = Long.parseLong(field(header, "size"));
                        if (size < 0) throw new IOException("bad size");
                        got = 0;
                        try {
                            sink = events.open(current, size);
                        } catch (IOException e) {
                            // reject just this file, keep the link
                            events.dropped(current, "write");
                            sink = null;
                        }
                        break;
                    case DATA: {
                        // Counted even when sink is null, so a rejected file still cannot exceed
                        // its announced size.
                        got += frame.length - 1;
                        if (got > size) throw new IOException("more data than announced");
                        if (sink != null) {
                            try {
                                sink.write(frame, 1, frame.length - 1);
                                events.progress(false, current, got, size);
                            } catch (IOException e) {
                                // a failed write costs this transfer, not the link
                                sink.drop();
                                sink = null;
                                events.dropped(current, "write");
                            }
                        }
                    }   break;
                    case END: {
                        // END for a file that was rejected or already dropped is ignored.
                        if (sink == null) break;
                        Sink done = sink;
                        sink = null;
                        // E.g. size 1000 with 1000 bytes received finishes; 900 bytes would be
                        // dropped as "short".
                        if (got == size) {
                            try {
                                events.received(current, done.finish());
                            } catch (IOException e) {
                                done.drop();
                                events.dropped(current, "write");
                            }
                        } else {
                            done.drop();
                            events.dropped(current, "short");
                        }
                    }   break;
                    case ABORT:
                        if (sink != null) {
                            sink.drop();
                            events.dropped(current, "cancelled");
                            sink = null;
                        }
                        break;
                    default:
                        break; // pings and anything newer
                }
            }
        } catch (Exception e) {
            // Any failure, including the size checks above, drops the partial file as "lost" and
            // closes the link, unless shut() already set closed and reported it.
            if (sink != null) {
                sink.drop();
                events.dropped(current, "lost");
            }
            if (!closed) shut(e instanceof EOFException ? "peer" : "lost");
        }
    }

    /**
     * The type byte is fed to the cipher ahead of the body. The output goes out behind a 4-byte
     * big-endian length, which matches readInt on the other side.
     */
    private void frame(int type, byte[] body, int off, int len) throws IOException {
        if (len < 0) len = body.length;
        synchronized (writing) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The peer's countIn must equal this counter, so a missing or reordered frame
                // fails authentication.
                cipher.init(Cipher.ENCRYPT_MODE, keyOut, new GCMParameterSpec(128, nonce(countOut++)));
                cipher.update(new byte[]{(byte) type});
                byte[] sealed = cipher.doFinal(body, off, len);
                out.write(ByteBuffer.allocate(4).putInt(sealed.length).array());
                out.write(sealed);
                out.flush();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    private byte[] read() throws IOException {
        int len = in.readInt();
        // 17 is the smallest valid frame: one type byte plus the 16-byte tag.
        if (len < 17 || len > MAX_FRAME) throw new IOException("bad frame length");
        byte[] sealed = new byte[len];
        in.readFully(sealed);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyIn, new GCMParameterSpec(128, nonce(countIn++)));
            return cipher.doFinal(sealed);
        } catch (GeneralSecurityException e) {
            // Any authentication failure, including a counter mismatch, is reported as "wrong
            // key".
            throw new IOException("wrong key");
        }
    }

    /**
     * A 12-byte GCM nonce: four zero bytes, then the counter big-endian; e.g. counter 1 sets only
     * the last byte.
     */
    private static byte[] nonce(long counter) {
        return ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
    }

    /**
     * SHA-256 over the secret, a direction letter and both random values gives a 32-byte AES key;
     * the letter keeps the two directions' keys apart.
     */
    private static SecretKeySpec derive(byte[] secret, char dir, byte[] a, byte[] b) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(secret);
            md.update((byte) dir);
            md.update(a);
            md.update(b);
            return new SecretKeySpec(md.digest(), "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // one filename part, never a path
    public static String safeName(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            if (cp < 32 || cp == 127 || "/\\:*?\"<>|".indexOf(cp) >= 0) {
                sb.append('_');
            } else {
                sb.appendCodePoint(cp);
            }
        }
        String clean = sb.toString().trim();
        while (clean.startsWith(".")) clean = clean.substring(1);
        if (clean.length() > 120) {
            // keep a short extension when cutting
            int dot = clean.lastIndexOf('.');
            // The dot must not be first, and the extension with its dot is at most 12 chars; e.g.
            // a 130-char name ending ".mp4" keeps 116 chars plus ".mp4".
            String ext = dot > 0 && clean.length() - dot <= 12 ? clean.substring(dot) : "";
            clean = clean.substring(0, 120 - ext.length()) + ext;
        }
        return clean.isEmpty() ? "file" : clean;
    }

    // minimal JSON string quoting for the frame headers
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 32) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the text, then reads either a run
     * of digits and minus signs or a quoted string; e.g. {"size": 42} gives "42".
     */
    static String field(String json, String name) throws IOException {
        int key = json.indexOf("\"" + name + "\"");
        if (key < 0) throw new IOException("missing " + name);
        int i = json.indexOf(':', key) + 1;
        while (i < json.length() && json.charAt(i) == ' ') i++;
        if (i >= json.length()) throw new IOException("missing " + name);
        if (json.charAt(i) != '"') {
            int end = i;
            while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) end++;
            return json.substring(i, end);
        }
        StringBuilder sb = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return sb.toString();
            if (c != '\\' || i + 1 >= json.length()) {
                sb.append(c);
                continue;
            }
            char esc = json.charAt(++i);
            if (esc == 'u' && i + 4 < json.length()) {
                sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                i += 4;
            } else sb.append(esc == 'n' ? '\n' : esc == 't' ? '\t' : esc);
        }
        // Reached when the closing quote never arrives.
        throw new IOException("open string");
    }
}
