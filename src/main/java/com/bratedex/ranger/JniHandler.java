package com.bratedex.ranger;

import org.json.JSONObject;

/**
 * Recibe los callbacks del codigo nativo y guarda el ultimo estado y evento.
 */
public class JniHandler {

    public static volatile String lastEvent = "";
    public static volatile String lastStatus = "";

    // Invocado desde el codigo nativo por nombre
    @SuppressWarnings("unused")
    private String Callback(String eventName, String jsonData) {
        try {
            // A null payload is parsed as {}, so lastEvent becomes eventName followed by a single
            // space.
            org.json.JSONObject j = new org.json.JSONObject(jsonData == null ? "{}" : jsonData);
            String status = j.optString("status", "");
            // An empty or missing status leaves the previous lastStatus in place.
            if (!status.isEmpty()) lastStatus = status;
            lastEvent = eventName + " " + j.optString("event", "");
        } catch (Throwable ignored) {}
        // respuesta fija sin error
        return "{\"err\":0,\"res\":\"\"}";
    }
}
