/* Stand-in for Capacitor's Android bridge (@capacitor/android), which cannot be built here: only the members this app calls. */
package com.getcapacitor;

/** One web-layer call: its options in, and the answer the web layer gets back. */
public class PluginCall {
    private final JSObject options;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name, String defaultValue) {
        return options.has(name) ? options.optString(name) : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        return options.has(name) ? options.optInt(name) : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        return options.has(name) ? options.optDouble(name) : defaultValue;
    }

    public Long getLong(String name) {
        return options.has(name) ? options.optLong(name) : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    public void reject(String message, Exception e) {
        // The exception is dropped here; Capacitor's reject passes it on with the error.
        reject(message);
    }

    /** The resolved data, or null if the call was not resolved. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection message, or null if the call was not rejected. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
