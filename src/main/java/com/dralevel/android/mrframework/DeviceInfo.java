/*
 * Holds what an advert decoded to, and toBundle exports it as one flat Bundle of settings and
 * fixed fields. The constructor copies the arrays and the bundle, and toBundle copies them again.
 * Changes made to those arrays or bundles by the caller or by a bundle reader therefore never
 * reach the stored state.
 */
package com.dralevel.android.mrframework;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What a reader's advert tells: its family ("advVerCode"), serial number, server GUID and the
 * settings that decide whether to identify at it. Unset settings stay out of the bundle.
 */
public final class DeviceInfo {
    private final BluetoothDevice bluetoothDevice;
    private final int advVerCode;
    private final byte[] serialNumber;
    private final byte[] serverGuid;
    private final Bundle settings;

    /**
     * @param settings the integer settings, under the keys the identification reads
     *                 ("accessPolicy", "properties", "requiredDistance", "requiredRSSI",
     *                 "normalizedRSSI")
     */
    public DeviceInfo(@NonNull BluetoothDevice bluetoothDevice, int advVerCode, @NonNull byte[] serialNumber,
                      @NonNull byte[] serverGuid, @NonNull Bundle settings) {
        this.bluetoothDevice = bluetoothDevice;
        this.advVerCode = advVerCode;
        this.serialNumber = serialNumber.clone();
        this.serverGuid = serverGuid.clone();
        // Because the bundle is copied, keys the caller adds later do not appear here.
        this.settings = new Bundle(settings);
    }

    @Nullable
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getAdvVerCode() {
        return advVerCode;
    }

    /** A new bundle on each call; "infoSource" 0 marks a Bluetooth advert. */
    @NonNull
    public Bundle toBundle() {
        // Settings go in first, so a setting stored under one of the fixed keys below is replaced
        // by the fixed value.
        Bundle bundle = new Bundle(settings);
        bundle.putInt("infoSource", 0);
        bundle.putInt("advVerCode", advVerCode);
        // The arrays are cloned again, so a bundle reader cannot change this object's serial or
        // GUID.
        bundle.putByteArray("serialNumber", serialNumber.clone());
        bundle.putByteArray("serverGUID", serverGuid.clone());
        bundle.putParcelable("bluetoothDevice", bluetoothDevice);
        return bundle;
    }
}
