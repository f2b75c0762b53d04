package net.calmera.bookend.epubviewer.webserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import net.calmera.bookend.epubviewer.data.FileType;
import net.calmera.bookend.sdk.util.CryptUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookendlib.Logput;

/**
 * Serves the unpacked book folder to the reader page at http://127.0.0.1:&lt;port&gt;/&lt;path in the folder&gt;
 * (GET and HEAD, one thread per connection).
 * <p>
 * Protected books (KREPUB): every file of the unpacked book is stored encrypted, each file as a whole
 * with the licence key by the SDK's stream cipher ({@link CryptUtil#encrypt(byte[], byte[])}); the
 * server decrypts each file with the key the viewer got ({@link CryptUtil#decrypt(byte[], byte[])})
 * before sending it. Only the reader on this device sees the plain book.
 */
public class WebServer {
    /**
     * Maps a lower-case extension, without the dot, to its MIME type; it is filled once in the
     * static block and only read after that.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        // Flat list of pairs: each even index holds an extension and the next index holds its
        // type, so the array length must stay even or the loop below reads past the end.
        String[] types = {
            "xhtml", "application/xhtml+xml", "html", "text/html", "htm", "text/html", "xml", "application/xml",
            "opf", "application/oebps-package+xml", "ncx", "application/x-dtbncx+xml", "smil", "application/smil+xml",
            "css", "text/css", "js", "application/javascript", "svg", "image/svg+xml", "png", "image/png",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp",
            "ttf", "font/ttf", "otf", "font/otf", "woff", "font/woff", "woff2", "font/woff2",
            "mp3", "audio/mpeg", "m4a", "audio/mp4", "mp4", "video/mp4", "txt", "text/plain",
        };
        // Steps over the array two entries at a time; for example, entries 0 and 1 map "xhtml" to
        // "application/xhtml+xml".
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    private final ServerSocket mServerSocket;
    /**
     * Written through the setters and read by connection threads; volatile, so each request sees
     * the latest value without locking.
     */
    private volatile File mRootDir;
    private volatile FileType mFileType;
    private volatile byte[] mKey;

    private WebServer() {
        try {
            // Port 0 lets the system pick a free port (getPort reports it), with a backlog of 50,
            // on the loopback address only, so only this device can connect.
            mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            // Wrapped as unchecked so that createInstance callers need no try block.
            throw new IllegalStateException("cannot listen on 127.0.0.1", e);
        }
    }

    /** A server already listening on a free port of 127.0.0.1. */
    public static WebServer createInstance() {
        final WebServer server = new WebServer();
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "WebServer-" + server.getPort());
        // Daemon, so it does not keep the process alive; the thread name carries the port.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return server;
    }

    public void setRootDirPath(String rootDirPath) {
        mRootDir = new File(rootDirPath);
    }

    public void setFileType(FileType fileType) {
        mFileType = fileType;
    }

    public void setKey(byte[] key) {
        mKey = key;
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /**
     * Closing the socket makes the blocked accept throw, and the loop then ends because isClosed
     * is true; threads already serving a request finish on their own.
     */
    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            Logput.e("Ignored Exception", e);
        }
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // After stop, the exception from accept is the expected way out of the loop, so it
                // is logged only while the socket is still open.
                if (!mServerSocket.isClosed()) {
                    Logput.e("Ignored Exception", e);
                }
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // Only the request line is used; the header lines are read up to the blank line and
            // dropped. This line is null when the client closes without sending anything.
            String requestLine = reader.readLine();
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            // For example, "GET /OEBPS/ch1.xhtml HTTP/1.1" splits into method, target and version.
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            // A malformed request line, or any method other than GET or HEAD, gets a 405 with an
            // empty body.
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                respond(out, "405 Method Not Allowed", "text/plain", new byte[0], false);
                return;
            }
            // URI decodes percent escapes and drops the query, so "/OEBPS/a%20b.xhtml?x=1" becomes
            // "/OEBPS/a b.xhtml". A target URI cannot parse throws, and the connection is closed
            // with no reply.
            String path = new URI(parts[1]).getPath();
            File file = new File(mRootDir, path);
            // Canonical paths resolve ".." segments, so a file that resolves outside the root
            // folder is refused. Directories and missing files get the same 404.
            if (!file.getCanonicalPath().startsWith(mRootDir.getCanonicalPath()) || !file.isFile()) {
                Logput.v("WebServer: not found: " + path);
                respond(out, "404 Not Found", "text/plain", new byte[0], false);
                return;
            }
            // The whole file is read into memory, because decryption works on the file as one
            // block.
            byte[] data = FileUtil.readFileData(file);
            if (mFileType == FileType.KREPUB && mKey != null) {
                data = CryptUtil.decrypt(data, mKey);
            }
            // HEAD gets the same headers, including the full Content-Length, but no body.
            respond(out, "200 OK", getMimeType(file.getName()), data, parts[0].equals("HEAD"));
        } catch (Exception e) {
            // Any failure before respond ends the connection without a reply; the finally block
            // still closes the socket.
            Logput.e("Ignored Exception", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Logput.e("Ignored Exception", e);
            }
        }
    }

    /**
     * Content-Length is the length of the body as sent, after any decryption. "Connection: close"
     * matches the socket being closed after this single reply.
     */
    private static void respond(OutputStream out, String status, String mimeType, byte[] body, boolean headOnly) throws IOException {
        String header = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + mimeType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        if (!headOnly) {
            out.write(body);
        }
        out.flush();
    }

    /** The MIME type of a book file by its extension (application/octet-stream for unknown ones). */
    public static String getMimeType(String fileName) {
        // lastIndexOf gives -1 when there is no dot, so the whole name is used as the extension.
        // For example, "cover.JPG" gives "jpg", which maps to image/jpeg.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MIME_TYPES.get(ext);
        return type != null ? type : "application/octet-stream";
    }
}
