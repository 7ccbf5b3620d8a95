/*
 * Runs a USB serial link to an OBD adapter that is driven by text AT commands. A connect method
 * opens the driver's chosen port and probes the entries of the baud table with identification and
 * protocol queries until one answers. connect stops there, while connectExt then tries to raise
 * the speed through btSpeedTest. On success it hands this object to new read and write stream
 * objects, which getInputStream and getOutputStream return. The port, the baudRate and the
 * connected flag are shared state, so read and write only work after a connect method has set
 * usbSerialPort. With OBD control, each write starts a thread that queues the reply up to the
 * prompt, and read drains that queue under this object's lock.
 */
package com.cyderix.obd.usb;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class UsbSerialDevice {

    private static final String TAG = "UsbSerialMgr";
    private static final String INTENT_ACTION_GRANT_USB = "com.cyderix.obd.GRANT_USB";
    /**
     * Timeout in milliseconds passed to every port write here: 0x100 is 256 ms.
     */
    private static final int WRITE_WAIT_MILLIS = 0x100;
    /**
     * Read timeout of 16 ms. Every drain loop stops at the first read that returns no bytes, so a
     * pause in a reply longer than this ends the collection.
     */
    private static final int READ_WAIT_MILLIS = 0x10;

    /**
     * Set only by the connect methods and cleared by disconnect; connectAtBaud also clears it at
     * the start of each probe.
     */
    private boolean connected = false;
    /**
     * Index into driver.getPorts(), looked up when a connect method runs.
     */
    private int port;
    private enum UsbPermission { Unknown, Requested, Granted, Denied }
    private UsbPermission usbPermission = UsbPermission.Unknown;
    private Activity currentActivity;

    private UsbReadStream readStream = null;
    private UsbWriteStream writeStream = null;
    private UsbSerialDriver driver = null;
    private UsbDevice device;
    private UsbSerialPort usbSerialPort = null;
    private UsbDeviceConnection usbConnection = null;
    /**
     * Rate last set on the port after a successful probe or speed switch; btSpeedTest puts the
     * port back to this rate when a switch fails.
     */
    private int baudRate;
    // Baud rate and the matching "AT BRD" divisor sent to the adapter
    private baudTag[] baudRates = {
            new baudTag(38400, "69"),
            new baudTag(57600, "45"),
            new baudTag(115200, "23"),
            new baudTag(230000, "11"),
            new baudTag(500000, "08"),
            new baudTag(1000000, "04"),
            new baudTag(2000000, "02"),
            new baudTag(4000000, "01"),
            new baudTag(8000000, ""),
            new baudTag(19200, "D0"),
    };
    /**
     * Chooses how replies arrive: true means write's background threads queue whole replies; false
     * means read polls the port directly.
     */
    private boolean useOBDControl = false;
    /**
     * Filled by write's reader threads and drained by read. Both touch it only inside synchronized
     * blocks on this instance; the lambda's this is the outer object, so they share one lock.
     */
    private Queue<byte[]> queueMsgRcvOBD = new LinkedList<>();


    /**
     * Pairs a port rate with the divisor text for that rate. connectExt only tries a speed switch
     * for entries whose divisor text is longer than one character, so the 8000000 entry with empty
     * text is never used for a switch.
     */
    private class baudTag{
        int baud;
        String divX;
        baudTag(int aBaud, String aDivX)
        {baud=aBaud; divX=aDivX;}
    }


    /**
     * Leaves device and driver unset, so getDevice returns null.
     */
    public UsbSerialDevice(){
    }

    /**
     * Only stores the arguments; no USB I/O happens until connect or connectExt.
     */
    public UsbSerialDevice(UsbDevice device, UsbSerialDriver driver, int port, boolean useOBDControl) {
        this.device = device;
        this.driver = driver;
        this.port = port;
        this.useOBDControl = useOBDControl;
    }

    @Override
    public String toString() {
        // Formats the IDs as four uppercase hex digits; for example vendor 0x0403 prints as
        // "0403".
        return "UsbSerialDevice{" +
                String.format(Locale.US, "Vendor %04X, Product %04X, ", device.getVendorId(), device.getProductId()) +
                '}';
    }


    public UsbDevice getDevice(){
        // Asks the driver for its device rather than returning the device field passed to the
        // constructor.
        if (driver != null) { return driver.getDevice(); }
        return null;
    }

    public void disconnect(){
        // The flag is cleared before closing, so isConnected reports false even when a close
        // throws. Any exception, including one from an unset port, is logged; if the port close
        // throws, the connection close is skipped.
        connected = false;
        try {
            usbSerialPort.close();
            usbConnection.close();
        } catch (Exception e) {
            Log.e(TAG,"disconnection failed: " + e.getMessage());
        }
    }



    /**
     * Sets the port to the given rate and asks up to three questions, stopping at the first
     * acceptable answer. First it checks the identification reply, then the ATDP protocol name,
     * then the first character of the ATDPN protocol number. Returns the resulting connected flag
     * and leaves it set on this object.
     */
    private boolean connectAtBaud(int nextBaud) throws IOException {
        // 8 data bits, 1 stop bit, parity 0 (none) in the serial library's constants.
        usbSerialPort.setParameters(nextBaud, 8, 1, 0);
        connected = false;
        Log.d(TAG, "...  USB device[0] Connecting... at " + nextBaud);

        // Ask the adapter to identify itself
        byte[] requestBytesX = ("ATI\r").getBytes();
        Log.d(TAG, "...  USB write data...");
        usbSerialPort.write(requestBytesX, WRITE_WAIT_MILLIS);
        // A 10 ms pause gives the adapter time to start answering before the first 16 ms read.
        SystemClock.sleep(10);

        byte[] responseBytesX = new byte[4096];
        // Reads chunks into the 4096-byte buffer and appends each one until a read returns 0
        // bytes; that same pattern collects every reply in this class.
        int bytesReadX = usbSerialPort.read(responseBytesX, READ_WAIT_MILLIS);
        String responseX = new String(Arrays.copyOf(responseBytesX,bytesReadX));
        while (bytesReadX > 0){
            bytesReadX = usbSerialPort.read(responseBytesX, READ_WAIT_MILLIS);
            responseX = responseX + new String(Arrays.copyOf(responseBytesX,bytesReadX));
        }

        // Both identification substrings must appear in the collected text to accept this rate at
        // once.
        if ((responseX.contains("ELM")) && (responseX.contains("327")) ) {
            connected = true;
        } else {
            Log.d(TAG, "...  USB read info: "+ responseX);
            //Get Protocol
            requestBytesX = ("ATDP\r").getBytes();
            Log.d(TAG, "...  USB request proto...");
            usbSerialPort.write(requestBytesX, WRITE_WAIT_MILLIS);
            SystemClock.sleep(10);

            bytesReadX = usbSerialPort.read(responseBytesX, READ_WAIT_MILLIS);
            responseX = new String(Arrays.copyOf(responseBytesX,bytesReadX));
            while (bytesReadX > 0){
                bytesReadX = usbSerialPort.read(responseBytesX, READ_WAIT_MILLIS);
                responseX = responseX + new String(Arrays.copyOf(responseBytesX,bytesReadX));
            }

            int singleChar;
            // Any of these three protocol words anywhere in the reply counts as an answer at this
            // rate.
            if ((responseX.contains("AUTO")) || (responseX.contains("ISO"))  || (responseX.contains("SAE")) ) {
                connected = true;  //Known protocol
            } else {
                Log.d(TAG, "...  USB read protocol data: "+ responseX);
                //Get Protocol number
                requestBytesX = ("ATDPN\r").getBytes();
                Log.d(TAG, "...  USB request proto N...");
                usbSerialPort.write(requestBytesX, WRITE_WAIT_MILLIS);
                SystemClock.sleep(10);

                bytesReadX = usbSerialPort.read(responseBytesX, READ_WAIT_MILLIS);
                responseX = new String(Arrays.copyOf(responseBytesX,bytesReadX));
                while (bytesReadX > 0){
                    bytesReadX = usbSerialPort.read(responseBytesX, READ_WAIT_MILLIS);
                    responseX = responseX + new String(Arrays.copyOf(responseBytesX,bytesReadX));
                }
                // Picks which character to test: a reply longer than 6 characters is tested at
                // index 5, and a shorter one at index 0. For example, a 7-character reply is
                // judged by its sixth character.
                if (responseX.length() > 6)
                    singleChar = 5; //0 to 9, a, A chars
                else
                    singleChar = 0; //0 to 9, a, A chars


                Log.d(TAG, "...  USB read protocol Num: "+ responseX);
                // Accepts only 'A', 'a' or a digit '0'–'9' at the chosen index; any other
                // character leaves connected false.
                if ((responseX.charAt(singleChar) != 'A') && (responseX.charAt(singleChar) != 'a') && ((responseX.charAt(singleChar) < '0') || (responseX.charAt(singleChar) > '9'))){
                    connected = false;    //Unknown protocol
                } else {
                    connected = true;
                }
            }

        }


        return connected;
    }


    /**
     * Tries to switch the adapter's serial link to a higher baud rate using
     * "AT BRD" and stores the new rate with "AT PP 0C". On failure the adapter
     * is reset and the current baud rate is restored.
     *
     * @param nextBaud baud rate and divisor to try
     * @return true if the adapter answered at the new baud rate
     */
    private boolean btSpeedTest(baudTag nextBaud)
    {
        boolean retX = false;

        try {
            Log.i(TAG, "...  OBD PPS request info...");
            // The AT PPS reply is only logged and does not affect the outcome.
            byte[] requestBytesX = ("AT PPS\r").getBytes();
            Log.d(TAG, "...  USB write data...");
            usbSerialPort.write(requestBytesX, WRITE_WAIT_MILLIS);
            SystemClock.sleep(10);

            byte[] prsInputBuffer = new byte[4096];
            int bytesReadX = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
            String resultX = new String(Arrays.copyOf(prsInputBuffer,bytesReadX));
            while (bytesReadX > 0){
                bytesReadX = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                resultX = resultX + new String(Arrays.copyOf(prsInputBuffer,bytesReadX));
            }

            Log.i(TAG, "...  OBD PPS data: "+ resultX);

            // Sends the entry's divisor text; for the 57600 entry this is "AT BRD 45\r".
            byte[] brdrequest = ("AT BRD "+nextBaud.divX+"\r").getBytes();
            usbSerialPort.write(brdrequest,WRITE_WAIT_MILLIS);
            SystemClock.sleep(10);

            // This reply is collected at the old rate, before the port is switched below.
            int bytesRead = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
            String result = new String(Arrays.copyOf(prsInputBuffer,bytesRead));
            while (bytesRead > 0){
                bytesRead = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                result = result + new String(Arrays.copyOf(prsInputBuffer,bytesRead));
            }

            Log.i(TAG, "...  OBD BRD reply: "+ result);

            //Change Baud rate
            usbSerialPort.setParameters(nextBaud.baud, 8, 1, 0);
            // Read the adapter's reply at the new baud rate
            bytesReadX = usbSerialPort.read(prsInputBuffer, 100);
            // The first read at the new rate waits up to 100 ms instead of 16, giving the adapter
            // time to answer after the switch.
            resultX = new String(Arrays.copyOf(prsInputBuffer,bytesReadX));
            while (bytesReadX > 0){
                bytesReadX = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                resultX = resultX + new String(Arrays.copyOf(prsInputBuffer,bytesReadX));
            }
            // The switch counts as working only if the identification substrings arrive at the new
            // rate; a bare carriage return is then sent back.
            if ((resultX.contains("ELM")) && (resultX.contains("327")) ) {
                byte[] rRequest = ("\r").getBytes();
                usbSerialPort.write(rRequest,WRITE_WAIT_MILLIS);
                retX = true;
            }
            Log.i(TAG, "...  OBD BRD info: "+ resultX);

            // Even after the identification check, the protocol query must also name a known
            // protocol, or the switch is treated as failed.
            if (retX) {
                //Get Protocol
                byte[] requestBytes1X = ("ATDP\r").getBytes();
                Log.d(TAG, "...  USB request proto...");
                usbSerialPort.write(requestBytes1X, WRITE_WAIT_MILLIS);
                SystemClock.sleep(10);

                int bytesReadProto = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                String protoStr = new String(Arrays.copyOf(prsInputBuffer,bytesReadProto));
                while (bytesReadProto > 0){
                    bytesReadProto = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                    protoStr = protoStr + new String(Arrays.copyOf(prsInputBuffer,bytesReadProto));
                }

                if ((protoStr.contains("AUTO")) || (protoStr.contains("ISO"))  || (protoStr.contains("SAE")) ) {
                    retX = true;  //Known protocol
                } else { retX = false;    //Unknown protocol
                }

                Log.d(TAG, "...  USB read protocol data: "+ protoStr);
            }

            // Only a confirmed switch is saved: the divisor is written with AT PP 0C SV, enabled
            // with AT PP 0C ON, and then the adapter is reset with ATZ.
            if (retX) {
                //Store the new speed
                byte[] brdsv = ("AT PP 0C SV "+nextBaud.divX+"\r").getBytes();
                usbSerialPort.write(brdsv,WRITE_WAIT_MILLIS);

                bytesRead = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                String resultsv = new String(Arrays.copyOf(prsInputBuffer,bytesRead));
                while (bytesRead > 0){
                    bytesRead = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                    resultsv = resultsv + new String(Arrays.copyOf(prsInputBuffer,bytesRead));
                }
                Log.i(TAG, "...  OBD BRD set speed: "+ resultsv);

                //activate new speed
                byte[] brdon = ("AT PP 0C ON\r").getBytes();
                usbSerialPort.write(brdon,WRITE_WAIT_MILLIS);

                bytesRead = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                String resulton = new String(Arrays.copyOf(prsInputBuffer,bytesRead));
                while (bytesRead > 0){
                    bytesRead = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                    resulton = resulton + new String(Arrays.copyOf(prsInputBuffer,bytesRead));
                }
                Log.i(TAG, "...  OBD BRD set speed: "+ resulton);

                //reset
                byte[] requestATZ = ("ATZ"+"\r").getBytes();
                usbSerialPort.write(requestATZ,WRITE_WAIT_MILLIS);

                SystemClock.sleep(128); // Allow time for reset
                // After the 128 ms pause, the first read waits up to 512 ms for the reset banner;
                // later reads use the normal 16 ms.
                bytesRead = usbSerialPort.read(prsInputBuffer, 512);
                String result1 = new String(Arrays.copyOf(prsInputBuffer,bytesRead));
                while (bytesRead > 0){
                    bytesRead = usbSerialPort.read(prsInputBuffer, READ_WAIT_MILLIS);
                    result1 = result1 + new String(Arrays.copyOf(prsInputBuffer,bytesRead));
                }

                Log.i(TAG, "...  OBD ATZ: "+ result1);

            }

        } catch (Exception e) {
            // Any exception anywhere in the attempt is treated as a failed switch and goes to the
            // restore path below.
            e.printStackTrace();
            retX=false;
        }

        // The restore path resets the adapter, then puts the port back to baudRate, which still
        // holds the last working rate. Exceptions in this path are ignored.
        if (retX == false)  {
            Log.i(TAG, "...  OBD set speed failed, restore baud: "+ baudRate);
            //restore baud rate

            try {
                byte[] requestATZ = ("ATZ"+"\r").getBytes();
                usbSerialPort.write(requestATZ,WRITE_WAIT_MILLIS);

                byte[] inputBuffer = new byte[4096];
                SystemClock.sleep(128); // Allow time for reset
                int bytesRead = usbSerialPort.read(inputBuffer, 512);
                String result1 = new String(Arrays.copyOf(inputBuffer,bytesRead));
                while (bytesRead > 0){
                    bytesRead = usbSerialPort.read(inputBuffer, READ_WAIT_MILLIS);
                    result1 = result1 + new String(Arrays.copyOf(inputBuffer,bytesRead));
                }

                Log.i(TAG, "...  OBD ATZ: "+ result1);

                //Change Baud rate
                usbSerialPort.setParameters(baudRate, 8, 1, 0);
            }
            catch (Exception es) {}
        }

        // On success the caller stores nextBaud.baud as the new baudRate.
        return retX;
    }





    /**
     * Walks the whole table. Until a rate answers, it probes each entry with connectAtBaud; after
     * that, it tries btSpeedTest for each later entry with a divisor and a higher rate. For
     * example, if 38400 answers, it tries 57600, then 115200, and so on up to 4000000. The 8000000
     * entry has no divisor and 19200 is lower, so both are skipped. The first failed switch ends
     * the loop, keeping the last rate that worked.
     */
    public boolean connectExt(UsbDeviceConnection connect) {
        boolean retX = false;
        connected = false;
        Log.i(TAG, "... Connecting USB device ...");
        usbSerialPort = driver.getPorts().get(port);
        usbConnection = connect;
        //Open the serial port first
        try {
            // An open failure is only printed; the loop still runs, and each probe's exception is
            // caught inside the loop, which leaves connected false.
            usbSerialPort.open(usbConnection);
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (baudTag nextBaud : baudRates) {
            try {
                if (connected) {
                    //test higher baud rate
                    if ((nextBaud.divX.length() > 1) && (nextBaud.baud > baudRate)) {
                        retX = btSpeedTest(nextBaud);
                        if (retX == false)
                            break;
                        // Recorded only after a successful switch, so a later failed switch
                        // restores this rate.
                        baudRate = nextBaud.baud;
                        SystemClock.sleep(1024);
                    }
                } else {
                    retX = connectAtBaud(nextBaud.baud);
                    if (retX) {
                        connected = retX;
                        baudRate = nextBaud.baud;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"connection failed: " + e.getMessage());
                // An exception during any entry clears the flag, so the next entry is probed again
                // with connectAtBaud.
                connected = false;
            }
        } // end for (nextBaud)

        // On failure the port and connection are closed and their references cleared, and the
        // streams are left unchanged.
        if (!connected) {
            disconnect();
            usbSerialPort = null;
            usbConnection = null;
            Log.e(TAG, "connection FAILED: ");
        } else {
            readStream = new UsbReadStream(this);
            writeStream = new UsbWriteStream(this);
            Log.i(TAG, "...  USB device connected at  "+ baudRate + " baud");
        }

        return connected;
    }




    /**
     * Probes the table in order and stops at the first rate that answers, without any speed
     * switch. For example, an adapter that answers only at 115200 is found after 38400 and 57600
     * fail; 19200, the last entry, is tried only after every higher rate has failed.
     */
    public boolean connect(UsbDeviceConnection connect) {

        connected = false;
        Log.i(TAG, "... Connecting USB device ...");
        usbSerialPort = driver.getPorts().get(port);
        usbConnection = connect;
        //Open the serial port first
        try {
            usbSerialPort.open(usbConnection);
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (baudTag nextBaud : baudRates) {
            // The break at the top and the one after a success both end the search once connected
            // is true.
            try { if (connected) break;
                 connected = connectAtBaud(nextBaud.baud);
                 if (connected) {
                          baudRate = nextBaud.baud;
                          break;
                  }
            } catch (Exception e) {Log.e(TAG,"connection failed: " + e.getMessage());}
        }

        // The same outcome rules as connectExt apply: streams on success, closed and cleared port
        // and connection on failure.
        if (connected){
            readStream = new UsbReadStream(this);
            writeStream = new UsbWriteStream(this);
            Log.i(TAG, "...  USB device connected at  "+ baudRate + " baud");
        } else {
            disconnect();
            usbSerialPort = null;
            usbConnection = null;
            Log.e(TAG, "connection FAILED: ");
        }

        return connected;
    }


    /**
     * Moves received data into the read stream.
     * @return number of bytes pushed to the read stream
     */
    public int read() {
        int len = 0;
        if (useOBDControl) {
            // Take the next reply queued by the write thread
            synchronized (this) {
                byte[] pushedbuffer = queueMsgRcvOBD.poll();
                if (pushedbuffer != null) {
                    len = pushedbuffer.length;
                    readStream.pushBuffer(pushedbuffer);
                }
            }

        } else {
            try {
                byte[] tempBuffer = new byte[4*0x400];
                 len = usbSerialPort.read(tempBuffer, READ_WAIT_MILLIS);
                synchronized (this) {
                    // Only non-empty reads reach the stream, copied to exactly the bytes received.
                    if (len > 0) {
                        byte[] data = Arrays.copyOf(tempBuffer, len);
                        readStream.pushBuffer(data);
                    }
                }

            } catch (IOException e) {}

        }
        return len;
    }

    // Index of the last occurrence of the byte, or -1
    public static final int indexOf (byte where, byte[] data)
    {
        // Scans from the end, so it returns the last match; for {0x41, 0x3E, 0x42, 0x3E} and 0x3E
        // it returns 3.
        for (int i=data.length-1; i>=0; i--)
        {
            if (where == data[i])
            {return i;}
        }
        return -1;
    }

    /**
     * Writes data to the device; with OBD control a background thread
     * collects the reply up to the prompt character.
     */
    public void write(byte[] data){
        try {
            // In OBD mode, each call that writes without an exception starts its own reader
            // thread. A failed write throws before that point, so no thread starts.
            usbSerialPort.write(data, WRITE_WAIT_MILLIS);

            if (useOBDControl) {
                //Read result from OBD device until prompt character is received
                Thread t1 = new Thread(() -> {
                    try {
                        byte[] tempBuffer = new byte[4096];
                        byte[] eDataLast = new byte[0];
                        // The first poll happens on the new thread, so write returns right after
                        // starting it.
                        int len = usbSerialPort.read(tempBuffer, READ_WAIT_MILLIS);
                        // An empty poll only means the reply is still on its way: reading goes on
                        // until the prompt, which ends every reply, or until the port fails or
                        // is closed.
                        while (len >= 0) {

                            // Uses the same lock as read, so the queue is never changed while read
                            // polls it.
                            synchronized (this) {

                                byte[] eData = Arrays.copyOf(tempBuffer, len);

                                // Joins the bytes gathered so far with the new chunk, because a
                                // reply can span several reads.
                                byte[] prsdata = new byte[eDataLast.length + eData.length];
                                //fill array with data.
                                System.arraycopy(eDataLast, 0, prsdata, 0, eDataLast.length);
                                System.arraycopy(eData, 0, prsdata, eDataLast.length, eData.length);

                                // Look for the prompt character '>'
                                int indexHead = indexOf((byte) 0x3E, prsdata);
                                // The last '>' is used. The queued reply excludes the prompt and
                                // anything after it; for example, "41 0C 1A F8\r\r>" is queued
                                // without the '>'.
                                if (indexHead >= 0) {
                                    byte[] fdata = Arrays.copyOf(prsdata, indexHead);

                                    queueMsgRcvOBD.add(fdata);
                                    // The thread ends once a reply is queued.
                                    return;
                                } else {
                                    // With no prompt yet, the joined bytes become the prefix for
                                    // the next chunk.
                                    eDataLast = prsdata;
                                }

                            }

                            // The next poll runs outside the lock, so read is not blocked during
                            // the 16 ms wait.
                            len = usbSerialPort.read(tempBuffer, READ_WAIT_MILLIS);
                        }

                    } catch (IOException e) {
                    }
                }
                );
                t1.start();
            }

        } catch (IOException e) {
            Log.e(TAG,"write failed: " + e.getMessage());
        }
    }



    /**
     * Check if connected
     *
     * @return true if connected to a USB device
     */
    public boolean isConnected(){
        return connected;
    }


    /**
     * Get the Input stream of the device
     * @return InputStream
     */
    public InputStream getInputStream(){
        // Null until a connect method first succeeds.
        return readStream;
    }

    /**
     * Get the Output Stream of the device
     * @return OutputStream
     */
    public OutputStream getOutputStream(){
        // Null until a connect method first succeeds.
        return writeStream;
    }

}
