/*
 * Manages a Bluetooth RFCOMM connection to a printer described by a PrinterDevices object, and
 * implements PortManager's open, close, write, read and query operations over it. openPort
 * connects the socket, takes its streams, reports the outcome to the CallbackListener on the UI
 * thread and then starts a ReadThread. The ReadThread appends each received chunk to receiveBuffer
 * while holding lock and calls notifyAll. The query methods (model, status, key, power, UUID)
 * clear receiveBuffer, write a request and wait on lock for two or three seconds. When no
 * ReadThread exists, they instead poll inputStream directly every 100 ms.
 */
package com.mitara.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.mitara.bean.PrinterDevices;
import com.mitara.utils.CallbackListener;

import helper.PrinterCommand;
import helper.Logger;
import helper.StatusParser;
import helper.ByteUtils;
import helper.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class BluetoothPrinterPort extends PortManager {

    public final static String TAG="";

    public CallbackListener listener;

    public BluetoothAdapter adapter=null;

    public UUID sppUuid;

    public BluetoothDevice device;

    public String macAddress;

    public BluetoothSocket socket;

    /**
     * Count from the most recent stream read, or -1 when none happened; both readData and
     * ReadThread overwrite it.
     */
    public int readLength=-1;

    /**
     * Maintained only by addListener and removeListener; every callback in this class goes through
     * the single listener field instead.
     */
    public List<CallbackListener> listeners=new ArrayList<CallbackListener>();

    public PrinterCommand command=null;

  /**
   * Reused by ReadThread for every read, so one chunk holds at most 128 bytes.
   */
  public byte[] buffer = new byte[128];

    /**
     * Set true only after socket.connect succeeds in openPort; set false by closePort and by any
     * read or write IOException.
     */
    public boolean connected=false;

  /**
   * Selects between a secure and an insecure RFCOMM socket in openPort.
   */
  public boolean safety=false;

  public ReadThread readThread=null;

  /**
   * Guards receiveBuffer; query methods wait on it and ReadThread notifies it after each appended
   * chunk.
   */
  public final Object lock = new Object();


  /**
   * Cleared by closePort; openPort, applyCommand and the constructor dereference it without a null
   * check.
   */
  public PrinterDevices printerDevices=null;

  // Collects the bytes delivered by the read thread
  public ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();

  @Override
  public String getPrinterModel(PrinterCommand command) throws IOException {
    // A null command returns an empty string without touching the connection, unlike the null
    // returned when no reply arrives.
    if (command==null){
      return "";
    }
    // Clearing before the request is sent keeps leftover bytes from earlier traffic out of this
    // reply.
    synchronized (this.lock) {
      if (this.receiveBuffer.size() > 0) {
        this.receiveBuffer.reset();
      }
    }
    byte[] request;
    // Values not listed here, such as ZPL, send nothing but still wait out the full deadline.
    switch (command){
      case CPCL:
        request=new byte[]{};
        writeDataImmediately(request);
        break;
      case ESC:
        request=new byte[]{};
        writeDataImmediately(request);
        break;
      case TSC:
        request=new byte[]{};
        writeDataImmediately(request);
        break;
    }
    long expiry = SystemClock.elapsedRealtime() + 2000L;
    // With a reader, the loop checks only the clock, so it always waits the whole 2000 ms and
    // collects every chunk in that time; a reply that arrives at 300 ms is still returned at about
    // 2000 ms.
    if (this.readThread!=null){
        synchronized (this.lock) {
            while (expiry > SystemClock.elapsedRealtime()) {
                try {
                    this.lock.wait(500L);
                } catch (InterruptedException ignored) {

                }
            }
        }
    }else{
      // The polling path sizes a local array from the first available count and reuses it for
      // later reads; it never writes receiveBuffer.
      byte[] bs = null;
      do {
          if (this.inputStream != null && this.inputStream.available() > 0) {
              if (bs==null){
                  bs=new byte[this.inputStream.available()];
              }
              this.inputStream.read(bs);
          }
          try {
              Thread.sleep(100);
          } catch (InterruptedException ignored) {
          }
      } while (expiry > SystemClock.elapsedRealtime());
    }
    // The reply is decoded with the platform default charset; null means nothing reached
    // receiveBuffer before the deadline.
    if (this.receiveBuffer!=null && this.receiveBuffer.size() > 0){
        Logger.log("model length"+this.receiveBuffer.size());
        return this.receiveBuffer.toString();
    }
    return null;
  }

  @Override
  public int getPrinterStatus(PrinterCommand command) throws IOException {
    if (command==null){
      return -1;
    }

    synchronized (this.lock) {
      if (this.receiveBuffer.size() > 0) {
        this.receiveBuffer.reset();
      }
    }
    byte[] request;
    switch (command){
      case CPCL: 
        request=new byte[]{};
        writeDataImmediately(request);
        break;
      case ESC: 
        request=new byte[]{};
        writeDataImmediately(request);
        break;
      case TSC:
        request=new byte[]{};
        writeDataImmediately(request);
        break;
      // The ZPL request is the byte encoding of a string, unlike the byte-array requests above.
      case ZPL:
        request="".getBytes();
        writeDataImmediately(request);
        break;
    }

    long expiry = SystemClock.elapsedRealtime() + 2000L;
    int ret=0;
    byte[] bs = null;
    // Polling stops after the first read that returns bytes, so bs holds only what was available
    // at that moment and may be a partial reply.
    if (this.readThread==null){
      do {
        if (this.inputStream != null && this.inputStream.available() > 0) {
          if (bs==null){
            bs=new byte[this.inputStream.available()];
          }
          ret =this.inputStream.read(bs);
        }
        if (ret>0){
          break;
        }
        try {
          Thread.sleep(100L);
        } catch (InterruptedException ignored) {

        }
      } while (expiry > SystemClock.elapsedRealtime());
    }else{
      synchronized (this.lock) {
        // ZPL waits the full deadline to gather a reply that may come in several chunks; other
        // commands stop as soon as the first chunk is buffered.
        if (command==PrinterCommand.ZPL){
          while (expiry > SystemClock.elapsedRealtime()) {
            try {
              this.lock.wait(1000L);
            } catch (InterruptedException ignored) {

            }
          }
        }else{
          while ((this.receiveBuffer.size()==0) && expiry > SystemClock.elapsedRealtime()) {
            try {
              this.lock.wait(500L);
            } catch (InterruptedException ignored) {

            }
          }
        }
          // The snapshot is taken while still holding lock, so ReadThread cannot append halfway
          // through the copy.
          if (this.receiveBuffer != null && this.receiveBuffer.size() > 0) {
              ret = this.receiveBuffer.size();
              bs = this.receiveBuffer.toByteArray();
          }
      }
    }
    // StatusParser turns the raw bytes into a status code for the given command; -1 means no bytes
    // arrived within 2000 ms.
    if (ret>0){
      return StatusParser.parse(bs,command);
    }
    return -1;
  }

  @Override
  public PrinterCommand getCommand() {
    return this.command;
  }

    @Override
  public void setCommand(PrinterCommand command) {
    this.command = command;
  }

  public void removeListener(CallbackListener listener) {
        this.listeners.remove(listener);
    }

    public static String getTag() {
        return TAG;
    }


    /**
     * Cuts the bitmap into horizontal strips of splitSize rows plus a shorter last strip. For
     * example, height 250 and splitSize 100 give strips at rows 0 and 100 of 100 rows each, then
     * one of 50 rows at row 200. A splitSize of zero throws ArithmeticException from the modulo.
     */
    public static List<Bitmap> splitBitmap(Bitmap bitmapSource, int splitSize) {
        List<Bitmap> result = new ArrayList<>();
        int cropSize = bitmapSource.getHeight() % splitSize;
        for (int i = 0; i < bitmapSource.getHeight() - bitmapSource.getHeight() % splitSize; i += splitSize) {
            result.add(cropBitmap(bitmapSource, i, splitSize));
        }
        if (cropSize > 0) {
            result.add(cropBitmap(bitmapSource, bitmapSource.getHeight() - bitmapSource.getHeight() % splitSize, bitmapSource.getHeight() % splitSize));
        }
        return result;
    }

    public void addListener(CallbackListener callbackListener) {
        this.listeners.add(callbackListener);
    }

    /**
     * Returns a full-width strip starting at startY; startY + height must lie within the bitmap,
     * or createBitmap throws IllegalArgumentException.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int startY, int height) {
        int width = bitmap.getWidth();
        int bitHeight = bitmap.getHeight();

        Log.e(String.valueOf(width),String.valueOf(bitHeight));
        return Bitmap.createBitmap(bitmap, 0, startY, width, height, null, false);
    }

  /**
   * Posts onFailure on the UI thread; the message is dropped when no listener is set.
   */
  private void notifyFailure(final String message) {
    if (this.listener != null) {
        ThreadUtils.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            listener.onFailure(message);
          }
        });
    }
  }

  /**
   * Stores the command on both this port and printerDevices, then posts onSuccess with the device;
   * printerDevices must be non-null.
   */
  private void applyCommand(PrinterCommand command) {
    this.command = command;
    this.printerDevices.setCommand(command);
    if (this.listener != null) {
        ThreadUtils.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            listener.onSuccess(printerDevices);
          }
        });
    }
  }

  /**
   * Copies the connection settings from the device. The value from getIp is parsed as the UUID of
   * the RFCOMM service record, and UUID.fromString throws IllegalArgumentException when it is not
   * a valid UUID. A null argument leaves every field at its default.
   */
  public BluetoothPrinterPort(PrinterDevices printerDevices) {
    if (printerDevices != null) {
       this.printerDevices=printerDevices;
        this.macAddress=printerDevices.getMacAddress();
        this.listener=printerDevices.getCallbackListener();
        this.command=printerDevices.getCommand();
       this.safety=printerDevices.isSafety();
       this.sppUuid=UUID.fromString(printerDevices.getIp());
    }
  }


  @Override
  public synchronized boolean closePort() {
    try {
      this.printerDevices=null;
      this.connected=false;
      this.command=null;
      if (adapter != null) {
         this.adapter=null;
      }
      if (this.readThread!=null){
        this.readThread.stopRunning();
        this.readThread.interrupt();
        this.readThread=null;
      }
      if (socket!=null){
        socket.close();
      }
      if (device!=null){
        device=null;
      }
      if (inputStream!=null){
        inputStream.close();
      }
      if (outputStream!=null){
        outputStream.close();
      }
      if (receiveBuffer!=null){
        receiveBuffer.close();
      }
      this.macAddress=null;
        Logger.log(TAG,"close success");
        return true;
    } catch (IOException e) {
        Logger.log(TAG,"close error"+e);
      return false;
    }
  }
  
  @Override
  public boolean getConnectStatus() {
    return connected;
  }

  @Override
  public byte[] getKey() throws IOException {
    synchronized (this.lock) {
      if (this.receiveBuffer.size() > 0) {
        this.receiveBuffer.reset();
      }
    }

    // Sends the ASCII request "READ_INFO ID" with CRLF and allows 3000 ms for the reply.
    byte[] requestUID = "READ_INFO ID\r\n".getBytes();
    writeDataImmediately(requestUID);
    long expiry = SystemClock.elapsedRealtime() + 3000L;
    int ret=0;
    // In the polling path the read only ends the wait early; the bytes are not kept, so this path
    // returns null.
    if (this.readThread==null){
      do {
        if (this.inputStream != null && this.inputStream.available() > 0) {
          byte[] bs = new byte[this.inputStream.available()];
          ret =this.inputStream.read(bs);
        }
        if (ret>0){
          break;
        }
        try {
          Thread.sleep(100L);
        } catch (InterruptedException ignored) {

        }
      } while (expiry > SystemClock.elapsedRealtime());
    }else{
      synchronized (this.lock) {
        // Returns as soon as the first chunk is buffered, so a reply split across several reads
        // may come back incomplete.
        while ((this.receiveBuffer.size()==0) && expiry > SystemClock.elapsedRealtime()) {
          try {
            this.lock.wait(500L);
          } catch (InterruptedException ignored) {

          }
        }
          if (this.receiveBuffer != null && this.receiveBuffer.size() > 0) {
              return this.receiveBuffer.toByteArray();
          }
      }
    }
    return null;
  }

  @Override
  public int getPower() throws IOException {
    synchronized (this.lock) {
      if (this.receiveBuffer != null && this.receiveBuffer.size() > 0) {
        this.receiveBuffer.reset();
      }
    }
    byte[] data = new byte[0];
    // A zero-length array writes no bytes, but the stream is still flushed.
    writeDataImmediately(data);
    long expiry = SystemClock.elapsedRealtime() + 2000L;
    byte[] bs = null;
    if (this.readThread==null){
      do {
          if (this.inputStream != null && this.inputStream.available() > 0) {
              if (bs==null){
                  bs=new byte[this.inputStream.available()];
              }
              this.inputStream.read(bs);
          }
          if (bs!=null && bs.length>0){
            break;
          }
          try {
              Thread.sleep(100L);
          } catch (InterruptedException ignored) {

          }
      } while (expiry > SystemClock.elapsedRealtime());
    }else{
      synchronized (this.lock) {
        while ((this.receiveBuffer.size()==0) && expiry > SystemClock.elapsedRealtime()) {
          try {
            this.lock.wait(500L);
          } catch (InterruptedException ignored) {

          }
        }
          if (this.receiveBuffer != null && this.receiveBuffer.size() > 0) {
              bs = this.receiveBuffer.toByteArray();
          }
      }
    }

    // ASCII digits '0'..'5' map to levels 0..5, anything else is returned as unsigned byte
    int ret = -1;
    // Only the first byte counts. For example, 0x33 gives 3, while 0xC8 gives 200 because of the
    // mask, not -56.
    if (bs!=null && bs.length>0){
        int b=bs[0];
        if (b==0x30) {
          ret = 0;
        } else if (b==0x31){
          ret=1;
        } else if (b==0x32) {
          ret = 2;
        } else if (b==0x33) {
            ret = 3;
        } else if (b==0x34) {
            ret = 4;
        } else if (b==0x35) {
            ret = 5;
        } else{
            ret=b&0xFF;
        }
    }
    return ret;
  }

  @Override
  public PrinterDevices getPrinterDevices() {
    return printerDevices;
  }

  @Override
  public byte[] getUuid() throws IOException {
      synchronized (this.lock) {
          if (this.receiveBuffer.size() > 0) {
              this.receiveBuffer.reset();
          }
      }
      byte[] data = new byte[0];
      writeDataImmediately(data);
      long expiry = SystemClock.elapsedRealtime() + 2000L;
      int ret=0;
      if (this.readThread==null){
          do {
              if (this.inputStream != null && this.inputStream.available() > 0) {
                  byte[] bs = new byte[this.inputStream.available()];
                  ret =this.inputStream.read(bs);
              }
              if (ret>0){
                  break;
              }
              try {
                  Thread.sleep(100L);
              } catch (InterruptedException ignored) {

              }
          } while (expiry > SystemClock.elapsedRealtime());
      }else{
          synchronized (this.lock) {
              while ((this.receiveBuffer.size()==0) && expiry > SystemClock.elapsedRealtime()) {
                  try {
                      this.lock.wait(500L);
                  } catch (InterruptedException ignored) {

                  }
              }
              if (this.receiveBuffer != null && this.receiveBuffer.size() > 0) {
                  return this.receiveBuffer.toByteArray();
              }
          }
      }
      return null;
  }

  @Override
  public boolean openPort() {
    Logger.log(BluetoothPrinterPort.TAG, "try to open connect printer");
    // A device without Bluetooth throws instead of returning false, unlike the other failures
    // below.
    adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      throw new RuntimeException(
          "The device does not support Bluetooth！");
    }
    // An ongoing discovery is cancelled first, since active discovery slows down an RFCOMM
    // connection.
    if (adapter.isDiscovering()) {
        adapter.cancelDiscovery();
    }

    String message ;
    if (this.adapter.isEnabled()) {
      try {
        if (listener != null) {
          ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              listener.onConnecting();
            }
          });
        }
        // An invalid MAC address, including null, reports a failure and returns false without
        // creating a socket.
        if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
           device= adapter.getRemoteDevice(macAddress);
              printerDevices.setBlueName(device.getName());
          if (safety){
            socket= device.createRfcommSocketToServiceRecord(sppUuid);
          }else{
            socket= device.createInsecureRfcommSocketToServiceRecord(sppUuid);
          }
          // connect blocks until the link is up or throws IOException, so openPort must not run on
          // the UI thread.
          socket.connect();
          this.inputStream = socket.getInputStream();
          this.outputStream = socket.getOutputStream();
           connected = true;
          // When no command is configured, ESC is assumed.
          if (command==null) {
            command= PrinterCommand.ESC;
          }
          if (listener != null) {
            if (command==null) {
              ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                listener.onCheckCommand();
                }
              });
            }else {
              applyCommand(command);
            }
          }
          // The reader starts last, so from here on the queries use the lock-wait path rather than
          // polling.
          this.readThread=new ReadThread();
          this.readThread.start();
          return true;
        }

        this.notifyFailure("Bluetooth address is invalid");
        return false;
      } catch (IOException e) {
        message = e.getMessage();
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException ignored) {
          }
        }
        this.notifyFailure(message);
        return false;
      }
    }
    message = "Bluetooth is not turned on...";
    Logger.log(BluetoothPrinterPort.TAG, message);
    this.notifyFailure(message);
    return false;
  }

  @Override
  public int readData(byte[] buffer) throws IOException {
    readLength = -1;
    if (this.socket != null && this.inputStream != null) {
      try {
        if (this.inputStream != null && this.inputStream.available() > 0) {
          readLength = this.inputStream.read(buffer);
          Logger.log(BluetoothPrinterPort.TAG, "printer data return : \t" + ByteUtils.toHexString(buffer));
        }
        return readLength;
      } catch (IOException e) {
        Log.e(BluetoothPrinterPort.TAG, "BlueDevice connection device is lost");
        this.connected = false;
        throw e;
      }
    }
    throw new IOException();
  }

  @Override
  public boolean writeDataImmediately(byte[] data) throws IOException {
      // Returns false without writing when there is no connection or no data. A write failure
      // marks the port disconnected, posts onDisconnect and rethrows.
      if (this.socket == null || this.outputStream == null || data == null) {
        return false;
      }
      try {
        this.outputStream.write(data, 0, data.length);
        this.outputStream.flush();
      } catch (IOException e) {
        Log.e(BluetoothPrinterPort.TAG, "Exception occur while sending data immediately: ", e);
        this.connected = false;
        if (this.listener != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                listener.onDisconnect();
              }
            });
        }
        throw e;
      }
      return true;
    }

  @Override
  public boolean writeDataImmediatelyVector(Vector<Byte> data) throws IOException {

    // A null argument returns false and leaves the vector untouched.
    if (this.socket == null || this.outputStream == null || data == null) {
      return false;
    }

    try {
      Log.e(BluetoothPrinterPort.TAG, "send\r\n" + data.size() + "\t" + ByteUtils.toHexString(ByteUtils.toBytes(data)));
      // The vector is converted once for logging and again here; the length written equals
      // data.size().
      this.outputStream.write(ByteUtils.toBytes(data), 0, data.size());
      this.outputStream.flush();
    } catch (IOException e) {
      Log.e(BluetoothPrinterPort.TAG, "Exception occur while sending data to printer: ", e);
      this.connected = false;
      if (this.listener != null) {
          ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            listener.onDisconnect();
            }
          });
      }
      throw e;
    }finally{
      // Runs on success and on failure, so the caller's vector is always empty after a non-null
      // call.
      data.clear();
    }
    return true;
  }

  // Reads from the socket, appends to receiveBuffer and wakes up threads waiting on the lock
  public class ReadThread extends Thread {

        public boolean running=true;

        public void stopRunning(){
            this.running=false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    if (running){
                        Logger.log(TAG,"");
                      // Blocks until bytes arrive or the stream fails. A result of 0 or -1 appends
                      // nothing, and the loop reads again.
                      readLength = inputStream.read(buffer);
                      Logger.log(TAG,"len..."+readLength);
                      if (readLength > 0) {
                        synchronized (lock) {
                          // The chunk is copied because buffer is overwritten by the next read,
                          // and the UI callback runs later.
                          final byte[] bytes = ByteUtils.copyRange(buffer, 0, readLength);
                          // Appending and notifying under the same lock lets a waiting query see
                          // whole chunks only. The 10 ms sleep below also runs while the lock is
                          // held.
                          receiveBuffer.write(bytes);
                          lock.notifyAll();
                          Thread.sleep(10L);
                          if (listener != null) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                listener.onReceive(bytes);
                              }
                            });
                          }
                        }

                      }

                    }
                } catch (Exception e) {
                    // Any exception, including the one raised when closePort closes the socket,
                    // ends the loop, marks the port disconnected and posts onDisconnect.
                    running = false;
                    connected = false;
                    if (listener  != null) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              Logger.log(TAG,"");
                              listener.onDisconnect();
                            }
                        });
                    }
                }
            }
        }
    }

}
