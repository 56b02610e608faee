package com.bravador.app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bravador.app.helpers.helper_parser;
import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.UUIDs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

/**
 * Decoded readings live in instance fields. Each process_result call starts them at 0, so a
 * reading that a payload does not carry comes back as 0.
 */
public class BLEtag_init {

    public double temperature;
    public double humidity;
    public double pressure;
    public double voltage;
    public double accelX;
    public double accelY;
    public double accelZ;

    public double[] data;

    /**
     * Static, so each new instance replaces the context for all instances.
     */
    protected static volatile Context context;

    public BLEtag_init(Context context) {
        this.context = context;
    }


    /**
     * First extracting the important data from bytes
     *
     * @param device         BluetoothDevice
     * @param rssi           rssi
     * @param scanRecordRaw: raw bytes
     * @return BLEtag object
     */
    public BLEtag scan_result(BluetoothDevice device, int rssi, byte[] scanRecordRaw) {

        ADPayloadParser adPayloadParser = ADPayloadParser.getInstance();
        List<ADStructure> structures = adPayloadParser.parse(scanRecordRaw);

        // This result is kept when no structure matches.
        BLEtag bletag = new BLEtag(device, rssi, device.getName());
        // Each matching structure replaces bletag, so the last match in the advertisement wins.
        for (ADStructure structure : structures) {

            String manufacturerVal = "";
            byte[] dataByteNew = null;
            String base64String = null;
            // Null names become empty, so the startsWith and equals checks below cannot throw.
            String device_name = device.getName() == null ? "" : device.getName();

            // Eddystone URL
            if (structure instanceof EddystoneURL) {
                EddystoneURL es = (EddystoneURL) structure;
                // The URL itself carries the data, Base64-encoded after the '#'.
                if (es.getURL().toString().startsWith("https://ruu.vi/#") || es.getURL().toString().startsWith("https://r/")) {
                    //RuuviTag Base64 data
                    base64String = es.getURL().toString();
                }
            }
            ///// manufacturer specific begin /////
            else if (structure instanceof ADManufacturerSpecific) {
                ADManufacturerSpecific specific = (ADManufacturerSpecific) structure;
                if (specific.getCompanyId() == 0x499) {
                    // Ruuvi company ID
                    manufacturerVal = "Ruuvi";
                    dataByteNew = specific.getData();
                } else if (specific.getCompanyId() == 0x4842) {
                    // THERMSMart company ID
                    manufacturerVal = "THERMSmart";
                    dataByteNew = specific.getData();

                } else if (specific.getCompanyId() == 0xffe1) {
                    // custom bravador company ID
                    manufacturerVal = "Bravador";
                    // The whole raw record is passed on, not just the manufacturer data. Offsets
                    // in process_result therefore count from the start of the record.
                    dataByteNew = scanRecordRaw;
                }
            }
            ///// manufacturer specific end /////

            else if (device_name.startsWith("P125 ") || device_name.startsWith("BT42 ")) {
                manufacturerVal = "Comark";
            } else if (device_name.equals("TLC750")) {
                manufacturerVal = "Ebro";
            } else if (structure instanceof UUIDs) {
                for (UUID uuid : ((UUIDs) structure).getUUIDs()) {
                    long msb = uuid.getMostSignificantBits();
                    String hex = Long.toHexString(msb);
                    // Long.toHexString drops leading zeros, so this matches a most-significant
                    // half of 0x0000ffe100001000. That is the 16-bit UUID 0xFFE1 expanded with the
                    // Bluetooth base UUID.
                    if (hex.equals("ffe100001000")) {
                        manufacturerVal = "Minew";
                        dataByteNew = scanRecordRaw;
                    }
                }
            }

            // Decodes only when a structure matched in this iteration.
            if (base64String != null || dataByteNew != null || !manufacturerVal.isEmpty()) {
                BLEtag result = process_result(base64String, dataByteNew, manufacturerVal);
                bletag = new BLEtag(device, rssi, device.getName(), result.getUrl(), manufacturerVal, result.getTemperature(), result.getHumidity(), result.getPressure(), result.getVoltage(), result.getAccelX(), result.getAccelY(), result.getAccelZ());
            }
        }

        return bletag;
    }

    /**
     * Analyzing the data corresponding to manufacturer
     *
     * @param base64String URL carrying Base64 data, or null
     * @param dataByteNew raw data bytes, or null
     * @param manufacturerVal manufacturer name
     * @return BLEtag with the decoded values
     */
    public BLEtag process_result(String base64String, byte[] dataByteNew, String manufacturerVal) {
        helper_parser parser = new helper_parser();
        temperature = humidity = pressure = voltage = accelX = accelY = accelZ = 0;

        //////////////////////////////
        //        RuuviTag data
        //////////////////////////////
        if ((base64String != null) && base64String.contains("#")) {
            //RuuviTag Base64 data
            dataByteNew = parseByteDataFromB64(base64String.split("#")[1]);

            // If the text after '#' does not decode, the readings stay 0.
            if (dataByteNew != null) {
                // Any version other than 1 selects the decoder's second format.
                parseRuuviTagDataFromBytes(dataByteNew, 2);
            }

        }

        //////////////////////////////
        //        NFC transfer data
        //////////////////////////////
        else if ((base64String != null) && (dataByteNew != null) && base64String.contains("NFC")) {
            if (dataByteNew.length > 5) {
                // Half-percent steps. For example, 0x64 (100) gives 50.0.
                humidity = (dataByteNew[1] & 0xFF) / 2.0f;
                // lower 7 bits hold the value, the top bit is the sign
                double temp = ((dataByteNew[2] & 0x7f) << 8) | (dataByteNew[3] & 0xFF);
                temperature = ((((dataByteNew[2] >> 7) & 1) == 0x1) ? (temp * -1) : temp) / 256;
                // For example, bytes 0x27,0x10 give 10000 + 50000 = 60000, which is 600.0.
                pressure = (((dataByteNew[4] & 0xFF) << 8) + (dataByteNew[5] & 0xFF) + 50000) / 100.0;

                temperature = round(temperature, 1);
                humidity = round(humidity, 1);
                pressure = round(pressure, 1);
                // Voltage and acceleration are not decoded in this branch, so they stay 0.
                voltage = round(voltage, 4);
                accelX = round(accelX, 4);
                accelY = round(accelY, 4);
                accelZ = round(accelZ, 4);
            }
        }
        //////////////////////////////
        //        THERMSmart data
        //////////////////////////////
        else if ((dataByteNew != null) && manufacturerVal.equals("THERMSmart")) {
            if (dataByteNew.length > 11) {
                // Swapped so that ByteBuffer's big-endian getShort reads the pair little-endian.
                // For example, [10]=0x34 and [11]=0x12 give 0x1234.
                byte[] byteValueLength = {dataByteNew[11], dataByteNew[10]};
                byte[] byteOffset = parser.hexStringToByteArray("3000");

                try {
                    temperature = round(((ByteBuffer.wrap(byteValueLength).getShort() - ByteBuffer.wrap(byteOffset).getShort()) / 20.0), 1);
                    // Voltage is a fixed value here and is not read from the bytes.
                    voltage = round(1.0, 4);
                } catch (Exception e) {
                    // nop
                }
            }
        }
        //////////////////////////////
        //        Ebro data
        //////////////////////////////
        else if ((dataByteNew != null) && manufacturerVal.equals("Ebro")) {
            if (dataByteNew.length > 15) {
                byte[] byteValueLength = {dataByteNew[15], dataByteNew[14]};
                float value = ByteBuffer.wrap(byteValueLength).getShort();
            }
        }
        //////////////////////////////
        //        Minew MS52 data
        //////////////////////////////
        else if ((dataByteNew != null) && manufacturerVal.equals("Minew")) {
            if (dataByteNew.length > 17) {
                // Read big-endian in 8.8 fixed point. For example, 0x1A,0x80 gives 6784 / 256 =
                // 26.5.
                byte[] byteValueLength = {dataByteNew[14], dataByteNew[15]};
                temperature = ByteBuffer.wrap(byteValueLength).getShort() / 256.0;
                if (temperature > 200f) {
                    temperature -= 256f;
                }
                byte[] byteValueLengthH = {dataByteNew[16], dataByteNew[17]};
                humidity = ByteBuffer.wrap(byteValueLengthH).getShort() / 256.0;
                if (humidity > 200f) {
                    humidity -= 256f;
                }
                temperature = round(temperature, 1);
                humidity = round(humidity, 1);
                // Fixed voltage. It is not read from the bytes.
                voltage = round(100.0, 4);
            }
        }
        //////////////////////////////
        // Bravador manufacturer data
        //////////////////////////////
        else if ((dataByteNew != null) && manufacturerVal.equals("Bravador")) {
            if (dataByteNew.length > 17) {
                // Little-endian, in hundredths. For example, [14]=0x0A and [15]=0x09 give 0x090A =
                // 2314, so 23.14, rounded to 23.1.
                byte[] byteValueLength = {dataByteNew[15], dataByteNew[14]};
                temperature = ByteBuffer.wrap(byteValueLength).getShort() / 100.0;
                byte[] byteValueLengthH = {dataByteNew[17], dataByteNew[16]};
                humidity = ByteBuffer.wrap(byteValueLengthH).getShort() / 100.0;
                // The byte is sign-extended, so raw values 0x80 to 0xFF come out negative and are
                // clamped to 0 below.
                voltage = dataByteNew[13];
                if (voltage <= 0f) {
                    voltage = 0f;
                }
                temperature = round(temperature, 1);
                humidity = round(humidity, 1);
                voltage = round(voltage, 4);
            }
        }

        //////////////////////////////
        //        Bravador data
        //////////////////////////////
        else if (dataByteNew != null && dataByteNew.length > 2) {
            // Signed byte as text. 0x06 gives "6" and 0xFA gives "-6". Each id selects its own key
            // below.
            String FctId = String.valueOf(dataByteNew[2]); // function id byte
            if (FctId.equals("6") && dataByteNew.length >= 10) {
                // initialises the key for ble_crypt.decrypt
                new ble_crypt("30313233343536373839414243444546");
                //encrypted data starts at byte index 3
                String hex = parser.bytesToHex(dataByteNew);
                // Two hex characters per byte, so dropping 6 and 14 characters removes 3 and 7
                // bytes. A 20-byte payload leaves 10 bytes to decrypt; a 10-byte one leaves none.
                String encrypted = hex.substring(6, hex.length() - 14); // bytes between the 3-byte header and the trailing 7 bytes
                try {
                    byte[] secret = ble_crypt.decrypt(encrypted);
                    String header = hex.substring(0, 6);
                    String decrypted = parser.bytesToHex(secret);
                    String tail = hex.substring(hex.length() - 14, hex.length());
                    String finalFMD = header + decrypted + tail;
                    // The decrypted middle goes back between the untouched header and tail. If
                    // decrypt throws, the encrypted bytes are parsed below as they are.
                    dataByteNew = parser.hexToBytes(finalFMD);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (FctId.equals("-6") && dataByteNew.length >= 10) {
                // initialises the key for ble_crypt.decrypt
                new ble_crypt("05FEA91A96FC02F564D0D36042F37996");
                //encrypted data starts at byte index 3
                String hex = parser.bytesToHex(dataByteNew);
                String encrypted = hex.substring(6, hex.length() - 14); // bytes between the 3-byte header and the trailing 7 bytes
                try {
                    byte[] secret = ble_crypt.decrypt(encrypted);
                    String header = hex.substring(0, 6);
                    String decrypted = parser.bytesToHex(secret);
                    String tail = hex.substring(hex.length() - 14, hex.length());
                    String finalFMD = header + decrypted + tail;
                    dataByteNew = parser.hexToBytes(finalFMD);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Index 15 is read, so at least 16 bytes are needed.
            if (dataByteNew != null && dataByteNew.length > 15) {
                humidity = (dataByteNew[3] & 0xFF) / 2.0f;
                // lower 7 bits hold the integer part, the top bit is the sign
                temperature = (dataByteNew[4] & 0x7f) + dataByteNew[5] / 100f;

                // check signed bit
                if (((dataByteNew[4] >> 7) & 1) == 0x1) {
                    temperature *= -1;
                }

                // For example, [6]=0xC3 and [7]=0x50 give 50000 + 50000 = 100000, which is 1000.0.
                pressure = (50000 + ((dataByteNew[6] & 0xFF) * 256) + (dataByteNew[7] & 0xFF)) / 100.0;
                // The high byte is signed, so the sign carries through. For example, 0xFC,0x18
                // gives -1000, which is -1.0.
                accelX = ((dataByteNew[8] << 8) | (dataByteNew[9] & 0xff)) / 1000f;
                accelY = ((dataByteNew[10] << 8) | (dataByteNew[11] & 0xff)) / 1000f;
                accelZ = ((dataByteNew[12] << 8) | (dataByteNew[13] & 0xff)) / 1000f;
                // For example, 0x0B,0xB8 gives 3000, which is 3.0.
                voltage = ((dataByteNew[14] & 0xFF) * 256 + (dataByteNew[15] & 0xFF)) / 1000f;

                temperature = round(temperature, 1);
                humidity = round(humidity, 1);
                pressure = round(pressure, 1);
                voltage = round(voltage, 4);
                accelX = round(accelX, 4);
                accelY = round(accelY, 4);
                accelZ = round(accelZ, 4);
            }
        }

        // url is the Base64 URL text, or null for byte payloads.
        return new BLEtag(base64String, manufacturerVal, temperature, humidity, pressure, voltage, accelX, accelY, accelZ);
    }

    /**
     * Tries to convert the B64 data to byte array
     *
     * @param value B64 String value
     * @return opt. bytedata
     */
    private byte[] parseByteDataFromB64(String value) {
        byte[] dataByte = null;
        try {
            // If decoding throws, or the payload is longer than 8 bytes (the loop writes past
            // data), the catch returns null.
            dataByte = base64.decode(value);
            int[] data = new int[8];
            for (int i = 0; i < dataByte.length; i++)
                data[i] = 0xFF & dataByte[i];
        } catch (Exception e) {
            // not valid data
            dataByte = null;
        }
        return dataByte;
    }

    /**
     * Decode raw data and store it to this instance
     *
     * @param data: byte data decoded from the URL
     * @param VERSION data format version
     */
    private void parseRuuviTagDataFromBytes(byte[] data, int VERSION) {
        double value;
        int[] unsignedData = new int[8];
        // Reads at most 8 bytes. Missing bytes stay 0.
        for (int i = 0; i < data.length && i < unsignedData.length; i++)
            unsignedData[i] = 0xFF & data[i];


        if (VERSION == 1) {
            // Version 1 is little-endian in [2..3] and leaves pressure as a raw sum.
            humidity = (unsignedData[1] & 0xFF) / 2.0f;
            // lower 7 bits hold the value, the top bit is the sign
            temperature = ((unsignedData[3] & 0x7f) << 8) | (unsignedData[2]);
            // check signed bit
            if (((unsignedData[3] >> 7) & 1) == 0x1) {
                temperature *= -1;
            }
            //Version 1: divide by 256.0 first
            temperature /= 256.0;

            value = unsignedData[5];
            value = unsignedData[4];

            pressure = (unsignedData[7] << 8) + unsignedData[6];
            // Returns before rounding and before data is set.
            return;

        } else {

            humidity = (unsignedData[1] & 0xFF) / 2.0f;
            // lower 7 bits hold the value, the top bit is the sign
            value = ((unsignedData[2] & 0x7f) << 8) | (unsignedData[3]);
            // check signed bit
            if (((unsignedData[2] >> 7) & 1) == 0x1) {
                value *= -1;
            }
            // RT4 divide by 256.0 last
            temperature = value;
            temperature /= 256.0;

            value = (unsignedData[4] << 8) + unsignedData[5];

            // For example, [4]=0xC3 and [5]=0x50 give (50000 + 50000) / 100 = 1000.0.
            pressure = (value + 50000) / 100.0;
        }

        temperature = round(temperature, 1);
        humidity = round(humidity, 1);
        pressure = round(pressure, 1);
        this.data = new double[]{temperature, humidity, pressure};
    }

    /**
     * round function to deal with float numbers
     *
     * @param value value to round
     * @param places number of decimal places
     * @return rounded value
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // BigDecimal(double) keeps the exact binary value, so 0.15, stored just below 0.15, rounds
        // to 0.1 at one place.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
