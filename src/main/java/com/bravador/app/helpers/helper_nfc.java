package com.bravador.app.helpers;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import com.bravador.app.bluetooth.BLEtag;
import com.bravador.app.bluetooth.BLEtag_init;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads an NFC intent: the tag's id as upper-case hex of its id bytes (e.g. "04A1B2C3D4E5F6", the
 * form of the locations' tag_mac and the profiles' tag_token) and the readings in the payload of
 * the tag's first record, decoded by BLEtag_init.process_result.
 */
public class helper_nfc {
    Context context;

    public helper_nfc(Context context) {
        this.context = context;
    }

    public Map<String, String> get_nfc_payload(Intent intent) {
        Map<String, String> nfc_data = new HashMap<>();

        // Tag id
        byte[] id_bytes = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id_bytes == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) id_bytes = tag.getId();
        }
        StringBuilder tag_id = new StringBuilder();
        if (id_bytes != null) {
            for (byte id_byte : id_bytes) tag_id.append(String.format("%02X", id_byte));
        }
        nfc_data.put("tag_id", tag_id.toString());

        // Readings of the first record, empty when the tag has none
        nfc_data.put("payload_temperature", "");
        nfc_data.put("payload_humidity", "");
        nfc_data.put("payload_pressure", "");
        nfc_data.put("payload_voltage", "");
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null && messages.length > 0) {
            NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
            if (records.length > 0) {
                BLEtag readings = new BLEtag_init(context).process_result("NFC", records[0].getPayload(), "NFC");
                nfc_data.put("payload_temperature", String.valueOf(readings.getTemperature()));
                nfc_data.put("payload_humidity", String.valueOf(readings.getHumidity()));
                nfc_data.put("payload_pressure", String.valueOf(readings.getPressure()));
                nfc_data.put("payload_voltage", String.valueOf(readings.getVoltage()));
            }
        }

        return nfc_data;
    }
}
