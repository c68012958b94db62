/*
 * Queues each binder request as a task on the single worker thread, which turns a thrown exception
 * into failure and posts OnSucceed or OnFailed to the main looper, so callers see outcomes in the
 * order they submitted them. The fields port and netPort are the shared state. Every connect first
 * closes whatever port is open, so a connect that fails leaves no port open. DisconnetNetPort
 * closes only when the last port opened was a network socket. Writes go to the current port,
 * except writeDataByUSB, which opens the first attached device it can open through a bulk OUT
 * endpoint for that one write and then closes it again.
 */
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.PosPrinterDev;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the printer vendor's SDK service (no registry serves it): its binder opens one
 * network, Bluetooth or USB port at a time on Android's own APIs and writes raw bytes to it.
 * Connects and writes run in order on one worker thread; each TaskCallback runs on the main thread.
 */
public class PosprinterService extends Service {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int TIMEOUT_MS = 5000;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The open port, touched only on the worker thread. */
    private OutputStream port;
    private boolean netPort;

    @Override
    public IBinder onBind(Intent intent) {
        return new PrinterBinder();
    }

    @Override
    public void onDestroy() {
        submit(null, this::close);
        worker.shutdown();
    }

    private interface Task {
        boolean run() throws Exception;
    }

    private void submit(final TaskCallback callback, final Task task) {
        worker.execute(() -> {
            boolean done;
            try {
                done = task.run();
            } catch (Exception e) {
                done = false;
            }
            if (callback != null) {
                mainHandler.post(done ? callback::OnSucceed : callback::OnFailed);
            }
        });
    }

    private boolean open(OutputStream stream, boolean net) {
        port = stream;
        netPort = net;
        return stream != null;
    }

    /** Closes the open port; false when none is. */
    private boolean close() throws IOException {
        OutputStream open = port;
        port = null;
        if (open == null) {
            return false;
        }
        open.close();
        return true;
    }

    private static boolean write(OutputStream stream, List<byte[]> data) throws IOException {
        if (stream == null) {
            return false;
        }
        for (byte[] bytes : data) {
            stream.write(bytes);
        }
        stream.flush();
        return true;
    }

    /** Opens the device and gives a stream over its first bulk OUT endpoint, or null. */
    private static OutputStream openUsb(UsbManager manager, UsbDevice device) {
        for (int i = 0; device != null && i < device.getInterfaceCount(); i++) {
            final UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                final UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK
                        || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                    continue;
                }
                final UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null || !connection.claimInterface(usbInterface, true)) {
                    return null;
                }
                return new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        write(new byte[]{(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        if (connection.bulkTransfer(endpoint, b, off, len, TIMEOUT_MS) < 0) {
                            throw new IOException("bulk transfer failed");
                        }
                    }

                    @Override
                    public void close() {
                        connection.releaseInterface(usbInterface);
                        connection.close();
                    }
                };
            }
        }
        return null;
    }

    private static Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        return devices == null ? Collections.<BluetoothDevice>emptySet() : devices;
    }

    private class PrinterBinder extends Binder implements IMyBinder {
        @Override
        public void ConnectNetPort(final String ip, final int port, TaskCallback callback) {
            submit(callback, () -> {
                close();
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
                return open(socket.getOutputStream(), true);
            });
        }

        @Override
        public void ConnectBtPort(final String address, TaskCallback callback) {
            submit(callback, () -> {
                close();
                BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
                return open(socket.getOutputStream(), false);
            });
        }

        @Override
        public void ConnectUsbPort(final Context context, final String address, TaskCallback callback) {
            submit(callback, () -> {
                close();
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                return open(openUsb(manager, manager.getDeviceList().get(address)), false);
            });
        }

        @Override
        public void CheckLinkedState(TaskCallback callback) {
            submit(callback, () -> port != null);
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            submit(callback, PosprinterService.this::close);
        }

        @Override
        public void DisconnetNetPort(TaskCallback callback) {
            submit(callback, () -> netPort && close());
        }

        @Override
        public void Write(final byte[] data, TaskCallback callback) {
            submit(callback, () -> write(port, Collections.singletonList(data)));
        }

        @Override
        public void WriteSendData(TaskCallback callback, final ProcessData data) {
            submit(callback, () -> write(port, data.processDataBeforeSend()));
        }

        @Override
        public void writeDataByUSB(TaskCallback callback, final ProcessData data) {
            submit(callback, () -> {
                UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                for (UsbDevice device : manager.getDeviceList().values()) {
                    OutputStream usb = openUsb(manager, device);
                    if (usb != null) {
                        try {
                            return write(usb, data.processDataBeforeSend());
                        } finally {
                            usb.close();
                        }
                    }
                }
                return false;
            });
        }

        @Override
        public List<String> getBtAvailableDevice() {
            List<String> devices = new ArrayList<>();
            for (BluetoothDevice device : bondedDevices()) {
                devices.add(device.getName() + "\n" + device.getAddress());
            }
            return devices;
        }

        @Override
        public List<String> OnDiscovery(PosPrinterDev.PortType type, Context context) {
            List<String> devices = new ArrayList<>();
            if (type == PosPrinterDev.PortType.USB) {
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                devices.addAll(manager.getDeviceList().keySet());
            } else if (type == PosPrinterDev.PortType.Bluetooth) {
                for (BluetoothDevice device : bondedDevices()) {
                    devices.add(device.getAddress());
                }
            }
            return devices;
        }
    }
}
