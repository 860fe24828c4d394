/*
 * One acceptor thread takes connections and starts a daemon sender thread for each client. The
 * senders read the volatile title and flags on every pass, so setTitle, end, stall and hold act on
 * all open streams at their next block. Each sender removes its socket from the shared list when
 * its stream ends, and close stops the acceptor and every connection.
 */
package com.garrorel.animeradio;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small ICY (Shoutcast) server on 127.0.0.1 for tests. Each client gets a TONE Hz sine as
 * 16-bit mono PCM at RATE Hz, sent in real time, with a metadata block (the title, when it
 * changed) every METAINT bytes if it asked for them with "Icy-MetaData: 1".
 */
public class IcyServer implements Closeable {

    /**
     * With 2-byte samples a METAINT block of 4000 bytes holds 2000 samples, which is 2000 / 16000
     * = 1/8 s of audio between metadata blocks.
     */
    public static final int RATE = 16000, TONE = 1000, METAINT = 4000;

    /**
     * Port 0 lets the system pick a free port, which url reads back; only the loopback address is
     * bound.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile boolean ended, stalled, held;
    /** The head of the last request. */
    public volatile String request;

    public IcyServer(String title) throws IOException {
        this.title = title;
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    // accept throws once close shuts the server socket, and the catch below then
                    // ends this thread.
                    Socket client = server.accept();
                    clients.add(client);
                    Thread sender = new Thread(() -> serve(client));
                    // Daemon threads don't keep the test JVM running after the tests end.
                    sender.setDaemon(true);
                    sender.start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Ends every stream: the server closes the connections. */
    public void end() {
        ended = true;
    }

    /** Stops sending, leaving the connections open. */
    public void stall() {
        stalled = true;
    }

    /** While held, new clients get no answer yet. */
    public void hold(boolean held) {
        this.held = held;
    }

    /** Connections open now. */
    public int clients() {
        return clients.size();
    }

    @Override
    public void close() throws IOException {
        // ended is set first, so the senders leave their loops, and closing the sockets makes
        // writes that are already blocked fail.
        ended = true;
        server.close();
        for (Socket client : clients)
            client.close();
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads the request head one byte at a time up to the blank line; a client that closes
            // before that gets no answer.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    return;
                head.append((char) b);
            }
            request = head.toString();
            // The head is stored before the hold, so a test can inspect the request while the
            // answer is still held back.
            while (held)
                Thread.sleep(10);
            boolean meta = request.contains("Icy-MetaData: 1");
            OutputStream out = client.getOutputStream();
            // icy-br works out to 16000 * 16 / 1000 = 256, the kbit/s of 16-bit mono; icy-metaint
            // is sent only when the client asked for metadata, matching the blocks written below.
            out.write(("ICY 200 OK\r\nicy-name: Test\r\nicy-br: " + RATE * 16 / 1000 + "\r\nicy-sr: " + RATE + "\r\n"
                    + (meta ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] audio = new byte[METAINT];
            String sent = null;
            long start = System.nanoTime(), samples = 0;
            while (!ended) {
                if (stalled) {
                    Thread.sleep(10);
                    continue;
                }
                for (int i = 0; i < METAINT; i += 2, samples++) {
                    short v = (short) (16000 * Math.sin(2 * Math.PI * TONE * samples / RATE));
                    audio[i] = (byte) v;
                    audio[i + 1] = (byte) (v >> 8);
                }
                out.write(audio);
                if (meta) {
                    String now = title;
                    // The title is sent only when it differs from the last one sent on this
                    // connection; otherwise the block is just a zero length byte.
                    byte[] text = now.equals(sent) ? new byte[0] : ("StreamTitle='" + now + "';").getBytes(StandardCharsets.UTF_8);
                    sent = now;
                    // The length byte counts 16-byte blocks, and the text is zero-padded to fill
                    // them: 30 bytes give (30 + 15) / 16 = 2 blocks, so 32 bytes are written.
                    int blocks = (text.length + 15) / 16;
                    out.write(blocks);
                    out.write(Arrays.copyOf(text, blocks * 16));
                }
                // Paces to real time: due is the playing time of all samples sent minus the time
                // elapsed, e.g. 125 ms after 2000 samples; a sender that falls behind skips the
                // sleep and catches up.
                long due = start + samples * 1_000_000_000L / RATE - System.nanoTime();
                if (due > 0)
                    Thread.sleep(due / 1_000_000);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            // Runs however the stream ends, so clients() counts only connections still being
            // served.
            clients.remove(client);
        }
    }
}
