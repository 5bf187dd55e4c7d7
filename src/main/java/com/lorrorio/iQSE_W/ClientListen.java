/*
 * Receives UDP replies on the shared V.udpSocket in a loop and decodes them into static fields of
 * V that other code reads. Each datagram is checked and dispatched by frame shape. In normal mode,
 * checksummed frames tagged 0x11, 0x12 or 0x22 fill settings, version and live-status fields, and
 * 2- or 3-byte replies are recorded as acknowledgements. A 3-byte reply starting with ')' switches
 * V.RunUpgrade on, after which every datagram goes to the upgrade branch without a checksum check.
 * ClientSend clears V.received, V.Received and V.UpgradeReadOK after each send, and this loop sets
 * them again when a reply arrives.
 */
package com.lorrorio.iQSE_W;

import java.io.IOException;
import java.net.DatagramPacket;

class ClientListen implements Runnable {

    @Override
    public void run() {
        DatagramPacket packet;


        while (!Thread.currentThread().isInterrupted()) { //  数据侦听
            // Loops without blocking until other code assigns V.udpSocket.
            if (V.udpSocket == null)
                continue;

            // A new zeroed buffer per datagram means no bytes from an earlier packet remain;
            // receive truncates anything longer than 1024 bytes.
            byte[] msgTemp = new byte[1024];
            packet = new DatagramPacket(msgTemp, msgTemp.length);
            // RdL is reset before receive, so when receive throws it stays 0 while the loop
            // retries.
            V.RdL = 0;
            try {

                // 数据侦听

                if (V.udpSocket != null)
                    V.udpSocket.receive(packet);
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            // Sended and Received are updated for every datagram, including zero-length ones
            // skipped just below.
            V.RdL = packet.getLength();
            V.Sended = 0;
            V.Received = 100;

            if (V.RdL == 0) {
                continue;
            }

            if (!V.RunUpgrade) { //升级时不处理，正常模式才处理
                // The low 8 bits of sum equal the byte sum of bytes 2..RdL-2 mod 256, e.g. 0x10 +
                // 0x20 -> 0x30. Replies of 2 or 3 bytes carry no checksum and go to the short
                // reply branch, whatever their last byte.
                char sum = 0; // 累加和校验和
                for (int i = 2; i < V.RdL - 1; i++)
                    sum += msgTemp[i];
                if (V.RdL > 3 && (msgTemp[V.RdL - 1] & 0xff) == (sum & 0xff)) { // 校验和匹配
                    // Each handled frame ends with InData[0] set to '$', so the later branches,
                    // which require '#', skip it and a frame is decoded at most once.
                    System.arraycopy(msgTemp, 0, V.InData, 0, V.RdL);

                    // MainView.tmr1 is reset on every checksum-valid frame while connected,
                    // whether or not a branch below matches it.
                    if (V.Connected)
                        MainView.tmr1 = 0;

                    // The length check covers the highest byte read here, InData[103] at the
                    // AccessOK step.
                    if (V.InData[0] == '#' && V.InData[1] == 0x11 && V.RdL >= 104) {
                        V.dataArray[0] = 5;
                        // dataArray gets 5 in slot 0, then InData[7..102] in slots 1..96.
                        System.arraycopy(V.InData, 7, V.dataArray, 1, 96);
                        if (V.WantData != 4)
                            V.WantData = 1;

                        // Big-endian 16-bit value; e.g. 0x04,0x00 gives 1024, 30000000 / 1024 =
                        // 29296, rounded down to a multiple of 100 gives 29200. A value of 0 is
                        // skipped, which avoids division by zero and keeps the previous MinRPM.
                        int minPeriod = ((V.InData[13] & 0xff) << 8) + (V.InData[14] & 0xff);
                        if (minPeriod != 0) {
                            V.MinRPM = (30000000 / minPeriod);
                            V.MinRPM = V.MinRPM / 100;
                            V.MinRPM = V.MinRPM * 100;
                        }
                        int maxPeriod = ((V.InData[15] & 0xff) << 8) + (V.InData[16] & 0xff);
                        if (maxPeriod != 0) {
                            // Same as above but rounded down to a multiple of 50: 1024 gives
                            // 29296, then 29250.
                            V.MaxRPM = (30000000 / maxPeriod);
                            V.MaxRPM = V.MaxRPM / 50;
                            V.MaxRPM = V.MaxRPM * 50;
                        }


                        for (int i = 0; i < 5; i++) {
                            for (int j = 0; j < 10; j++) {
                                // Five rows of ten unsigned values taken from InData[31..80].
                                V.KillAllTable[i][j] = V.InData[i * 10 + j + 31] & 0xff;
                            }
                        }

                        V.manual = 0;
                        // manual becomes 1 as soon as any entry of row 0 differs from its first;
                        // if all ten are equal, only KillAll is set and KillTable keeps its old
                        // contents.
                        for (int i = 0; i < 10; i++) {
                            if (V.KillAllTable[0][0] != V.KillAllTable[0][i]) {
                                V.manual = 1;
                                break;
                            }
                        }
                        if (V.manual == 1) {
                            System.arraycopy(V.KillAllTable[0], 0, V.KillTable, 0, 10);
                        } else {
                            V.KillAll = V.KillAllTable[0][0];
                        }

                        V.Polarity = V.InData[8] & 0xff;
                        V.Thr = V.InData[9] & 0xff;
                        V.SavedADZero = V.InData[12] &0xff;

                        V.COD = V.InData[10] & 0xff;
                        V.PPR = V.InData[11] & 0xff;


                        // Bits 3 and 4 of byte 7; any value other than 2 becomes 1, so
                        // ChangedFilterType is always 1 or 2.
                        V.ChangedFilterType = (V.InData[7] >> 3) & 3;
                        if (V.ChangedFilterType != 2) V.ChangedFilterType = 1;


                        // Masking with 1 after the sign-extending shift still yields bit 7 for
                        // negative bytes.
                        V.Bypass = (V.InData[7] >> 7) & 1;
                        V.LowRPMShift = (V.InData[7] >> 2) & 1;

                        V.AccessOK = (V.InData[103] & 3);

                        // Bit 6 set gives 0; otherwise bit 5 clear gives 1 and set gives 2, e.g.
                        // 0x20 gives 2.
                        if ((V.InData[7] & 0x40) == 0x40) {
                            V.SwitchType = 0;
                        } else {
                            if ((V.InData[7] & 0x20) == 0x00) {
                                V.SwitchType = 1;
                            } else {
                                V.SwitchType = 2;
                            }
                        }


                        // Byte 87 times ten, capped at 500; e.g. 60 gives 600, then 500.
                        V.OT = (V.InData[87] &0xff) * 10;
                        if (V.OT > 500) V.OT = 500;

                        // DN is built from InData[81..86] as two three-part groups, each value
                        // below 10 padded with a zero; e.g. 1,2,3,4,5,6 gives "010203-040506-"
                        // plus V.Ver as set by the last 0x12 frame.
                        System.arraycopy(V.InData, 81, V.DN0, 0, 6);
                        V.DN = "";
                        if (V.DN0[0] < 10) V.DN += "0";
                        V.DN += V.DN0[0];

                        if (V.DN0[1] < 10) V.DN += "0";
                        V.DN += V.DN0[1];

                        if (V.DN0[2] < 10) V.DN += "0";
                        V.DN += V.DN0[2];

                        V.DN += "-";

                        if (V.DN0[3] < 10) V.DN += "0";
                        V.DN += V.DN0[3];

                        if (V.DN0[4] < 10) V.DN += "0";
                        V.DN += V.DN0[4];

                        if (V.DN0[5] < 10) V.DN += "0";
                        V.DN += V.DN0[5];

                        V.DN += "-" + V.Ver;

                        V.Invalidate = true;
                        V.InData[0] = '$';
                    }

                    // The length check covers bytes 9..22 read for MACAddress.
                    if (V.InData[0] == '#' && V.InData[1] == 0x12 && V.RdL >= 23) {
                        // ProgramVer is five characters from bytes 2..6; Ver takes only bytes 3, 5
                        // and 6.
                        V.ProgramVer = (char) (V.InData[2] & 0xff) + Character.toString((char) (V.InData[3] & 0xff))
                                + (char) (V.InData[4] & 0xff) + (char) (V.InData[5] & 0xff) + (char) (V.InData[6] & 0xff);
                        V.Ver = Character.toString((char) V.InData[3]) + (char) V.InData[5] + (char) V.InData[6];

                        // The fixed prefix is followed by 14 characters from bytes 9..22, then the
                        // whole string is upper-cased.
                        V.MACAddress = "92:";
                        for (int i=0;i<14;i++)
                            V.MACAddress += (char)(V.InData[9 + i] & 0xff);
                        V.MACAddress = V.MACAddress.toUpperCase();
                        V.InData[0] = '$';
                    }

                    if (V.InData[0] == '#' && (V.InData[1] == 0x22) && V.RdL >= 11) {

                        try {
                            // 0xFFFF gives CurrRPM 0; otherwise e.g. 0x07D0 = 2000 gives 30000000
                            // / 2000 = 15000. A period of 0 throws ArithmeticException, which is
                            // caught, leaving CurrRPM unchanged.
                            if ((V.InData[2] & 0xff) == 0xff && (V.InData[3] & 0xff) == 0xff) {
                                V.CurrRPM = 0;
                            } else {

                                V.CurrRPM = (30000000 / (((V.InData[2] & 0xff) << 8) + (V.InData[3] & 0xff)));
                            }
                        } catch (ArithmeticException ignored) {
                        }

                        V.Shifting = V.InData[6] & 0xff;

                        // SwitchType comes from the last 0x11 frame. For type 0, ADZero updates
                        // only when byte 5 is 0 or 1, while WorkADZero always updates; other types
                        // give CurrThr 1 only when byte 5 is 100.
                        if (V.SwitchType == 0) {
                            if ((V.InData[5] & 0xff) < 2) {
                                V.ADZero = (V.InData[4] &0xff);
                            }
                            V.WorkADZero = V.InData[4] & 0xff; // 实时零点
                            V.CurrThr = V.InData[5] + 1;
                        } else {
                            if (V.InData[5] == 100) {
                                V.CurrThr = 1;
                            } else {
                                V.CurrThr = 0;
                            }
                        }

                        V.AccessOK = (V.InData[7] & 3);

                        // Bit 0 is set when byte 8 is non-zero and bit 1 when byte 9 is zero; e.g.
                        // bytes 0,0 give FC 2. Invalidate is raised only for a non-zero FC.
                        V.FC = 0;
                        if (V.InData[8] != 0) V.FC |= 1;
                        if (V.InData[9] == 0) V.FC |= 2;

                        if (V.FC != 0) V.Invalidate = true;

                        V.CustomMode = (V.InData[10] & 0xff) == 138;

                        V.InData[0] = '$';
                    }
                } else { // short replies without a checksum
                    // Longer frames that fail the checksum also land here and match neither
                    // length, so they are dropped. Each 2-byte '#' reply with '2', '3', '4', 'D'
                    // or 'X' is echoed into InData as '$' plus the same character.
                    if (V.RdL == 2) {
                        if (msgTemp[0] == '#' && msgTemp[1] == '2') {
                            V.InData[0] = '$';
                            V.InData[1] = '2';
                            if (V.Connected) MainView.tmr1 = 0;
                        }
                        if (msgTemp[0] == '#' && msgTemp[1] == '3') {
                            V.InData[0] = '$';
                            V.InData[1] = '3';
                            if (V.Connected) MainView.tmr1 = 0;
                        }

                        if (msgTemp[0] == '#' && msgTemp[1] == '4') {
                            V.InData[0] = '$';
                            V.InData[1] = '4';
                            if (V.Connected) MainView.tmr1 = 0;
                        }
                        if (msgTemp[0] == '#' && msgTemp[1] == 'D') {
                            V.InData[0] = '$';
                            V.InData[1] = 'D';
                            if (V.Connected) MainView.tmr1 = 0;
                        }
                        if (msgTemp[0] == '#' && msgTemp[1] == 'X') {
                            V.InData[0] = '$';
                            V.InData[1] = 'X';
                            if (V.Connected) MainView.tmr1 = 0;
                        }
                    }

                    // A 3-byte ')' reply enters upgrade mode: 'X', 'a' or 'b' give Proctype 1 and
                    // 216, 0xe1 or 0xe2 give Proctype 2. StartUpgrade is raised only from 0 to 1,
                    // so a later stage is not reset.
                    if (V.RdL == 3) {

                        if ((msgTemp[0] == ')') && (msgTemp[1] == 'X')) {
                            V.Proctype = 1;
                            if (V.StartUpgrade == 0) V.StartUpgrade = 1;
                            V.RunUpgrade = true;
                            V.UpgradeData[0] = (byte) (0xf1);
                            V.UpgradeReadOK = true;
                            if (V.Connected) MainView.tmr1 = 0;
                        }

                        if ((msgTemp[0] == ')') && ((msgTemp[1] == 'a') || (msgTemp[1] == 'b'))) {
                            V.Proctype = 1;
                            if (V.StartUpgrade == 0) V.StartUpgrade = 1;
                            V.RunUpgrade = true;
                            V.UpgradeData[0] = (byte) (0xba);
                            V.UpgradeReadOK = true;
                            if (V.Connected) MainView.tmr1 = 0;
                        }

                        if ((msgTemp[0] == ')') && (msgTemp[1] & 0xff) == 216) {
                            V.Proctype = 2;
                            if (V.StartUpgrade == 0) V.StartUpgrade = 1;
                            V.RunUpgrade = true;
                            V.UpgradeData[0] = (byte) (0xf1);
                            V.UpgradeReadOK = true;
                            if (V.Connected) MainView.tmr1 = 0;
                        }

                        if ((msgTemp[0] == ')') && ((msgTemp[1] & 0xff) == 0xe1 || (msgTemp[1] & 0xff) == 0xe2)) {
                            V.Proctype = 2;
                            if (V.StartUpgrade == 0) V.StartUpgrade = 1;
                            V.RunUpgrade = true;
                            V.UpgradeData[0] = (byte) (0xba);
                            V.UpgradeReadOK = true;
                            if (V.Connected) MainView.tmr1 = 0;
                        }

                        // Byte 2 is stored for every 3-byte reply, even one that matched no
                        // pattern above.
                        V.UpgradeData[1] = msgTemp[2];
                    }
                }
            } // if (!V.RunUpgrade)
            else { // 升级时执行的代码
                // Upgrade mode checks neither the length nor a checksum and reads bytes 0..2 of
                // whatever arrived. RunUpgrade is not cleared anywhere in this loop.
                if ((msgTemp[0] == ')') && (msgTemp[1] == 'X')) {
                    V.Proctype = 1;
                    if (V.StartUpgrade == 0) V.StartUpgrade = 1;
                    V.UpgradeData[0] = (byte) (0xf1);
                    if (V.Connected) MainView.tmr1 = 0;
                }

                if ((msgTemp[0] == ')') && (msgTemp[1] == '[')) {
                    V.Proctype = 1;
                    V.UpgradeData[0] = (byte) (0x9c);
                    if (V.Connected) MainView.tmr1 = 0;
                }

                if ((msgTemp[0] == ')') && (msgTemp[1] == 'a')) {
                    V.Proctype = 1;
                    V.UpgradeData[0] = (byte) (0xbb);
                    if (V.Connected) MainView.tmr1 = 0;
                }

                if ((msgTemp[0] == ')') && (msgTemp[1] & 0xff) == 216) {
                    V.Proctype = 2;
                    if (V.StartUpgrade == 0) V.StartUpgrade = 1;
                    V.UpgradeData[0] = (byte) (0xf1);
                    if (V.Connected) MainView.tmr1 = 0;
                }

                if ((msgTemp[0] == ')') && (msgTemp[1] & 0xff) == 219) {
                    V.Proctype = 2;
                    V.UpgradeData[0] = (byte) (0x9c);
                    if (V.Connected) MainView.tmr1 = 0;
                }

                if ((msgTemp[0] == ')') && (msgTemp[1] &0xff) == 225) {
                    V.Proctype = 2;
                    V.UpgradeData[0] = (byte) (0xbb);
                    if (V.Connected) MainView.tmr1 = 0;
                }

                // These three assignments run for every datagram in upgrade mode, matched or not.
                V.UpgradeData[1] = msgTemp[2];
                V.UpgradeReadOK = true;
                V.received = true;
            }
        }
    }

}
