package net.posprinter.posprinterface;

import java.util.List;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): gives the data of a write when
 * the write runs.
 */
public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
