/*
 * Builds the BLE scan filter list by calling the four advert families' filter builders, each with
 * all-null arguments, and joining their results in order from Ver1 to Ver4. A new list is made on
 * every call, so a caller may change it without affecting later scans.
 */
package com.dralevel.android.accessframework;

import android.bluetooth.le.ScanFilter;

import advert.MrAdvVer1Filters;
import app.ble.advert.MrAdvVer2Filters;
import app.ble.advert.MrAdvVer3Filters;
import app.ble.advert.MrAdvVer4Filters;

import java.util.ArrayList;

/*
    Адвертайзинг-фильтры сканирования устройств.
 */
final class ScanFilterProvider {

    static ArrayList<ScanFilter> scanFilters() {

        ArrayList<ScanFilter> f = new ArrayList<>();

        f.addAll(MrAdvVer1Filters.buildFilters(null, null, null, null, null, null, null));

        f.addAll(MrAdvVer2Filters.buildFilters(null, null, null, null, null, null));

        f.addAll(MrAdvVer3Filters.buildFilters(null, null, null, null, null, null));

        f.addAll(MrAdvVer4Filters.buildFilters(null, null, null, null, null, null, null, null, null, null));

        return f;
    }
}
