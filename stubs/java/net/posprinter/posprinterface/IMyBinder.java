package net.posprinter.posprinterface;

import android.content.Context;

import net.posprinter.utils.PosPrinterDev;

import java.util.List;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): the printer service's binder.
 * One port is open at a time.
 */
public interface IMyBinder {
    void ConnectNetPort(String ip, int port, TaskCallback callback);

    void ConnectBtPort(String address, TaskCallback callback);

    void ConnectUsbPort(Context context, String address, TaskCallback callback);

    void CheckLinkedState(TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void DisconnetNetPort(TaskCallback callback);

    void Write(byte[] data, TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData data);

    void writeDataByUSB(TaskCallback callback, ProcessData data);

    /** The bonded Bluetooth devices, each as its name, a line break and its address. */
    List<String> getBtAvailableDevice();

    List<String> OnDiscovery(PosPrinterDev.PortType type, Context context);
}
