/*
 * Stand-in for the engraving board, a device that is not rebuilt here. It answers the app's
 * commands on a local TCP port in the framing that MainActivity.SendCommand expects (one command
 * per connection, see shared/board-protocol.md). It keeps the parameters written with 205 and the
 * last upload; every other reply field comes from the public fields below, which a test or the
 * command line sets. It simulates no machine.
 *
 *   java stubs/board/BoardStub.java [port] [field=value ...]
 *   e.g. java stubs/board/BoardStub.java 8888 version=10 flags=1 x=1.5 temperature=128 speedMul=1
 */
package board;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BoardStub implements Runnable {

    // info reply: chip version, power byte, estimated work time, files worked, total working time,
    // SD card, SD and file flags
    public volatile int version, power, estimatedTime, filesWorked, totalWorkingTime, sdCard, sd, file;
    // both replies: the control byte (an upload sets it too)
    public volatile int controlByte;
    // status reply: flag bits (1 power, 2 fire, 4 running), temperature 0..255, packed tool byte
    // (iteration less one, tool, type), return type
    public volatile int flags, temperature, packedTool, returnType;
    public volatile float x, y, totalTime, speedMul, workTime;
    /** Milliseconds the board waits on each connection before it reads the command. */
    public volatile int delay;

    /** Bytes 2..31 of each 205 write, by parameter number. */
    public final Map<Integer, byte[]> parameters = new ConcurrentHashMap<>();
    /** The last upload: its size, gray bytes, 32-byte trailer and checksum. */
    public volatile int width, height, checksum;
    public volatile byte[] gray, trailer;
    /** One entry per command: its code, and the parameter number where there is one. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private final ServerSocket server;

    public BoardStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    public BoardStub start() {
        Thread thread = new Thread(this, "board stub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                Thread.sleep(delay);
                serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (IOException | InterruptedException e) {
                if (!server.isClosed()) System.out.println("board: " + e);
            }
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        int code = in.readUnsignedByte();
        int number = -1;
        if (code == 205) {
            number = in.readUnsignedByte();
            byte[] value = new byte[30];
            in.readFully(value);
            parameters.put(number, value);
            log(code, number);
            out.write(0);
        } else if (code == 206) {
            number = in.readUnsignedByte();
            log(code, number);
            byte[] reply = new byte[32];
            byte[] value = parameters.get(number);
            if (value != null) System.arraycopy(value, 0, reply, 0, value.length);
            out.write(0);
            out.write(reply);
        } else if (code == 99 || code == 66 || code == 129) {
            in.readUnsignedByte();
            log(code, number);
            out.write(0);
            if (code == 99) out.write(info());
            if (code == 129) upload(in, out);
        } else {
            in.readFully(new byte[3]);
            log(code, number);
            out.write(new byte[2]);
            out.write(status());
        }
        out.flush();
    }

    private void log(int code, int number) {
        String line = number < 0 ? Integer.toString(code) : code + " " + number;
        System.out.println("board: " + line);
        commands.add(line);
    }

    /** Width, height, gray bytes and trailer, acknowledged per 1024 bytes and once at the end. */
    private void upload(DataInputStream in, OutputStream out) throws IOException {
        byte[] size = new byte[8];
        in.readFully(size);
        ByteBuffer header = ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN);
        int w = header.getInt(0), h = header.getInt(4);
        byte[] data = new byte[8 + w * h + 32];
        System.arraycopy(size, 0, data, 0, 8);
        int got = 8;
        while (got < data.length) {
            int n = Math.min(1024 - got % 1024, data.length - got);
            in.readFully(data, got, n);
            got += n;
            if (got % 1024 == 0) out.write(0);
        }
        out.write(0);
        byte[] tail = new byte[32];
        System.arraycopy(data, data.length - 32, tail, 0, 32);
        gray = Arrays.copyOfRange(data, 8, 8 + w * h);
        trailer = tail;
        width = w;
        height = h;
        checksum = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
        controlByte = (tail[28] ^ tail[29] ^ tail[30] ^ tail[31]) & 0xff;
    }

    private byte[] info() {
        ByteBuffer reply = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        reply.put(1, (byte) version).put(2, (byte) controlByte).put(3, (byte) power);
        reply.putInt(4, width).putInt(8, height).putInt(12, checksum).putInt(16, estimatedTime)
                .putInt(20, filesWorked).putInt(24, totalWorkingTime);
        reply.put(29, (byte) sdCard).put(30, (byte) sd).put(31, (byte) file);
        return reply.array();
    }

    private byte[] status() {
        ByteBuffer reply = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        reply.put(0, (byte) flags).put(2, (byte) controlByte).put(3, (byte) temperature);
        reply.putFloat(4, x).putFloat(8, y).putFloat(16, totalTime).putFloat(20, speedMul)
                .putFloat(24, workTime);
        reply.put(29, (byte) packedTool).put(30, (byte) returnType);
        return reply.array();
    }

    public static void main(String[] args) throws Exception {
        BoardStub board = new BoardStub(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        for (int i = 1; i < args.length; i++) {
            String[] option = args[i].split("=", 2);
            Field field = BoardStub.class.getField(option[0]);
            if (field.getType() == float.class) field.setFloat(board, Float.parseFloat(option[1]));
            else field.setInt(board, Integer.parseInt(option[1]));
        }
        System.out.println("board: listening on " + board.port());
        board.run();
    }
}
