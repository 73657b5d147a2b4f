/*
 * Stand-in for a network ticket printer (no such device here): it listens on the loopback
 * interface and keeps each job it receives. It speaks both ways the app reaches a network
 * printer: an LPD job (receive-job command, control file, data file, each command line and
 * each file acknowledged by a 0 byte; the data file is the job) and raw bytes (port 9100 style:
 * everything sent until the connection closes). Taken offline, it refuses connections, as a
 * printer that is off; out of paper, its LPD queue refuses jobs (answer 1) and raw jobs are
 * dropped. text()
 * reads a job back as printed text: ESC/POS commands and raster images are left out. A customer
 * display plugged into the printer gets what is sent between ESC = 2 (display) and ESC = 1
 * (printer), a form feed clearing it; getDisplayed keeps each text that it showed, as it comes.
 */
package printer.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class LoopbackPrinter implements AutoCloseable {

    private final ServerSocket server;
    private final List<byte[]> jobs = new ArrayList<>();
    private final List<String> displayed = new ArrayList<>();
    private volatile boolean online = true;
    private volatile boolean paperOut = false;
    private final Thread acceptor;

    /** Listens on 127.0.0.1; port 0 takes a free port (see getPort). */
    public LoopbackPrinter(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "LoopbackPrinter");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
    }

    public synchronized List<byte[]> getJobs() {
        return new ArrayList<>(jobs);
    }

    /** Waits up to timeoutMs for at least count jobs. */
    public synchronized boolean awaitJobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (jobs.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public synchronized List<String> getDisplayed() {
        return new ArrayList<>(displayed);
    }

    /** Keeps each text shown on the display among the bytes from index from on; returns where the next one may start. */
    private int display(byte[] bytes, int from) {
        String s = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        int start;
        int end;
        while ((start = s.indexOf("\u001B=\u0002", from)) >= 0 && (end = s.indexOf("\u001B=\u0001", start)) > 0) {
            String text = s.substring(start + 3, end);
            text = text.substring(text.lastIndexOf('\f') + 1);
            if (!text.isEmpty()) {
                synchronized (this) {
                    displayed.add(text);
                }
            }
            from = end + 3;
        }
        return from;
    }

    private synchronized void addJob(byte[] job) {
        if (job.length > 0) {
            jobs.add(job);
            notifyAll();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                if (!online) {
                    socket.close();
                    continue;
                }
                Thread t = new Thread(() -> serve(socket), "LoopbackPrinter-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int first = in.read();
            if (first < 0) {
                return;
            }
            if (first == 0x02) {
                serveLpd(in, out);
            } else {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                job.write(first);
                byte[] buf = new byte[4096];
                int n;
                int shown = 0;
                while ((n = in.read(buf)) > 0) {
                    job.write(buf, 0, n);
                    shown = display(job.toByteArray(), shown);
                }
                if (!paperOut) {
                    addJob(job.toByteArray());
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            sb.append((char) c);
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private void serveLpd(InputStream in, OutputStream out) throws IOException {
        readLine(in);
        if (paperOut) {
            // The queue does not accept the job.
            out.write(1);
            out.flush();
            return;
        }
        out.write(0);
        out.flush();
        int sub;
        while ((sub = in.read()) >= 0) {
            String line = readLine(in);
            if (line == null) {
                return;
            }
            // Each subcommand line is acknowledged, then its file once received (RFC 1179).
            out.write(0);
            out.flush();
            int length = Integer.parseInt(line.trim().split(" ")[0]);
            byte[] content = new byte[length];
            int off = 0;
            while (off < length) {
                int n = in.read(content, off, length - off);
                if (n < 0) {
                    return;
                }
                off += n;
            }
            in.read();
            if (sub == 0x03) {
                addJob(content);
            }
            out.write(0);
            out.flush();
        }
    }

    /** The printed text of a job: ESC/POS commands and images removed, text in UTF-8 or code page 858. */
    public static String text(byte[] job) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < job.length) {
            int b = job[i] & 0xFF;
            if (b == 0x1B && i + 1 < job.length) {
                int c = job[i + 1];
                if (c == '@') {
                    i += 2;
                } else if (c == 'p') {
                    i += 5;
                } else if (c == '*') {
                    int n = (job[i + 3] & 0xFF) + (job[i + 4] & 0xFF) * 256;
                    int m = job[i + 2] == 32 || job[i + 2] == 33 ? 3 : 1;
                    i += 5 + n * m;
                } else {
                    i += 3;
                }
            } else if (b == 0x1D && i + 1 < job.length) {
                int c = job[i + 1];
                if (c == 'v' && i + 7 < job.length) {
                    int row = (job[i + 4] & 0xFF) + (job[i + 5] & 0xFF) * 256;
                    int h = (job[i + 6] & 0xFF) + (job[i + 7] & 0xFF) * 256;
                    i += 8 + row * h;
                } else if (c == 'k' && i + 3 < job.length) {
                    i += 4 + (job[i + 3] & 0xFF);
                } else {
                    i += 3;
                }
            } else if (b == '\n' || b >= 0x20) {
                text.write(b);
                i++;
            } else {
                i++;
            }
        }
        byte[] bytes = text.toByteArray();
        try {
            // UTF-8 when the bytes are valid UTF-8, code page 858 otherwise.
            return java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            Charset cs;
            try {
                cs = Charset.forName("IBM00858");
            } catch (Exception ex) {
                cs = Charset.forName("ISO-8859-1");
            }
            return new String(bytes, cs);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
