/*
 * Sends one SNTP client request over UDP port 123 and returns the corrected current time in Unix
 * milliseconds. The reply is rejected with an IOException when its root delay or dispersion, mode,
 * stratum, leap indicator, round-trip delay or echoed originate time falls outside fixed limits.
 * The arrival time is the send time plus monotonic ticks elapsed, so wall-clock jumps during the
 * exchange do not skew it. The query method is synchronized, so calls on one instance run one at a
 * time.
 */
package com.netease.mpay.oversea;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {

    /**
     * The socket timeout value in milliseconds.
     */
    private static int socketTimeoutMillis = 30000;

    /**
     * The maximum acceptable root dispersion, in milliseconds.
     */
    private static float rootDispersionMax = 100;

    /**
     * The maximum delay value to allow in an NTP response, in milliseconds.
     */
    private static int serverResponseDelayMax = 750;

    /**
     * The maximum acceptable root delay, in milliseconds.
     */
    private static float rootDelayMax = 100;

    /**
     * Throws IOException for an unknown host, a 30 s receive timeout or any rejected reply; once
     * the socket is created it is closed in finally.
     */
    public synchronized long queryServerTime(String server) throws IOException {
        DatagramSocket socket = null;

        try {
            // 48 bytes is the NTP header; the reply is received into this same buffer and
            // overwrites the request.
            byte[] buffer = new byte[48];
            InetAddress address = InetAddress.getByName(server);
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // Set mode = 3 (client) and version = 3.
            // mode is in low 3 bits of first byte.
            // version is in bits 3-5 of first byte.
            writeRequestHeader(buffer);

            // Keep track of the time right before sending the request
            // requestTime is in milliseconds.
            long requestTime = System.currentTimeMillis();
            // Monotonic ticks at send time, paired with requestTime so the arrival time can be
            // derived later.
            long requestTicks = SystemClock.elapsedRealtime();
            // The server echoes this transmit timestamp back in the originate field at offset 24.
            writeTimestamp(buffer, 40, requestTime);

            socket = new DatagramSocket();
            socket.setSoTimeout(socketTimeoutMillis);
            socket.send(request);

            // Slots: 0 originate, 1 receive, 2 transmit, 3 local arrival, 4 root delay, 5 root
            // dispersion, 6 stratum, 7 arrival ticks.
            long[] ntpData = new long[8];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = ntpData[7] = SystemClock.elapsedRealtime();
            // Extract the results.
            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Example: sent at wall time 1,000 ms with a reply 90 ticks later gives responseTime
            // 1,090.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // Store raw data
            ntpData[0] = originateTime;
            ntpData[1] = receiveTime;
            ntpData[2] = transmitTime;
            ntpData[3] = responseTime;
            // Root delay and root dispersion are unsigned 16.16 fixed-point fields at offsets 4
            // and 8; byte 1 is the stratum.
            ntpData[4] = readUint32(buffer, 4);
            ntpData[5] = readUint32(buffer, 8);
            ntpData[6] = (int) buffer[1] & 0xFF;

            double delay = fixedPointToDouble(ntpData[4]);
            if (delay > rootDelayMax) {
                throw new IOException("Invalid NTP response: rootDelay > rootDelayMax");
            }

            double dispersion = fixedPointToDouble(ntpData[5]);
            if (dispersion > rootDispersionMax) {
                throw new IOException("Invalid NTP response: rootDispersion > rootDispersionMax");
            }

            // Only server (4) and broadcast (5) mode replies are accepted.
            byte mode = (byte) ((buffer[0] & 7));
            if (mode != 4 && mode != 5) {
                throw new IOException("Invalid NTP response: mode invalid");
            }

            int stratum = (int) ntpData[6];
            // Stratum must lie in 1 to 15; 0 and 16 or more are rejected.
            if (stratum < 1 || stratum > 15) {
                throw new IOException("Invalid response from NTP server: mode stratum");
            }

            // The leap indicator is the top two bits of byte 0; 3 marks an unsynchronized server
            // clock.
            byte leap = (byte) ((buffer[0] >> 6) & 3);
            if (leap == 3) {
                throw new IOException("Invalid response from NTP server: unsynchronized");
            }

            // Round trip minus server hold time. Example: originate 1000, receive 1040, transmit
            // 1045, arrival 1090 gives 90 - 5 = 85 ms, under the 750 ms limit.
            long delta = Math.abs((responseTime - originateTime) - (transmitTime - receiveTime));
            if ((double) delta >= serverResponseDelayMax) {
                throw new IOException("Invalid NTP response: delay >= serverResponseDelayMax");
            }

            // The echoed originate time must be within 10 s of the wall clock at this point.
            long elapsed = Math.abs(originateTime - System.currentTimeMillis());
            if (elapsed >= 10 * 1000) {
                throw new IOException("Invalid NTP response: time elapsed");
            }

            // Compute correct time offset
            return computeCorrectedTime(ntpData);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Arrival time plus offset. With the numbers above, the offset is (40 + (1045 - 1090)) / 2 =
     * -5 / 2, which Java truncates to -2, so this returns 1088.
     */
    private long computeCorrectedTime(long[] ntpData) {
        long offset = computeOffset(ntpData);

        return ntpData[3] + offset;
    }

    private long computeOffset(long[] ntpData) {
        return ((ntpData[1] - ntpData[0]) + (ntpData[2] - ntpData[3])) / 2;
    }

    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUint32(buffer, offset);
        long fraction = readUint32(buffer, offset + 4);

        // NTP seconds count from 1900; subtracting 2208988800 moves them to the Unix epoch, and
        // fraction * 1000 / 2^32 turns the fraction into ms, e.g. 0x80000000 gives 500.
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private void writeRequestHeader(byte[] buffer) {
        // 0x1b is binary 00011011: leap 0, version 3 and mode 3.
        buffer[0] = 0x1b;
    }

    private void writeTimestamp(byte[] buf, int offset, long time) {
        long seconds = time / 1000L;
        // Example: 1,500 ms gives 1 s plus 500 ms, and the fraction 500 * 2^32 / 1000 =
        // 0x80000000.
        long milliseconds = time - seconds * 1000L;
        seconds += 2208988800L;

        buf[offset++] = (byte) (seconds >> 24);
        buf[offset++] = (byte) (seconds >> 16);
        buf[offset++] = (byte) (seconds >> 8);
        buf[offset++] = (byte) (seconds >> 0);

        long fraction = milliseconds * 0x100000000L / 1000L;
        buf[offset++] = (byte) (fraction >> 24);
        buf[offset++] = (byte) (fraction >> 16);
        buf[offset++] = (byte) (fraction >> 8);

        // The lowest fraction byte holds a random value, not the computed one.
        buf[offset++] = (byte) (Math.random() * 255.0D);
    }

    private long readUint32(byte[] buffer, int offset) {
        byte b0 = buffer[offset + 0];
        byte b1 = buffer[offset + 1];
        byte b2 = buffer[offset + 2];
        byte b3 = buffer[offset + 3];

        // Big-endian unsigned read. Masking stops negative Java bytes from sign-extending, so 0xFF
        // reads as 255, not -1.
        return ((long) toUnsignedByte(b0) << 24) + ((long) toUnsignedByte(b1) << 16) + ((long) toUnsignedByte(b2) << 8) + toUnsignedByte(b3);
    }

    private double fixedPointToDouble(long ntpTimestamp) {
        // Turns a 16.16 value into ms: raw / 65536 s times 1000. Example: 0x00010000 (65536) gives
        // 1000 ms, over the 100 ms limits.
        return ntpTimestamp / 65.536D;
    }

    private int toUnsignedByte(byte bite) {
        return bite & 0xff;
    }
}
