// Stand-in for the vendor PDA barcode scanner API android.device.ScanDevice: there is no scanner here,
// so openScan() fails and no "scan.rcv.message" broadcast is ever sent.
package android.device;

public class ScanDevice {
    private int outScanMode, laserMode;

    public void setOutScanMode(int mode) { outScanMode = mode; }

    public void setScanLaserMode(int mode) { laserMode = mode; }

    public boolean openScan() { return false; }

    public void startScan() { }

    public void stopScan() { }

    public void closeScan() { }
}
