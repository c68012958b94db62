package com.lt.plugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;

import com.lt.plugin.CallbackContext;
import com.lt.plugin.PluginContext;
import com.lt.plugin.xprinter.XPrinter;

import net.posprinter.service.PosprinterService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host app that loads this plug-in (no registry serves it), on Robolectric as
 * Android: it binds the printer service, calls XPrinter's actions by name from an actions file
 * and prints each result. Stand-in printers: a network one listening on 127.0.0.1 at the port of
 * the setting printer.port (9100 unless set), a bonded Bluetooth one and an attached USB one; each
 * records the bytes it receives.
 * <p>
 * {@code mvn -q test -Dtest=PluginHost -Dactions=FILE}: FILE holds one action a line, its name and
 * then an optional JSON object of params; blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    public static final String BT_ADDRESS = "00:11:22:33:44:55";
    public static final String BT_NAME = "BT printer";
    public static final String USB_NAME = "/dev/bus/usb/001/002";
    private static final long WAIT_MS = 2000;
    private static final ByteArrayOutputStream btReceived = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream usbReceived = new ByteArrayOutputStream();

    public final int netPort = Integer.getInteger("printer.port", 9100);
    private final ByteArrayOutputStream netReceived = new ByteArrayOutputStream();
    private ServerSocket netPrinter;
    private final XPrinter plugin = new XPrinter();
    private PluginContext context;

    /** The Bluetooth printer: its socket records what is written to it. */
    @Implements(BluetoothSocket.class)
    public static class RecordingBluetoothSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return btReceived;
        }
    }

    /** The USB printer: its connection records each bulk transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            usbReceived.write(buffer, offset, length);
            return length;
        }
    }

    @Before
    public void start() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        context = new PluginContext(application);
        Intent intent = new Intent(application, PosprinterService.class);
        IBinder binder = Robolectric.setupService(PosprinterService.class).onBind(intent);
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), binder);

        netPrinter = new ServerSocket();
        netPrinter.setReuseAddress(true);
        netPrinter.bind(new InetSocketAddress("127.0.0.1", netPort));
        Thread listener = new Thread(this::serveNetPrinter);
        listener.setDaemon(true);
        listener.start();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btPrinter = adapter.getRemoteDevice(BT_ADDRESS);
        shadowOf(btPrinter).setName(BT_NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(btPrinter));

        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{printerInterface});
        UsbDevice usbPrinter = new UsbDevice.Builder(USB_NAME, 0x0483, 0x5720, 0, 0, 0, "Stand-in", "USB printer",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter, true);
        btReceived.reset();
        usbReceived.reset();
    }

    @After
    public void stop() throws IOException {
        netPrinter.close();
    }

    private void serveNetPrinter() {
        byte[] buffer = new byte[4096];
        while (!netPrinter.isClosed()) {
            try (Socket client = netPrinter.accept(); InputStream in = client.getInputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    netReceived.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // The printer was stopped, or the client went away: take the next client.
            }
        }
    }

    /**
     * Calls the action by name as the host does and runs the main looper until it answers, or for
     * a short while where it does not; gives the result texts, a kept callback marked.
     */
    public List<String> call(String action, String params) throws Exception {
        Method method = XPrinter.class.getMethod(action, JSONObject.class, PluginContext.class, CallbackContext.class);
        final List<String> results = new ArrayList<>();
        CallbackContext callback = (result, keepCallback) -> results.add(result + (keepCallback ? " (kept open)" : ""));
        method.invoke(plugin, new JSONObject(params.isEmpty() ? "{}" : params), context, callback);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results;
    }

    /** What the network printer has received, once it holds {@code length} bytes or after a short wait. */
    public byte[] netReceived(int length) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (netReceived.size() < length && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return netReceived.toByteArray();
    }

    public byte[] btReceived() {
        return btReceived.toByteArray();
    }

    public byte[] usbReceived() {
        return usbReceived.toByteArray();
    }

    @Test
    public void run() throws Exception {
        System.out.println("network printer: 127.0.0.1:" + netPort);
        System.out.println("Bluetooth printer: " + BT_NAME + " " + BT_ADDRESS + " (bonded)");
        System.out.println("USB printer: " + USB_NAME + " (attached)");
        String file = System.getProperty("actions", "stubs/host/receipt.actions");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            for (String result : call(parts[0], parts.length > 1 ? parts[1] : "")) {
                System.out.println(parts[0] + " -> " + result);
            }
        }
        System.out.println("network printer received: " + hex(netReceived(Integer.MAX_VALUE)));
        System.out.println("Bluetooth printer received: " + hex(btReceived()));
        System.out.println("USB printer received: " + hex(usbReceived()));
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length == 0 ? "nothing" : "");
        for (byte b : bytes) {
            text.append(String.format("%02x ", b));
        }
        return text.toString().trim();
    }
}
