/*
 * Stand-in for the radio stations and podcast hosts that the app's sample data (res/values/sample_data.xml) points at:
 * they can't be had here, so this one server does their work for real on 127.0.0.1, from small WAV tones it makes at start
 * (8 kHz, mono, 8-bit: 64 kbps, a few seconds each).
 *  - :18000, a podcast host: RSS 2.0 feeds /podcast30205/feed.xml and /podcast30206/feed.xml, one item per audio file it
 *    holds in that folder; the files themselves (Content-Length, Content-Type, Range); /slow/slow.wav, a larger file sent
 *    slowly; /page.html, an HTML page; 404 for anything else.
 *  - :18001 and :18002, two live SHOUTcast-style stations: any path is an endless audio stream, /7.html the status page
 *    "current,status,peak,max,unique,bitrate,songtitle" from its real connections and what it is playing.
 *  - :18003, a plain web server: every path (/7.html too) is an HTML page without the seven values.
 * Tests: StubServer server = StubServer.start(); ... server.stop();   By hand: java stubs/server/stubserver/StubServer.java
 */
package stubserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * start() makes every tone, Held file and Station in the constructor, then binds one listening
 * socket per port and gives each port a daemon thread running accept(). accept() hands every
 * connection to its own daemon thread in serve(), which reads one request head, picks a reply by
 * port and then by path, and closes the connection after that one response. The threads share the
 * volatile running flag, the clients set (locked on itself) and each Station's counters (locked on
 * the Station). stop() clears running before it closes sockets, so the accept, send and stream
 * loops all wind down.
 */
public final class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int PODCAST_PORT = 18000, STATION1_PORT = 18001, STATION2_PORT = 18002, PLAIN_PORT = 18003;
    /**
     * All rates derive from these: RATE * CHANNELS * BITS / 8 is 8000 bytes of audio per second,
     * and RATE * CHANNELS * BITS / 1000 is the 64 reported as kbps.
     */
    static final int RATE = 8000, BITS = 8, CHANNELS = 1;
    /**
     * send() writes a tenth of this every 100 ms, so 1600 bytes per tick; slow.wav is 160000
     * sample bytes plus its header, so a whole download takes about ten seconds.
     */
    static final int SLOW_BYTES_PER_SECOND = 16000;
    static final long DAY = 86400000L, FIRST_EPISODE = 1704096000000L; // Mon, 01 Jan 2024 08:00:00 GMT

    /** An audio file the podcast host holds, with the time it was written (its feed's pubDate). */
    static final class Held {
        final String path, title, author, description;
        final long time;
        final int seconds;
        final byte[] data;

        Held(String path, String title, String author, String description, long time, byte[] pcm) {
            this.path = path;
            this.title = title;
            this.author = author;
            this.description = description;
            this.time = time;
            // Integer division by 8000 bytes per second drops any fraction: tone(440, 3) gives
            // 24000 samples, so 3 seconds, which feed() prints as 00:00:03.
            this.seconds = pcm.length / (RATE * CHANNELS * BITS / 8);
            // The full WAV file, header and INFO list included; file() serves these bytes and
            // feed() reports their length as the enclosure length.
            this.data = wav(pcm, pcm.length, title, author);
        }
    }

    /** A live station: it plays its tracks one after another on its own clock, so every listener hears the same. */
    final class Station {
        final String name;
        /**
         * join() refuses a listener once 32 streams are open, and stream() then answers 503.
         */
        final int max = 32;
        final String[] titles;
        /**
         * Running end offset of each track inside loop: Stub Radio One has 4 s (32000 bytes) and 3
         * s (24000 bytes), so ends is {32000, 56000} and loop is 56000 bytes.
         */
        final int[] ends;
        final byte[] loop;
        /**
         * The station's clock starts when it is constructed; position() measures from here, so a
         * listener joining later starts mid-track.
         */
        final long start = System.currentTimeMillis();
        /**
         * Open streams per client address; its size is the unique-listener field of status().
         */
        final Map<String, Integer> addresses = new HashMap<String, Integer>();
        int current, peak;

        Station(String name, String[] titles, byte[][] tracks) {
            this.name = name;
            this.titles = titles;
            ends = new int[tracks.length];
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i < tracks.length; i++) {
                all.write(tracks[i], 0, tracks[i].length);
                ends[i] = all.size();
            }
            loop = all.toByteArray();
        }

        int position() {
            // Elapsed milliseconds times 8000 bytes per second over 1000, wrapped to the loop:
            // after 10 s on Stub Radio One, 80000 % 56000 = 24000, inside the first track.
            return (int) ((System.currentTimeMillis() - start) * (RATE * CHANNELS * BITS / 8) / 1000 % loop.length);
        }

        /**
         * A refused join changes nothing; an accepted one must be matched by exactly one leave()
         * with the same address.
         */
        synchronized boolean join(String address) {
            if (current >= max) {
                return false;
            }
            // peak only ever rises, so it records the most listeners at once since start.
            peak = Math.max(peak, ++current);
            Integer n = addresses.get(address);
            addresses.put(address, n == null ? 1 : n + 1);
            return true;
        }

        /**
         * Precondition: join(address) succeeded earlier, so the address has a count; stream()
         * calls this only in the finally after a successful join.
         */
        synchronized void leave(String address) {
            current--;
            int n = addresses.get(address);
            if (n == 1) {
                addresses.remove(address);
            } else {
                addresses.put(address, n - 1);
            }
        }

        synchronized String status() {
            // position() is below loop.length, which equals the last entry of ends, so the walk
            // stops at the track playing now and never runs past the array.
            int pos = position(), track = 0;
            while (pos >= ends[track]) {
                track++;
            }
            // The second field reads 1 until stop() clears running.
            return current + "," + (running ? 1 : 0) + "," + peak + "," + max + "," + addresses.size() + ","
                    + RATE * CHANNELS * BITS / 1000 + "," + titles[track];
        }
    }

    /**
     * Keyed by request path; serve() looks up the exact path here.
     */
    final Map<String, Held> files = new LinkedHashMap<String, Held>();
    final Map<String, String[]> channels = new LinkedHashMap<String, String[]>(); // folder -> title, author, description
    /**
     * Keyed by port; a hit in serve() makes every path other than /7.html an endless stream.
     */
    final Map<Integer, Station> stations = new HashMap<Integer, Station>();
    /**
     * Kept so stop() can close them, which makes the blocked accept() calls throw and their
     * threads return.
     */
    final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    /**
     * Open connections, guarded by synchronizing on this set, so stop() can cut off streams and
     * slow downloads still being written.
     */
    final Set<Socket> clients = new HashSet<Socket>();
    /**
     * Volatile because the send, stream and accept loops read it on other threads.
     */
    volatile boolean running = true;

    private StubServer() {
        channels.put("podcast30205", new String[] {"Tone Talk", "Ada Sine", "Weekly talk about pure tones."});
        hold("/podcast30205/tuning-up.wav", "Tuning Up", "Ada Sine", "Why every band starts at 440 Hz.", 0, tone(440, 3));
        hold("/podcast30205/low-notes.wav", "Low Notes", "Ada Sine", "A walk through the bass: 220 Hz.", 7, tone(220, 4));
        hold("/podcast30205/high-notes.wav", "High Notes, Part 1", "Ada Sine", "Up to 880 Hz & back.", 14, tone(880, 2));
        channels.put("podcast30206", new String[] {"Beep Hour", "Bo Square", "Short beeps, explained."});
        hold("/podcast30206/first-beep.wav", "First Beep", "Bo Square", "Where it all began.", 3, tone(523, 2));
        hold("/podcast30206/second-beep.wav", "Second Beep", "Bo Square", "It came back <louder>.", 10, tone(659, 3));
        // The /slow folder has no entry in channels, so this file is served by path but listed in
        // no feed.
        hold("/slow/slow.wav", "Slow Tone", "Stub Server", "A long tone sent slowly.", 0, tone(330, 20));
        stations.put(STATION1_PORT, new Station("Stub Radio One", new String[] {"Ada Sine - Concert A", "The Testers - Hello, World"},
                new byte[][] {tone(440, 4), tone(554, 3)}));
        stations.put(STATION2_PORT, new Station("Stub Radio Two", new String[] {"Bo Square - Low Hum", "Bo Square - High Whistle"},
                new byte[][] {tone(196, 3), tone(988, 3)}));
    }

    void hold(String path, String title, String author, String description, int day, byte[] pcm) {
        // day * DAY is computed as a long, so day 7 is stamped exactly one week after
        // FIRST_EPISODE.
        files.put(path, new Held(path, title, author, description, FIRST_EPISODE + day * DAY, pcm));
    }

    /** Starts all four servers on 127.0.0.1 (ports 18000-18003). */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        try {
            for (int port : new int[] {PODCAST_PORT, STATION1_PORT, STATION2_PORT, PLAIN_PORT}) {
                ServerSocket socket = new ServerSocket();
                // Set before bind so a quick restart can rebind a port still held in TIME_WAIT.
                socket.setReuseAddress(true);
                // Added before bind, so if bind throws, stop() still closes this socket along with
                // those already bound.
                server.listeners.add(socket);
                socket.bind(new InetSocketAddress(InetAddress.getByName(HOST), port), 50);
                // Daemon threads do not keep the JVM alive; main() stays up on its own.
                server.daemon(() -> server.accept(socket, port), "StubServer:" + port);
            }
        } catch (IOException e) {
            // Closes every socket opened so far before rethrowing, so a failed start leaves no
            // port bound.
            server.stop();
            throw e;
        }
        return server;
    }

    /** Closes the listening sockets and every open connection (streams and slow downloads end at once). */
    public void stop() {
        // Cleared first so loops end and accept() rejects a connection that arrives while sockets
        // are closing.
        running = false;
        for (ServerSocket socket : listeners) {
            close(socket);
        }
        // accept() checks running under the same lock, so a connection accepted during stop() is
        // either closed here or closed by accept() itself.
        synchronized (clients) {
            for (Socket socket : clients) {
                close(socket);
            }
            clients.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        // Ctrl+C runs stop() through the shutdown hook.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub server on " + HOST + " (Ctrl+C stops it):\n"
                + "  podcasts  http://" + HOST + ":18000/podcast30205/feed.xml  http://" + HOST + ":18000/podcast30206/feed.xml\n"
                + "  stations  http://" + HOST + ":18001/  http://" + HOST + ":18002/  (status: /7.html)\n"
                + "  plain web http://" + HOST + ":18003/");
        // Joining its own thread never returns, which keeps the process alive while the daemon
        // threads serve.
        Thread.currentThread().join();
    }

    void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    void accept(ServerSocket socket, int port) {
        while (running) {
            try {
                Socket client = socket.accept();
                synchronized (clients) {
                    if (!running) {
                        close(client);
                        return;
                    }
                    clients.add(client);
                }
                // Each connection gets its own thread because stream() can run until the client
                // leaves or stop() is called.
                daemon(() -> serve(client, port), "StubServer:" + port + " client");
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    void serve(Socket client, int port) {
        try {
            // Applies to reads only: a client that never finishes its request head gets a timeout
            // after ten seconds, caught below.
            client.setSoTimeout(10000);
            String[] lines = readHead(client.getInputStream()).split("\r?\n");
            String[] request = lines[0].split(" ");
            boolean head = request[0].equals("HEAD");
            // Query and fragment are cut off, so /podcast30205/feed.xml?x=1 matches the feed; a
            // request line without a target is treated as /.
            String path = request.length > 1 ? request[1].replaceFirst("[?#].*", "") : "/", range = null;
            for (String line : lines) {
                // Case-insensitive match; if several Range headers come, the last one wins.
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            Station station = stations.get(port);
            // Order matters: the plain port answers every path, /7.html included; a station port
            // gives its status page for /7.html and streams anything else; only the podcast port,
            // having no Station, reaches files, feeds, the page and 404.
            if (port == PLAIN_PORT) {
                send(out, "200 OK", "text/html", html("A plain web server", "<p>No stream status here: " + esc(path) + "</p>"), head, "");
            } else if (station != null && path.equals("/7.html")) {
                send(out, "200 OK", "text/html", ("<html><body>" + station.status() + "</body></html>").getBytes(StandardCharsets.UTF_8), head, "");
            } else if (station != null) {
                stream(client, out, station, head);
            } else if (files.containsKey(path)) {
                file(out, files.get(path), range, head);
            } else if (path.endsWith("/feed.xml") && channels.containsKey(path.substring(1, path.length() - 9))) {
                send(out, "200 OK", "application/rss+xml; charset=UTF-8", feed(path.substring(1, path.length() - 9)), head, "");
            } else if (path.equals("/page.html")) {
                send(out, "200 OK", "text/html", html("Podcast host", "<p>Feeds: <a href=\"/podcast30205/feed.xml\">Tone Talk</a>, "
                        + "<a href=\"/podcast30206/feed.xml\">Beep Hour</a></p>"), head, "");
            } else {
                send(out, "404 Not Found", "text/html", html("404 Not Found", "<p>" + esc(path) + "</p>"), head, "");
            }
            // Needed because closing the socket does not flush the BufferedOutputStream, so a
            // small response would otherwise never leave it.
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away, sent no request, or stop() closed the socket
        } finally {
            // Removed before closing so stop() no longer holds a socket that is already finished.
            synchronized (clients) {
                clients.remove(client);
            }
            close(client);
        }
    }

    static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        // Reads one byte at a time and turns each into one char; a head past 16384 chars, or a
        // stream that ends before a blank line, gives "no request".
        while ((c = in.read()) != -1 && head.length() < 16384) {
            head.append((char) c);
            // Accepts both CRLF and bare LF line ends; trim() then drops the closing blank line.
            if (c == '\n' && (head.toString().endsWith("\r\n\r\n") || head.toString().endsWith("\n\n"))) {
                return head.toString().trim();
            }
        }
        throw new IOException("no request");
    }

    static byte[] html(String title, String body) {
        // title and body go in unescaped; callers pass esc(path) themselves where a request path
        // appears.
        return ("<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
                + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
    }

    void send(OutputStream out, String status, String type, byte[] body, boolean head, String headers) throws IOException {
        send(out, status, type, body, 0, body.length, head, headers, 0);
    }

    /** Writes a whole response; bytesPerSecond above 0 sends the body at that pace. */
    void send(OutputStream out, String status, String type, byte[] body, int from, int length, boolean head, String headers,
            int bytesPerSecond) throws IOException {
        // Content-Length is the slice length, not the body length, so a range reply declares only
        // its bytes; each entry in headers must end with CRLF, and Connection: close lets one
        // connection carry one response.
        out.write(("HTTP/1.1 " + status + "\r\nServer: StubServer\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // Paced sends write a tenth of the rate per 100 ms (16000 gives 1600 bytes); otherwise the
        // whole slice goes in one write.
        int chunk = bytesPerSecond > 0 ? bytesPerSecond / 10 : length;
        // HEAD sends headers only; checking running on each chunk lets stop() cut a slow download
        // short.
        for (int done = 0; !head && done < length && running; done += chunk) {
            out.write(body, from + done, Math.min(chunk, length - done));
            if (bytesPerSecond > 0) {
                out.flush();
                pause(100);
            }
        }
    }

    /** A held file, whole or the one byte range asked for (bytes=a-b, a-, -n). */
    void file(OutputStream out, Held file, String range, boolean head) throws IOException {
        // Without a usable Range the whole file is sent, bytes 0 to length - 1.
        int length = file.data.length, from = 0, to = length - 1;
        String headers = "Accept-Ranges: bytes\r\nLast-Modified: " + date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", file.time) + "\r\n";
        // Only one range in the forms a-b, a- or -n is honoured; any other value, several ranges
        // included, is ignored and the full file is sent as 200.
        boolean partial = range != null && range.matches("bytes=(\\d+-\\d*|-\\d+)");
        if (partial) {
            // The limit -1 keeps the trailing empty string, so bytes=100- splits into "100" and
            // "".
            String[] ends = range.substring(6).split("-", -1);
            try {
                if (ends[0].isEmpty()) {
                    // A suffix range takes the last n bytes: on a 1000-byte file, bytes=-300 gives
                    // 700-999, and bytes=-5000 gives 0-999.
                    from = (int) Math.max(0, length - Long.parseLong(ends[1]));
                } else {
                    from = (int) Math.min(Long.parseLong(ends[0]), length);
                    // The end is capped at the last byte: bytes=100-5000 on a 1000-byte file gives
                    // 100-999.
                    to = ends[1].isEmpty() ? to : (int) Math.min(Long.parseLong(ends[1]), to);
                }
            } catch (NumberFormatException e) {
                // A number too large for a long makes from equal length, which is past to, so the
                // request gets 416.
                from = length;
            }
            // Covers a start past the end, a reversed range, and the empty suffix -0.
            if (from > to || ends[0].isEmpty() && ends[1].matches("0+")) {
                send(out, "416 Range Not Satisfiable", "text/plain", new byte[0], head, headers + "Content-Range: bytes */" + length + "\r\n");
                return;
            }
            headers += "Content-Range: bytes " + from + "-" + to + "/" + length + "\r\n";
        }
        send(out, partial ? "206 Partial Content" : "200 OK", "audio/x-wav", file.data, from, to - from + 1, head, headers,
                file.path.startsWith("/slow/") ? SLOW_BYTES_PER_SECOND : 0);
    }

    /** The endless stream: a WAV header, then the station's loop from where its clock stands, kept one second ahead. */
    void stream(Socket client, OutputStream out, Station station, boolean head) throws IOException {
        String address = client.getInetAddress().getHostAddress();
        // HEAD is answered without joining, so it neither counts as a listener nor is refused when
        // the station is full.
        if (head || !station.join(address)) {
            send(out, head ? "200 OK" : "503 Service Unavailable", "audio/x-wav", new byte[0], head, "");
            return;
        }
        try {
            // HTTP/1.0 with no Content-Length, so the body ends only when the connection closes.
            out.write(("HTTP/1.0 200 OK\r\nServer: StubServer\r\nContent-Type: audio/x-wav\r\nicy-name: " + station.name
                    + "\r\nicy-br: " + RATE * CHANNELS * BITS / 1000 + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // The header declares a data length of 0x7ffff000 but holds no samples, so the loop
            // bytes written next are its data; a null title leaves out the INFO list.
            out.write(wav(new byte[0], 0x7ffff000, null, null));
            // Starts where the station's clock stands, so this listener hears what the others
            // hear; chunk is 800 bytes, 100 ms of audio.
            int pos = station.position(), chunk = RATE * CHANNELS * BITS / 8 / 10;
            long due = System.currentTimeMillis();
            while (running) {
                for (int left = chunk; left > 0; ) {
                    // Wraps at the end of loop: at pos 55600 of 56000, 400 bytes are written, then
                    // 400 from the start.
                    int n = Math.min(left, station.loop.length - pos);
                    out.write(station.loop, pos, n);
                    pos = (pos + n) % station.loop.length;
                    left -= n;
                }
                out.flush();
                due += 100;
                // due gains 100 ms per chunk and the sleep waits until due - 1000, so the first
                // ten chunks go at once and the stream then stays about one second ahead; pause()
                // treats negative waits as zero.
                pause(due - 1000 - System.currentTimeMillis());
            }
        } finally {
            // Runs whether the client hung up, a write failed or stop() closed the socket, so the
            // station's counts drop.
            station.leave(address);
        }
    }

    /** The RSS 2.0 feed of a folder: one item per file held there, newest first. */
    byte[] feed(String folder) {
        // channel holds title, author and description, in that order.
        String[] channel = channels.get(folder);
        String base = "http://" + HOST + ":" + PODCAST_PORT;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>" + esc(channel[0]) + "</title>\n<link>" + base + "/page.html</link>\n<description>" + esc(channel[2])
                + "</description>\n<language>en</language>\n<itunes:author>" + esc(channel[1]) + "</itunes:author>\n");
        List<Held> items = new ArrayList<Held>();
        for (Held file : files.values()) {
            // The slash after the folder keeps one folder's feed from picking up a folder whose
            // name merely starts the same.
            if (file.path.startsWith("/" + folder + "/")) {
                items.add(file);
            }
        }
        // Newest first: Tone Talk lists High Notes (day 14), Low Notes (day 7), then Tuning Up
        // (day 0).
        items.sort((a, b) -> Long.compare(b.time, a.time));
        for (Held file : items) {
            xml.append("<item>\n<title>").append(esc(file.title)).append("</title>\n<description>").append(esc(file.description))
                    .append("</description>\n<pubDate>").append(date("EEE, dd MMM yyyy HH:mm:ss Z", file.time))
                    .append("</pubDate>\n<guid isPermaLink=\"true\">").append(base).append(file.path)
                    .append("</guid>\n<enclosure url=\"").append(base).append(file.path).append("\" length=\"")
                    .append(file.data.length).append("\" type=\"audio/x-wav\"/>\n<itunes:duration>")
                    .append(String.format(Locale.US, "%02d:%02d:%02d", file.seconds / 3600, file.seconds / 60 % 60, file.seconds % 60))
                    .append("</itunes:duration>\n<itunes:author>").append(esc(file.author)).append("</itunes:author>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String esc(String text) {
        // The ampersand goes first so the entities added after it are not escaped again:
        // "<louder>" becomes "&lt;louder&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String date(String pattern, long time) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and serve() threads
        // run at once; US English gives English day and month names.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /** A sine tone of 8-bit unsigned samples, faded in and out. */
    static byte[] tone(double hertz, double seconds) {
        // fade is 160 samples, 20 ms; gain rises from 0 over the first 160 samples and falls back
        // to 0 over the last 160.
        int count = (int) (RATE * seconds), fade = RATE / 50;
        byte[] pcm = new byte[count];
        for (int i = 0; i < count; i++) {
            double gain = Math.min(1, Math.min(i, count - 1 - i) / (double) fade);
            // 128 plus or minus at most 90 keeps every sample between 38 and 218, inside the
            // unsigned 8-bit range; the byte cast keeps the same bit pattern.
            pcm[i] = (byte) (128 + Math.round(90 * gain * Math.sin(2 * Math.PI * hertz * i / RATE)));
        }
        return pcm;
    }

    /** A PCM WAV file (or, for a stream, its header) with a RIFF INFO list holding title and artist when given. */
    static byte[] wav(byte[] pcm, int dataLength, String title, String artist) {
        // The INFO list is built first so its size is known for the RIFF size below.
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        if (title != null) {
            id(info, "INFO");
            chunk(info, "INAM", (title + "\0").getBytes(StandardCharsets.ISO_8859_1));
            chunk(info, "IART", (artist + "\0").getBytes(StandardCharsets.ISO_8859_1));
        }
        ByteArrayOutputStream fmt = new ByteArrayOutputStream();
        // Format 1 is uncompressed PCM; the block align written below is 1 byte per sample frame
        // here.
        le(fmt, 1, 2);
        le(fmt, CHANNELS, 2);
        le(fmt, RATE, 4);
        le(fmt, RATE * CHANNELS * BITS / 8, 4);
        le(fmt, CHANNELS * BITS / 8, 2);
        le(fmt, BITS, 2);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        id(body, "WAVE");
        chunk(body, "fmt ", fmt.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        id(file, "RIFF");
        // Counts WAVE plus fmt (28 bytes), the LIST chunk, the data header and the padded data:
        // for Tuning Up, 28 + 48 + 8 + 24000 = 24084, and the file is 8 bytes more.
        le(file, body.size() + (info.size() > 0 ? 8 + info.size() : 0) + 8 + dataLength + dataLength % 2, 4);
        file.write(body.toByteArray(), 0, body.size());
        id(file, "data");
        le(file, dataLength, 4);
        file.write(pcm, 0, pcm.length);
        // RIFF chunks start on even offsets, so an odd sample count gets one pad byte before the
        // LIST chunk.
        if (pcm.length % 2 == 1) {
            file.write(0);
        }
        if (info.size() > 0) {
            chunk(file, "LIST", info.toByteArray());
        }
        return file.toByteArray();
    }

    static void id(ByteArrayOutputStream out, String id) {
        // Writes exactly four bytes, so every id given must be four characters.
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
    }

    static void chunk(ByteArrayOutputStream out, String id, byte[] data) {
        id(out, id);
        // The declared size leaves out the pad byte added below.
        le(out, data.length, 4);
        out.write(data, 0, data.length);
        if (data.length % 2 == 1) {
            out.write(0);
        }
    }

    static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian, lowest byte first: 8000 in 4 bytes is 0x40, 0x1F, 0x00, 0x00.
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    static void pause(long millis) {
        try {
            // Negative waits become zero; an interrupt ends the sleep early and is re-flagged on
            // the thread.
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
