/*
 * Exposes a point-of-sale printer service to a plugin host, replying through PluginResults with
 * code 0 for success, 1 for bad commands or service events, and 2 for missing setup or failed
 * tasks. init binds PosprinterService and keeps its binder. Every other action except the two
 * listener calls needs that binder first. The connect calls open a port and set the shared
 * connected flag on success. Most write calls also need that flag (writeDataByUSB does not). The
 * TSC and POS write calls turn named JSON commands into reflective calls on command-builder
 * classes, and the byte arrays those calls return are sent in one batch.
 */
package com.lt.plugin.xprinter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lt.plugin.ActionPlugin;
import com.lt.plugin.CallbackContext;
import com.lt.plugin.JsonUtils;
import com.lt.plugin.PluginContext;
import com.lt.plugin.PluginResults;
import com.lt.plugin.xprinter.model.BtPortParams;
import com.lt.plugin.xprinter.model.CommandRequest;
import com.lt.plugin.xprinter.model.DataPayload;
import com.lt.plugin.xprinter.model.PortConfig;
import com.lt.plugin.xprinter.model.PortTypeConfig;
import com.lt.plugin.xprinter.model.PrintDataList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterPos58;
import net.posprinter.utils.DataForSendToPrinterPos76;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.DataForSendToPrinterTSC;
import net.posprinter.utils.PosPrinterDev;
import net.posprinter.utils.StringUtils;

import org.json.JSONObject;

@SuppressWarnings("Convert2Diamond")
public class XPrinter implements ActionPlugin {
    /**
     * Stays null until onServiceConnected stores it, so failIfNotInitialized rejects every port
     * action until the binding has finished.
     */
    private IMyBinder binder;
    /**
     * Set true only by a successful connectBtPort, connectNetPort or connectUsbPort, through
     * createTaskCallback with markConnected true. Cleared by disconnectCurrentPort at once and by
     * disconnectNetPort on success. checkLinkedState never changes it.
     */
    private boolean connected = false;
    /**
     * The listener from setListener, or null when none is set; sendServiceEvent checks it to
     * choose where service events go.
     */
    private CallbackContext callback;

    //反射的缓存
    private Method[] tscMethods = null;
    /**
     * Like tscMethods, these caches are filled from getDeclaredMethods on the first call of the
     * matching write method and reused after that.
     */
    private Method[] pos58Methods = null;
    private Method[] pos76Methods = null;
    private Method[] pos80Methods = null;
    /**
     * Parameter types that writeCommands compares by identity to choose how a JSON argument is
     * converted.
     */
    private Class<?> intClass = int.class;
    private Class<?> doubleClass = double.class;
    private Class<?> bitmapClass = Bitmap.class;
    private Class<?> stringClass = String.class;
    private Class<?> bmpTypeClass = BitmapToByteData.BmpType.class;
    private Class<?> alignTypeClass = BitmapToByteData.AlignType.class;
    private Class<?> byteArrayClass = byte[].class;

    /**
     * Replaces any earlier listener. It acknowledges with code 0 and the same trailing true flag
     * that later listener events carry.
     */
    public void setListener(final JSONObject params, PluginContext context, CallbackContext callback) {
        this.callback = callback;
        PluginResults.send(0, "", callback, true);
    }

    /**
     * After this call, service events fall back to the callback of the init call that made the
     * connection.
     */
    public void removeListener(JSONObject params, PluginContext context, CallbackContext callback) {
        this.callback = null;
        PluginResults.send(0, "", callback);
    }

    /**
     * If a binder already exists, this replies with success and does not bind again. Otherwise
     * success is reported later, from onServiceConnected.
     */
    public void init(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (binder != null) {
            PluginResults.send(0, "", callback);
            return;
        }
        // Each handler below captures this init call's callback, which receives the binding
        // result.
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                //建立连接后，打印机就可以操作了
                binder = (IMyBinder) service;
                PluginResults.send(0, "", callback);
                Log.d("XPrinter", "onServiceConnected");
            }

            // This and the two handlers below report to the listener while one is set, else
            // through the callback of the init call that created this connection.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                sendServiceEvent("service disconnected", callback);
                Log.e("XPrinter", "onServiceDisconnected");
            }

            @Override
            public void onBindingDied(ComponentName name) {
                sendServiceEvent("binding died", callback);
                Log.e("XPrinter", "onBindingDied");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                sendServiceEvent("null binding", callback);
                Log.e("XPrinter", "onNullBinding");
            }
        };
        //绑定并启动服务
        Intent intent = new Intent(context, PosprinterService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. Binding is asynchronous, so
        // this method returns before any reply is sent.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @SuppressWarnings("unused")
    public void connectBtPort(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        // The request is parsed from the params JSON. A null result ends the call with no reply.
        BtPortParams request = JsonUtils.fromJson(params.toString(), BtPortParams.class);
        if (request == null) {
            return;
        }
        // Passing true means a successful connection sets connected, which then lets the write
        // calls through.
        binder.ConnectBtPort(request.address, createTaskCallback(callback, true));
    }

    @SuppressWarnings("unused")
    public void connectNetPort(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        PortConfig request = JsonUtils.fromJson(params.toString(), PortConfig.class);
        if (request == null) {
            return;
        }
        // Uses the address and port from PortConfig; success sets connected the same way as the
        // Bluetooth connection.
        binder.ConnectNetPort(request.address, request.port, createTaskCallback(callback, true));
    }

    @SuppressWarnings("unused")
    public void connectUsbPort(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        BtPortParams request = JsonUtils.fromJson(params.toString(), BtPortParams.class);
        if (request == null) {
            return;
        }
        // Reuses BtPortParams for its address field and also passes the plugin context to the
        // binder.
        binder.ConnectUsbPort(context, request.address, createTaskCallback(callback, true));
    }

    @SuppressWarnings("unused")
    public void checkLinkedState(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        // false: a successful status check reports code 0 but leaves the connected flag as it was.
        binder.CheckLinkedState(createTaskCallback(callback, false));
    }

    @SuppressWarnings("unused")
    public void disconnectCurrentPort(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        // No port is open after this, whatever the result, so writes wait for the next connect.
        connected = false;
        binder.DisconnectCurrentPort(createTaskCallback(callback, false));
    }

    @SuppressWarnings("unused")
    public void disconnectNetPort(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        // Only a network port that was closed clears the flag; another open port stays usable.
        final TaskCallback task = createTaskCallback(callback, false);
        // Wraps the shared task callback so the flag is cleared before success is reported.
        // Failure is passed through unchanged.
        binder.DisconnetNetPort(new TaskCallback() {
            @Override
            public void OnSucceed() {
                connected = false;
                task.OnSucceed();
            }

            @Override
            public void OnFailed() {
                task.OnFailed();
            }
        });
    }

    @SuppressWarnings("unused")
    public void getBtAvailableDevice(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        // Runs synchronously; the device list returned by the binder is serialized to JSON and
        // sent as the result.
        PluginResults.send(JsonUtils.toJson(binder.getBtAvailableDevice()), callback);
    }

    @SuppressWarnings("unused")
    public void onDiscovery(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        PortTypeConfig request = JsonUtils.fromJson(params.toString(), PortTypeConfig.class);
        if (request == null) {
            return;
        }

        // The match is exact and case-sensitive. Any other portType, such as "usb", stays Unknown
        // and is still passed to OnDiscovery.
        PosPrinterDev.PortType type = PosPrinterDev.PortType.Unknown;
        if ("USB".equals(request.portType)) {
            type = PosPrinterDev.PortType.USB;
        } else if ("Bluetooth".equals(request.portType)) {
            type = PosPrinterDev.PortType.Bluetooth;
        } else if ("Ethernet".equals(request.portType)) {
            type = PosPrinterDev.PortType.Ethernet;
        }
        PluginResults.send(JsonUtils.toJson(binder.OnDiscovery(type, context)), callback);
    }

    @SuppressWarnings("unused")
    public void writeDataByUSB(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        final PrintDataList printData = JsonUtils.fromJson(params.toString(), PrintDataList.class);
        if (printData == null) {
            return;
        }
        // Unlike the other write calls, this one does not check the connected flag. The binder
        // calls processDataBeforeSend to get the bytes, so the conversion runs then and not here.
        binder.writeDataByUSB(createTaskCallback(callback, false), new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                return printData.convertDatasToBytes();
            }
        });
    }

    @SuppressWarnings("unused")
    public void writeSendData(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        if (failIfNotConnected(callback)) {
            return;
        }
        PrintDataList printData = JsonUtils.fromJson(params.toString(), PrintDataList.class);
        if (printData == null) {
            return;
        }
        // Here the conversion to bytes runs right away, before the batch is handed to the binder.
        sendData(printData.convertDatasToBytes(), callback);
    }

    @SuppressWarnings("unused")
    public void write(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        if (failIfNotConnected(callback)) {
            return;
        }
        DataPayload printData = JsonUtils.fromJson(params.toString(), DataPayload.class);
        if (printData == null) {
            return;
        }
        // The raw payload goes straight to the binder, converted by JsonUtils.toBytes and not by a
        // command builder.
        binder.Write(JsonUtils.toBytes(printData.data), createTaskCallback(callback, false));
    }

    @SuppressWarnings("unused")
    public void writeTSC(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        if (failIfNotConnected(callback)) {
            return;
        }
        CommandRequest request = JsonUtils.fromJson(params.toString(), CommandRequest.class);
        // A missing or empty command list ends the call with no reply.
        if (request == null || request.cmds == null || request.cmds.size() == 0) {
            return;
        }
        if (tscMethods == null) {
            tscMethods = DataForSendToPrinterTSC.class.getDeclaredMethods();
        }
        // false turns off the text shortcut for TSC, so a "text" command must match a declared TSC
        // method.
        writeCommands(tscMethods, callback, request, false);
    }

    @SuppressWarnings("unused")
    public void writePos58(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        if (failIfNotConnected(callback)) {
            return;
        }
        CommandRequest request = JsonUtils.fromJson(params.toString(), CommandRequest.class);
        if (request == null || request.cmds == null || request.cmds.size() == 0) {
            return;
        }
        if (pos58Methods == null) {
            pos58Methods = DataForSendToPrinterPos58.class.getDeclaredMethods();
        }
        // The POS variants allow the single-argument text shortcut in writeCommands.
        writeCommands(pos58Methods, callback, request, true);
    }

    @SuppressWarnings("unused")
    public void writePos76(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        if (failIfNotConnected(callback)) {
            return;
        }
        CommandRequest request = JsonUtils.fromJson(params.toString(), CommandRequest.class);
        if (request == null || request.cmds == null || request.cmds.size() == 0) {
            return;
        }
        if (pos76Methods == null) {
            pos76Methods = DataForSendToPrinterPos76.class.getDeclaredMethods();
        }

        writeCommands(pos76Methods, callback, request, true);
    }

    @SuppressWarnings("unused")
    public void writePos80(final JSONObject params, PluginContext context, final CallbackContext callback) {
        if (failIfNotInitialized(callback)) {
            return;
        }
        if (failIfNotConnected(callback)) {
            return;
        }
        CommandRequest request = JsonUtils.fromJson(params.toString(), CommandRequest.class);
        if (request == null || request.cmds == null || request.cmds.size() == 0) {
            return;
        }
        if (pos80Methods == null) {
            pos80Methods = DataForSendToPrinterPos80.class.getDeclaredMethods();
        }
        writeCommands(pos80Methods, callback, request, true);
    }

    /**
     * 写入命令
     *
     * @param methods           可用的指令方法
     * @param callback          回调
     * @param request           请求
     * @param allowTextShortcut 为 true 时，单参数的 text 指令直接转为字节
     */
    private void writeCommands(Method[] methods, CallbackContext callback, CommandRequest request, boolean allowTextShortcut) {
        //遍历 cmds，生成待发送的数据
        List<byte[]> dataList = new ArrayList<byte[]>(request.cmds.size());
        // Any bad item aborts the whole request before anything is sent, so a batch is sent whole
        // or not at all.
        for (CommandRequest.CommandItem cmdItem : request.cmds) {
            if (cmdItem == null) {
                PluginResults.send(1, "不应存在 null 参数", callback);
                return;
            }
            if (TextUtils.isEmpty(cmdItem.cmd)) {
                PluginResults.send(1, "指令名称不能为空", callback);
                return;
            }
            // A null arg counts as zero arguments, so only zero-parameter methods can match it.
            int length = cmdItem.arg == null ? 0 : cmdItem.arg.length;
            // Example: with allowTextShortcut true, {"cmd":"text","arg":["Hi"]} becomes
            // StringUtils.strTobytes("Hi") with no reflection. With two arguments, or for TSC,
            // "text" goes through the method lookup below.
            if (allowTextShortcut && length == 1 && "text".equals(cmdItem.cmd)) {
                //text 指令直接转为字节
                dataList.add(StringUtils.strTobytes(cmdItem.arg[0].toString()));
                continue;
            }

            //查找一致的指令方法
            Method method = null;
            Class<?>[] clazzs = null;
            // The match is on exact, case-sensitive name and parameter count only, not on types.
            // If several overloads share a name and count, the first one in the getDeclaredMethods
            // array is used.
            for (Method m : methods) {
                if (!cmdItem.cmd.equals(m.getName())) {
                    continue;
                }
                // clazzs is overwritten at each name match. Once a method is chosen it holds that
                // method's types, and the check below uses method rather than clazzs.
                clazzs = m.getParameterTypes();
                if (clazzs.length != length) {
                    continue;
                }
                method = m;
                break;
            }

            //判断是否有一致的指令方法，有时候，命令完全一致，但是参数不一致，也需要报错
            if (method == null) {
                PluginResults.send(1, "包含 " + length + " 个参数的 " + cmdItem.cmd + " 指令不存在，请注意区分大小写。", callback);
                return;
            }

            //转换参数类型
            for (int p = 0; p < clazzs.length; p++) {
                Class<?> clazz = clazzs[p];
                Object arg = cmdItem.arg[p];
                try {
                    if (clazz == intClass) {
                        //处理 int 类型
                        if (arg instanceof Double) {
                            arg = ((Double) arg).intValue();
                        } else if (arg instanceof Float) {
                            arg = ((Float) arg).intValue();
                        } else {
                            arg = Integer.parseInt("" + arg);
                        }
                    } else if (clazz == doubleClass) {
                        //处理 double 类型
                        if (!(arg instanceof Double)) {
                            arg = Double.parseDouble("" + arg);
                        }
                    } else if (clazz == stringClass) {
                        //转字符串
                        arg = "" + arg;
                    } else if (clazz == bitmapClass) {
                        //转 bitmap
                        byte[] data = Base64.decode(arg.toString(), Base64.DEFAULT);
                        arg = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else if (clazz == byteArrayClass) {
                        //转 byte[]
                        arg = JsonUtils.toBytes(arg.toString());
                    } else if (clazz == bmpTypeClass) {
                        //BmpType
                        if ("Dithering".equals(arg)) {
                            arg = BitmapToByteData.BmpType.Dithering;
                        } else if ("Grey".equals(arg)) {
                            arg = BitmapToByteData.BmpType.Grey;
                        } else {
                            arg = BitmapToByteData.BmpType.Threshold;
                        }
                    } else if (clazz == alignTypeClass) {
                        //AlignType
                        if ("Center".equals(arg)) {
                            arg = BitmapToByteData.AlignType.Center;
                        } else if ("Right".equals(arg)) {
                            arg = BitmapToByteData.AlignType.Right;
                        } else {
                            arg = BitmapToByteData.AlignType.Left;
                        }
                    } else {
                        // Other parameter types are not converted; cast only checks the value and
                        // throws ClassCastException when the type does not fit.
                        arg = clazz.cast(arg);
                    }
                    //使用转型后的参数
                    cmdItem.arg[p] = arg;
                } catch (Exception e) {
                    // arg still holds the value before conversion, because each branch assigns it
                    // only after its conversion succeeds.
                    e.printStackTrace();
                    PluginResults.send(1, cmdItem.cmd + " 指令的参数 " + arg + " 转换为 " + clazz + " 出错", callback);
                    return;
                }
            }
            try {
                //调用指令方法，获取指令的结果字节数据
                if (clazzs.length > 0) {
                    // The command methods are invoked as static methods (null target), and each
                    // must return the byte array for that command.
                    dataList.add((byte[]) method.invoke(null, cmdItem.arg));
                } else {
                    // Zero-parameter methods are invoked without arguments, since cmdItem.arg may
                    // be null here.
                    dataList.add((byte[]) method.invoke(null));
                }
            } catch (Exception e) {
                // Reflection failures, including exceptions thrown inside the command method, stop
                // the batch before anything is sent.
                e.printStackTrace();
                PluginResults.send(1, cmdItem.cmd + " 指令执行出错：" + e.getLocalizedMessage(), callback);
                return;
            }
        }
        // All commands are sent in one batch, in request order.
        sendData(dataList, callback);
    }

    /**
     * 发送数据
     *
     * @param dataList 数据
     * @param callback 回调
     */
    private void sendData(final List<byte[]> dataList, CallbackContext callback) {
        // The list is already built, so processDataBeforeSend just hands it to the binder. The
        // reply comes through a task callback that leaves the connected flag unchanged.
        binder.WriteSendData(createTaskCallback(callback, false), new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                return dataList;
            }
        });
    }

    /**
     * 报告服务事件
     *
     * @param message      事件
     * @param initCallback 没有监听时使用的 init 回调
     */
    private void sendServiceEvent(String message, CallbackContext initCallback) {
        // A set listener gets the event as code 1 with the same trailing true flag setListener
        // used. Without a listener, the event goes to the init callback.
        if (callback != null) {
            PluginResults.send(1, message, callback, true);
        } else {
            PluginResults.send(1, message, initCallback);
        }
    }

    /**
     * 没有成功初始化
     *
     * @param callback 回调
     * @return 未初始化时返回 true
     */
    private boolean failIfNotInitialized(CallbackContext callback) {
        // Code 2 marks a missing setup step, the same code used for no connection and for failed
        // tasks.
        if (binder == null) {
            PluginResults.send(2, "没有成功调用 init 初始化", callback);
            return true;
        }
        return false;
    }

    /**
     * 没有成功连接设备
     *
     * @param callback 回调
     * @return 未连接时返回 true
     */
    private boolean failIfNotConnected(CallbackContext callback) {
        // Only the local flag is checked; the device itself is not queried.
        if (connected) {
            return false;
        }
        PluginResults.send(2, "没有成功连接设备", callback);
        return true;
    }

    /**
     * 创建任务回调
     *
     * @param callback      回调
     * @param markConnected 成功时是否标记为已连接
     * @return 任务回调
     */
    private TaskCallback createTaskCallback(final CallbackContext callback, final boolean markConnected) {
        return new TaskCallback() {
            @Override
            public void OnSucceed() {
                // Only the three connect calls pass true; for every other task, success leaves the
                // flag as it was.
                if (markConnected) {
                    connected = true;
                }
                PluginResults.send(0, "", callback);
            }

            @Override
            public void OnFailed() {
                // Failures carry only the fixed message "failed", with no further detail from the
                // binder.
                PluginResults.send(2, "failed", callback);
            }
        };
    }
}
