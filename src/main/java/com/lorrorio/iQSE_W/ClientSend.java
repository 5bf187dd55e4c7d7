/*
 * Polls shared fields of V and sends one pending datagram to V.serverAddr on port 10006 once
 * V.WriteOK is set and V.SdL holds a length. After each send it clears SdL, WriteOK and the reply
 * flags that ClientListen sets, so a new reply is awaited. Callers must set SdL before WriteOK: a
 * WriteOK with SdL 0 is dropped at the end of the loop.
 */
package com.lorrorio.iQSE_W;

import java.io.IOException;
import java.net.DatagramPacket;

class ClientSend implements Runnable {
    private int sendLength = 0;
    private byte[] sendBuffer = new byte[1024];

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) { //  发送数据侦听
            if (!V.WriteOK) continue;
            if (V.serverAddr == null)
                continue;

            boolean nothingToSend = true;
            // Cleared only when SdL holds a pending length.
            if (V.SdL != 0) {
                nothingToSend = false;
                sendLength = V.SdL;
            }

            // The shared V.Sd array itself is sent; a length beyond its size skips the send.
            if (V.Sd.length >= sendLength)
                sendBuffer = V.Sd;
            else
                nothingToSend = true;

            if (V.udpSocket != null && sendLength != 0 && !nothingToSend) {
                if (V.SendType == 1)
                    try {
                        // An interrupt during the 50 ms delay is restored, so the packet is still
                        // sent and the loop then ends.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                DatagramPacket packet = new DatagramPacket(sendBuffer, sendLength, V.serverAddr, 10006);
                packet.setAddress(V.serverAddr);
                packet.setPort(10006);
                try {
                    V.udpSocket.send(packet);
                } catch (IOException ignored) {
                }
                sendLength = 0;
                V.SdL = 0;
                V.WriteOK = false;
                V.received = false;
                V.Received = 0;
                V.UpgradeReadOK = false;
            }

            if (V.WriteOK && V.SdL == 0) V.WriteOK = false;
        }
    }
}
