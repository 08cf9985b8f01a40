/*
 * Stand-in for the Bluetooth LE wheel adapter that the app talks to, which can't be had here. It
 * lives in Robolectric's Bluetooth shadows: it advertises to the app's scan, accepts its GATT
 * connection with the fff0 service, reads each command frame that the app writes to fff2, and
 * answers on fff1 from state of its own, in the app's frame layout: command, length (data bytes +
 * 1), data, checksum (the low byte of the sum of all bytes + 0xAA + 0x55). The firmware frames 10
 * and 11 carry no length byte. Used by the tests and the start command, not by the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AdapterDevice {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Flash pages erased for a firmware update. */
    private static final int FLASH_PAGES = 64;

    public final String address;
    private final BluetoothDevice device;

    /** Firmware version, sent as its digits: "13" goes out as the byte 0x13. */
    public volatile String firmwareVersion = "13";
    /** Mode, force feedback, steering range, language, dead zone, then five reserved bytes. */
    public final int[] settings = {2, 128, 128, 0, 128, 0, 0, 0, 0, 0};
    /** The 27 remap bytes, nine a packet: slot i maps to key remap[i], 0 for none. */
    public final int[] remap = new int[27];
    /** Seven bytes of wheel input: three button bytes, one spare, three analog bytes (0x80 at rest). */
    public volatile String wheelData = "00000080808080";
    public volatile boolean refuseSave = false;
    public volatile boolean answering = true;
    /** Every frame received, in hex. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private int fwPackets;
    private String[] fwData;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public AdapterDevice(String address, String name) {
        this.address = address;
        for (int i = 0; i < 8; i++) remap[i] = i + 1;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    /** Answers the app's running scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback app = shadow.getGattCallback();
        this.gatt = gatt;
        this.app = app;
        this.notify = notify;
        // The shadow hands every write to the callback: the device reads the frame there first.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                String reply = answer(hex(characteristic.getValue()));
                if (reply != null && answering) {
                    synchronized (notify) {
                        notify.setValue(bytes(reply));
                        app.onCharacteristicChanged(g, notify);
                    }
                }
            }
        });
        shadow.notifyConnection(address);
    }

    /** Sends these bytes, in hex, as one notification: a frame, a piece of one, or several. */
    public void send(String hex) {
        synchronized (notify) {
            notify.setValue(bytes(hex));
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    /** The commands received in order, repeats of one command in a row counted once; 17 and 18 with their packet number. */
    public List<String> commands() {
        List<String> commands = new ArrayList<>();
        synchronized (received) {
            for (String frame : received) {
                String command = frame.substring(0, 2);
                if ((command.equals("17") || command.equals("18")) && frame.length() >= 6) command += frame.substring(4, 6);
                if (commands.isEmpty() || !commands.get(commands.size() - 1).equals(command)) commands.add(command);
            }
        }
        return commands;
    }

    /** The reply frame to one frame, or null for none. */
    synchronized String answer(String frame) {
        received.add(frame);
        if (frame.length() < 4) return null;
        int cmd = Integer.parseInt(frame.substring(0, 2), 16);
        String body = frame.substring(0, frame.length() - 2);
        if (!checksum(body).equals(frame.substring(frame.length() - 2))) return null;
        if (cmd == 0x10) {
            // packet count (2 bytes), byte count (4 bytes)
            fwPackets = Integer.parseInt(frame.substring(2, 6), 16);
            fwData = new String[fwPackets];
            return reply(0x10, String.format("%02X", FLASH_PAGES));
        }
        if (cmd == 0x11) {
            int index = Integer.parseInt(frame.substring(2, 6), 16);
            if (fwData == null || index >= fwPackets) return null;
            fwData[index] = frame.substring(6, frame.length() - 2);
            for (String packet : fwData) {
                if (packet == null) return null;
            }
            return reply(0x11, "0001");
        }
        String data = body.substring(4);
        switch (cmd) {
            case 0x01:
                return reply(cmd, data);
            case 0x02:
                return reply(cmd, firmwareVersion);
            case 0x03:
                // status: a controller of the mode's console plugged in; no config hot key
                return reply(cmd, String.format("%02XFF", (1 << 3) | 1));
            case 0x12:
                return reply(cmd, codeChecksum());
            case 0x14:
                if (refuseSave) return reply(cmd, "FF");
                for (int i = 0; i < settings.length; i++) settings[i] = byteAt(data, i);
                return reply(cmd, "01");
            case 0x15:
                return reply(cmd, join(settings, 0, settings.length));
            case 0x16:
                return reply(cmd, wheelData);
            case 0x17: {
                int packet = byteAt(data, 0);
                if (refuseSave || packet < 1 || packet > 3) return reply(cmd, "FF");
                for (int i = 0; i < 9; i++) remap[(packet - 1) * 9 + i] = byteAt(data, i + 1);
                return reply(cmd, String.format("%02X", packet));
            }
            case 0x18: {
                int packet = byteAt(data, 0);
                if (packet < 1 || packet > 3) return reply(cmd, "FF");
                return reply(cmd, String.format("%02X", packet) + join(remap, (packet - 1) * 9, 9));
            }
            default:
                return null;
        }
    }

    /**
     * The device's own check of a received firmware: the sum of all its bytes, each weighted by
     * its position within its 16-byte packet plus one, as four hex digits.
     */
    public synchronized String codeChecksum() {
        int sum = 0;
        if (fwData != null) {
            for (String packet : fwData) {
                for (int i = 0; packet != null && i < packet.length() / 2; i++) {
                    sum += byteAt(packet, i) * (i + 1);
                }
            }
        }
        return String.format("%04X", sum & 0xFFFF);
    }

    /** A frame in the device's layout: command, length, data, checksum. */
    public static String reply(int cmd, String data) {
        String body = String.format("%02X%02X", cmd, data.length() / 2 + 1) + data;
        return body + checksum(body);
    }

    private static String checksum(String hex) {
        int sum = 0xAA + 0x55;
        for (int i = 0; i < hex.length() / 2; i++) sum += byteAt(hex, i);
        return String.format("%02X", sum & 0xFF);
    }

    private static int byteAt(String hex, int index) {
        return Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
    }

    private static String join(int[] values, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++) sb.append(String.format("%02X", values[i] & 0xFF));
        return sb.toString();
    }

    private static String hex(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) value[i] = (byte) byteAt(hex, i);
        return value;
    }
}
