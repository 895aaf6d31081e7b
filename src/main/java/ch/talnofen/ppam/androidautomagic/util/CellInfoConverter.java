/*
 * Turns telephony CellInfo objects into ordered, String-keyed maps of plain values.
 * convertCellInfo tests the cell type in a chain that continues through helper methods guarded by
 * SDK level, so newer classes are only touched on platforms that have them. Each recognized branch
 * records a type name plus identity and signal-strength maps, built by reflection from the class's
 * public getters. addCommonInfo then adds the registered flag, a wall-clock timestamp and, from
 * API 28, the connection status.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CellInfoConverter {

    private static final Logger logger = Logger.getLogger(CellInfoConverter.class.getName());

    /**
     * Produces one map per entry, in the same order; an empty list gives an empty result.
     */
    public static List<Map<String, Object>> convertCellInfoList(List<CellInfo> cellInfoList) {
        List<Map<String, Object>> cellInfoMaps = new ArrayList<>();
        for (CellInfo cellInfo : cellInfoList) {
            cellInfoMaps.add(convertCellInfo(cellInfo));
        }
        return cellInfoMaps;
    }

    public static Map<String, Object> convertCellInfo(CellInfo cellInfo) {
        LinkedHashMap<String, Object> cellInfoMap = new LinkedHashMap<>();
        if (cellInfo instanceof CellInfoCdma) {
            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
            cellInfoMap.put("type", "CDMA");
            cellInfoMap.put("identity", readGetterValues(CellIdentityCdma.class, cellInfoCdma.getCellIdentity()));
            cellInfoMap.put("signalStrength", readGetterValues(CellSignalStrengthCdma.class, cellInfoCdma.getCellSignalStrength()));
        } else if (cellInfo instanceof CellInfoGsm) {
            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
            cellInfoMap.put("type", "GSM");
            cellInfoMap.put("identity", readGetterValues(CellIdentityGsm.class, cellInfoGsm.getCellIdentity()));
            cellInfoMap.put("signalStrength", readGetterValues(CellSignalStrengthGsm.class, cellInfoGsm.getCellSignalStrength()));
        } else if (cellInfo instanceof CellInfoLte) {
            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
            cellInfoMap.put("type", "LTE");
            cellInfoMap.put("identity", readGetterValues(CellIdentityLte.class, cellInfoLte.getCellIdentity()));
            cellInfoMap.put("signalStrength", readGetterValues(CellSignalStrengthLte.class, cellInfoLte.getCellSignalStrength()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            addWcdmaInfo(cellInfo, cellInfoMap);
        }

        // This check has to run before addCommonInfo, which adds keys to the map. An empty map
        // here means no branch recognized the cell type; such a cell still gets the common keys.
        if (cellInfoMap.isEmpty() && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Unsupported cell type: " + cellInfo.getClass().getSimpleName());
        }

        addCommonInfo(cellInfoMap, cellInfo);
        return cellInfoMap;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void addWcdmaInfo(CellInfo cellInfo, LinkedHashMap<String, Object> cellInfoMap) {
        if (cellInfo instanceof CellInfoWcdma) {
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
            cellInfoMap.put("type", "WCDMA");
            // Putting registered right after type fixes its position in the LinkedHashMap.
            // addCommonInfo later overwrites it with the same isRegistered() value without moving
            // it. For CDMA, GSM and LTE the key is first added there, after signalStrength.
            cellInfoMap.put("registered", cellInfoWcdma.isRegistered());
            cellInfoMap.put("identity", readGetterValues(CellIdentityWcdma.class, cellInfoWcdma.getCellIdentity()));
            cellInfoMap.put("signalStrength", readGetterValues(CellSignalStrengthWcdma.class, cellInfoWcdma.getCellSignalStrength()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // CellInfoNr and CellInfoTdscdma was introduced in API 29
            addNrAndTdscdmaInfo(cellInfo, cellInfoMap);
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static void addNrAndTdscdmaInfo(CellInfo cellInfo, LinkedHashMap<String, Object> cellInfoMap) {
        if (cellInfo instanceof CellInfoNr) {
            CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
            cellInfoMap.put("type", "NR");
            cellInfoMap.put("registered", cellInfoNr.isRegistered());
            cellInfoMap.put("identity", readGetterValues(CellIdentityNr.class, cellInfoNr.getCellIdentity()));
            cellInfoMap.put("signalStrength", readGetterValues(CellSignalStrengthNr.class, cellInfoNr.getCellSignalStrength()));
        } else if (cellInfo instanceof CellInfoTdscdma) {
            CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) cellInfo;
            cellInfoMap.put("type", "TDSCDMA");
            cellInfoMap.put("registered", cellInfoTdscdma.isRegistered());
            cellInfoMap.put("identity", readGetterValues(CellIdentityTdscdma.class, cellInfoTdscdma.getCellIdentity()));
            cellInfoMap.put("signalStrength", readGetterValues(CellSignalStrengthTdscdma.class, cellInfoTdscdma.getCellSignalStrength()));
        }
    }

    private static void addCommonInfo(LinkedHashMap<String, Object> cellInfoMap, CellInfo cellInfo) {
        cellInfoMap.put("registered", cellInfo.isRegistered());
        // getTimeStamp is in nanoseconds since boot. Subtracting elapsedRealtime from the current
        // wall time gives the boot instant, and adding the stamp in milliseconds gives wall-clock
        // milliseconds. Example: now 1,000,000 ms, 400,000 ms since boot and a stamp of
        // 350,000,000,000 ns give 1,000,000 - 400,000 + 350,000 = 950,000.
        long timestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime() +
                cellInfo.getTimeStamp() / 1000000L;
        cellInfoMap.put("timestamp", timestamp);
        // getCellConnectionStatus exists from API 28; on older versions the cellConnectionStatus
        // key is simply omitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            addConnectionStatus(cellInfoMap, cellInfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private static void addConnectionStatus(LinkedHashMap<String, Object> cellInfoMap, CellInfo cellInfo) {
        String cellConnectionStatus;
        switch (cellInfo.getCellConnectionStatus()) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                cellConnectionStatus = "PRIMARY_SERVING";
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                cellConnectionStatus = "SECONDARY_SERVING";
                break;
            case CellInfo.CONNECTION_NONE:
                cellConnectionStatus = "NONE";
                break;
            // Any status value not listed above is reported as UNKNOWN, the same as
            // CONNECTION_UNKNOWN.
            case CellInfo.CONNECTION_UNKNOWN:
            default:
                cellConnectionStatus = "UNKNOWN";
                break;
        }
        cellInfoMap.put("cellConnectionStatus", cellConnectionStatus);
    }

    /**
     * Builds a property map from the public get-prefixed methods declared directly on clazz,
     * excluding inherited ones, by invoking each on value. getDeclaredMethods returns methods in
     * no defined order, so the key order may differ between devices or runs.
     */
    private static Map<String, Object> readGetterValues(Class<?> clazz, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Method method : clazz.getDeclaredMethods()) {
            String methodName = method.getName();
            if (methodName.startsWith("get") && Modifier.isPublic(method.getModifiers()) && method.getReturnType() != Void.class) {
                // Any failure, such as a getter that takes arguments or a null value object,
                // leaves that property out instead of aborting the whole map.
                try {
                    String propertyName = methodName.substring(3);
                    // The get prefix is dropped and the next letter lowercased, so getMccString
                    // becomes mccString. A method named just get makes substring throw, and the
                    // catch skips it.
                    propertyName = propertyName.substring(0, 1).toLowerCase() + propertyName.substring(1);
                    Object propertyValue = method.invoke(value);
                    // Integer.MAX_VALUE and Long.MAX_VALUE are the values the telephony getters
                    // use for unavailable fields, so they are stored as null.
                    if (propertyValue instanceof Integer && (Integer) propertyValue == Integer.MAX_VALUE) {
                        propertyValue = null;
                    }
                    if (propertyValue instanceof Long && (Long) propertyValue == Long.MAX_VALUE) {
                        propertyValue = null;
                    }
                    result.put(propertyName, propertyValue);
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

}
