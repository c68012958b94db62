package com.lt.plugin.xprinter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lt.plugin.host.PluginHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.List;

/** XPrinter's actions, called by name through the stand-in host as the host app calls them. */
@RunWith(RobolectricTestRunner.class)
public class XPrinterTest {
    private static final String OK = "{\"code\":0,\"message\":\"\"}";
    private static final String FAILED = "{\"code\":2,\"message\":\"failed\"}";
    private static final String NOT_CONNECTED = "{\"code\":2,\"message\":\"没有成功连接设备\"}";
    /** An 8x1 PNG, all black. */
    private static final String BLACK_LINE = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAABCAAAAADGa7CfAAAAC0lEQVR4nGNggAIAAAkAAftSuKkAAAAASUVORK5CYII=";

    private final PluginHost host = new PluginHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private String call(String action, String params) throws Exception {
        List<String> results = host.call(action, params);
        assertEquals(action + " answers once", 1, results.size());
        return results.get(0);
    }

    private String connect(String action, String address) throws Exception {
        return call(action, "{\"address\":\"" + address + "\",\"port\":" + host.netPort + "}");
    }

    private void initAndConnect(String action, String address) throws Exception {
        assertEquals(OK, call("init", ""));
        assertEquals(OK, connect(action, address));
    }

    private static int code(String result) throws Exception {
        return new JSONObject(result).getInt("code");
    }

    /** GS v 0 for an 8-dot black line at the right of a row {@code rowBytes} wide. */
    private static String rightAlignedBlackLine(int rowBytes) {
        return String.format("1d 76 30 00 %02x 00 01 00 ", rowBytes) + "00 ".repeat(rowBytes - 1) + "ff";
    }

    @Test
    public void initBindsTheServiceOnceAndOtherActionsWaitForIt() throws Exception {
        assertEquals("{\"code\":2,\"message\":\"没有成功调用 init 初始化\"}", call("checkLinkedState", ""));
        assertEquals(OK, call("init", ""));
        assertEquals(OK, call("init", ""));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void setListenerKeepsItsCallbackOpenAndRemoveListenerAnswers() throws Exception {
        assertEquals(OK + " (kept open)", call("setListener", ""));
        assertEquals(OK, call("removeListener", ""));
    }

    @Test
    public void connectNetPortThenWriteReachesTheNetworkPrinter() throws Exception {
        initAndConnect("connectNetPort", "127.0.0.1");
        assertEquals(OK, call("write", "{\"data\":\"AQID\"}"));
        assertEquals("01 02 03", PluginHost.hex(host.netReceived(3)));
    }

    @Test
    public void connectBtPortReachesTheBluetoothPrinter() throws Exception {
        initAndConnect("connectBtPort", PluginHost.BT_ADDRESS);
        assertEquals(OK, call("write", "{\"data\":\"QlQ=\"}"));
        assertEquals("42 54", PluginHost.hex(host.btReceived()));
    }

    @Test
    public void connectUsbPortReachesTheUsbPrinter() throws Exception {
        initAndConnect("connectUsbPort", PluginHost.USB_NAME);
        assertEquals(OK, call("write", "{\"data\":\"VVNC\"}"));
        assertEquals("55 53 42", PluginHost.hex(host.usbReceived()));
    }

    @Test
    public void failedConnectsAnswerCode2() throws Exception {
        initAndConnect("connectBtPort", PluginHost.BT_ADDRESS);
        int closedPort;
        try (ServerSocket nothingListens = new ServerSocket(0)) {
            closedPort = nothingListens.getLocalPort();
        }
        assertEquals(FAILED, call("connectNetPort", "{\"address\":\"127.0.0.1\",\"port\":" + closedPort + "}"));
        assertEquals(FAILED, connect("connectBtPort", "not an address"));
        assertEquals(FAILED, connect("connectUsbPort", "/dev/bus/usb/009/009"));
        // A failed connect still closed the port that was open.
        assertEquals(FAILED, call("checkLinkedState", ""));
    }

    @Test
    public void checkLinkedStateTellsWhetherAPortIsOpen() throws Exception {
        assertEquals(OK, call("init", ""));
        assertEquals(FAILED, call("checkLinkedState", ""));
        assertEquals(OK, connect("connectBtPort", PluginHost.BT_ADDRESS));
        assertEquals(OK, call("checkLinkedState", ""));
    }

    @Test
    public void disconnectsCloseTheOpenPortAndDisconnectNetPortOnlyANetworkOne() throws Exception {
        initAndConnect("connectBtPort", PluginHost.BT_ADDRESS);
        assertEquals(FAILED, call("disconnectNetPort", ""));
        // The Bluetooth port is still open and takes writes.
        assertEquals(OK, call("write", "{\"data\":\"AQID\"}"));
        assertEquals(OK, call("disconnectCurrentPort", ""));
        assertEquals(NOT_CONNECTED, call("write", "{\"data\":\"AQID\"}"));
        assertEquals(FAILED, call("disconnectCurrentPort", ""));
        assertEquals(OK, connect("connectNetPort", "127.0.0.1"));
        assertEquals(OK, call("disconnectNetPort", ""));
        assertEquals(FAILED, call("checkLinkedState", ""));
        assertEquals(NOT_CONNECTED, call("writeSendData", "{\"datas\":[\"AQID\"]}"));
    }

    @Test
    public void getBtAvailableDeviceListsTheBondedPrinter() throws Exception {
        assertEquals(OK, call("init", ""));
        assertEquals("{\"code\":0,\"data\":[\"BT printer\\n00:11:22:33:44:55\"]}", call("getBtAvailableDevice", ""));
    }

    @Test
    public void onDiscoveryListsTheDevicesOfEachPortType() throws Exception {
        assertEquals(OK, call("init", ""));
        assertEquals("{\"code\":0,\"data\":[\"/dev/bus/usb/001/002\"]}", call("onDiscovery", "{\"portType\":\"USB\"}"));
        assertEquals("{\"code\":0,\"data\":[\"00:11:22:33:44:55\"]}", call("onDiscovery", "{\"portType\":\"Bluetooth\"}"));
        assertEquals("{\"code\":0,\"data\":[]}", call("onDiscovery", "{\"portType\":\"Ethernet\"}"));
        // Names are matched exactly: anything else is Unknown.
        assertEquals("{\"code\":0,\"data\":[]}", call("onDiscovery", "{\"portType\":\"bluetooth\"}"));
    }

    @Test
    public void writeDataByUsbNeedsNoConnect() throws Exception {
        assertEquals(OK, call("init", ""));
        assertEquals(OK, call("writeDataByUSB", "{\"datas\":[\"AQID\",\"BA==\"]}"));
        assertEquals("01 02 03 04", PluginHost.hex(host.usbReceived()));
    }

    @Test
    public void writeSendDataSendsTheItemsInOrder() throws Exception {
        initAndConnect("connectNetPort", "127.0.0.1");
        assertEquals(OK, call("writeSendData", "{\"datas\":[\"AQID\",\"BA==\",\"\"]}"));
        assertEquals("01 02 03 04", PluginHost.hex(host.netReceived(4)));
    }

    @Test
    public void writeTscBuildsTsplCommandsByName() throws Exception {
        initAndConnect("connectNetPort", "127.0.0.1");
        String expected = "SIZE 40.0 mm,30.0 mm\r\nGAP 2.0 mm,0.0 mm\r\nCLS\r\nTEXT 10,20,\"TSS24.BF2\",0,1,1,\"标签\"\r\n"
                + "BITMAP 0,0,1,1,0,\u0000\r\nPRINT 1\r\n";
        assertEquals(OK, call("writeTSC", "{\"cmds\":[{\"cmd\":\"sizeBymm\",\"arg\":[40,\"30\"]},"
                + "{\"cmd\":\"gapBymm\",\"arg\":[2,0]},{\"cmd\":\"cls\"},"
                + "{\"cmd\":\"text\",\"arg\":[10,20.7,\"TSS24.BF2\",0,1,1,\"标签\"]},"
                + "{\"cmd\":\"bitmap\",\"arg\":[0,0,0,\"" + BLACK_LINE + "\",\"Threshold\"]},"
                + "{\"cmd\":\"print\",\"arg\":[1]}]}"));
        byte[] gbk = expected.getBytes(Charset.forName("GBK"));
        assertEquals(PluginHost.hex(gbk), PluginHost.hex(host.netReceived(gbk.length)));
    }

    @Test
    public void writePosBuildsEscPosCommandsByNameWithTheTextShortcut() throws Exception {
        initAndConnect("connectNetPort", "127.0.0.1");
        String expected = "";
        String[][] writers = {{"writePos58", "48"}, {"writePos76", "64"}, {"writePos80", "72"}};
        for (String[] writer : writers) {
            assertEquals(OK, call(writer[0], "{\"cmds\":[{\"cmd\":\"initializePrinter\",\"arg\":[]},"
                    + "{\"cmd\":\"text\",\"arg\":[\"中\"]},{\"cmd\":\"printAndFeedForward\",\"arg\":[2]},"
                    + "{\"cmd\":\"printBarcode\",\"arg\":[73,\"MTIz\"]},"
                    + "{\"cmd\":\"printRasterBmp\",\"arg\":[0,\"" + BLACK_LINE + "\",\"Threshold\",\"Right\"]}]}"));
            expected += " 1b 40 d6 d0 1b 64 02 1d 6b 49 03 31 32 33 " + rightAlignedBlackLine(Integer.parseInt(writer[1]));
        }
        expected = expected.trim();
        assertEquals(expected, PluginHost.hex(host.netReceived(expected.length() / 3 + 1)));
    }

    @Test
    public void writesBeforeAConnectAnswerCode2() throws Exception {
        assertEquals(OK, call("init", ""));
        assertEquals(NOT_CONNECTED, call("write", "{\"data\":\"AQID\"}"));
        assertEquals(NOT_CONNECTED, call("writeSendData", "{\"datas\":[\"AQID\"]}"));
        assertEquals(NOT_CONNECTED, call("writeTSC", "{\"cmds\":[{\"cmd\":\"cls\"}]}"));
        assertEquals(NOT_CONNECTED, call("writePos80", "{\"cmds\":[{\"cmd\":\"initializePrinter\"}]}"));
    }

    @Test
    public void aBadCommandAnswersCode1AndSendsNothingOfItsBatch() throws Exception {
        initAndConnect("connectNetPort", "127.0.0.1");
        String first = "{\"cmd\":\"initializePrinter\"},";
        assertEquals("{\"code\":1,\"message\":\"包含 0 个参数的 cut 指令不存在，请注意区分大小写。\"}",
                call("writePos58", "{\"cmds\":[" + first + "{\"cmd\":\"cut\"}]}"));
        assertEquals("{\"code\":1,\"message\":\"包含 2 个参数的 selectAlignment 指令不存在，请注意区分大小写。\"}",
                call("writePos58", "{\"cmds\":[" + first + "{\"cmd\":\"selectAlignment\",\"arg\":[1,2]}]}"));
        // The text shortcut is for the POS writers only.
        assertEquals(1, code(call("writeTSC", "{\"cmds\":[{\"cmd\":\"cls\"},{\"cmd\":\"text\",\"arg\":[\"x\"]}]}")));
        assertEquals("{\"code\":1,\"message\":\"selectAlignment 指令的参数 x 转换为 int 出错\"}",
                call("writePos80", "{\"cmds\":[" + first + "{\"cmd\":\"selectAlignment\",\"arg\":[\"x\"]}]}"));
        assertEquals(1, code(call("writeTSC", "{\"cmds\":[{\"cmd\":\"sizeBymm\",\"arg\":[\"wide\",30]}]}")));
        assertEquals(1, code(call("writePos76", "{\"cmds\":[" + first
                + "{\"cmd\":\"printRasterBmp\",\"arg\":[0,\"not base64!\",\"Grey\",\"Left\"]}]}")));
        assertEquals("{\"code\":1,\"message\":\"指令名称不能为空\"}", call("writePos80", "{\"cmds\":[" + first + "{\"cmd\":\"\"}]}"));
        assertEquals("{\"code\":1,\"message\":\"不应存在 null 参数\"}", call("writePos80", "{\"cmds\":[" + first + "null]}"));
        assertEquals(OK, call("disconnectCurrentPort", ""));
        assertEquals(0, host.netReceived(1).length);
    }
}
