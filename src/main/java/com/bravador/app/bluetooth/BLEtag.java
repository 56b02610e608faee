package com.bravador.app.bluetooth;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

/**
 * Standard BLEtag Object
 */
public class BLEtag {

    /**
     * Holds one scanned tag: its identity from the scan, plus sensor readings where they could be
     * decoded.
     */
    private BluetoothDevice device;
    private String name;
    private String url;
    private String manufacturer;
    private int rssi;
    /**
     * Boxed, unlike the other readings. The three-argument constructor leaves it null, and
     * getTemperature then reads 0.
     */
    private Double temperature;
    private double humidity;
    private double pressure;
    private double voltage;
    private double accelX;
    private double accelY;
    private double accelZ;

    /**
     * much more detailed constructor - will be parsing tons of information to result in a full BLEtag object
     * @param device BluetoothDevice device
     * @param rssi int rssi
     * @param name String name
     * @param url String url
     * @param manufacturer String manufacturer
     * @param temperature double temperature
     * @param humidity double humidity
     * @param pressure double pressure
     * @param voltage double voltage
     * @param accelX double accelX
     * @param accelY double accelY
     * @param accelZ double accelZ
     */
    public BLEtag(BluetoothDevice device, int rssi, String name, String url, String manufacturer, double temperature, double humidity, double pressure, double voltage, double accelX, double accelY, double accelZ ) {
        this.device = device;
        this.rssi = rssi;
        this.name = name;
        this.url = url;
        this.manufacturer = manufacturer;
        this.temperature = temperature;
        this.humidity = humidity;
        this.pressure = pressure;
        this.voltage = voltage;
        this.accelX = accelX;
        this.accelY = accelY;
        this.accelZ = accelZ;
    }

    /**
     * device stays null here, so getMac, toString and toJSON throw on such an object.
     */
    public BLEtag(String url, String manufacturer, double temperature, double humidity, double pressure, double voltage, double accelX, double accelY, double accelZ ) {
        this.url = url;
        this.manufacturer = manufacturer;
        this.temperature = temperature;
        this.humidity = humidity;
        this.pressure = pressure;
        this.voltage = voltage;
        this.accelX = accelX;
        this.accelY = accelY;
        this.accelZ = accelZ;
    }


    /**
     * Identity only. The readings stay 0 and temperature stays null (read as 0).
     */
    public BLEtag(BluetoothDevice device, int rssi, String name) {
        this.device = device;
        this.rssi = rssi;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        // Requires a non-null device.
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public double getTemperature() {
        return temperature == null ? 0 : temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getVoltage() {
        return voltage;
    }

    public double getAccelX() {
        return accelX;
    }

    public double getAccelY() {
        return accelY;
    }

    public double getAccelZ() {
        return accelZ;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        // Requires a non-null device.
        return "BLEtag [device=" + device.getAddress() + ", name=" + name + ", url=" + url + ", manufacturer=" + manufacturer + ", rssi=" + rssi + ", temperature=" + temperature + ", humidity=" + humidity + ", pressure=" + pressure + ", voltage=" + voltage + ", accelX=" + accelX + ", accelY=" + accelY + ", accelZ=" + accelZ + "]";
    }

    public String toJSON() {
        // Each value is written as a JSON string. Numbers end up quoted, and a null name or url
        // becomes the text "null". Name and url come from the device and are escaped.
        return "{\"device\":\"" + device.getAddress() + "\",\"name\":" + JSONObject.quote(String.valueOf(name)) + ",\"url\":" + JSONObject.quote(String.valueOf(url)) + ",\"manufacturer\":\"" + manufacturer + "\",\"rssi\":\"" + rssi + "\",\"temperature\":\"" + temperature + "\",\"humidity\":\"" + humidity + "\",\"pressure\":\"" + pressure + "\",\"voltage\":\"" + voltage + "\",\"accelX\":\"" + accelX + "\",\"accelY\":\"" + accelY + "\",\"accelZ\":\"" + accelZ + "\"}";
    }
}
