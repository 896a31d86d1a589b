package com.beldario.appid1716.activities;

import android.content.ContentValues;

import com.beldario.appid1716.database.DbManager;
import com.beldario.appid1716.database.UserTable;

import java.util.Random;

public abstract class UserPointActivity extends MapDownloadActivity {

    /**
     * Inserts one user point and returns the server id that was stored. An empty or null serverId
     * gets a random int id, which may be negative and is not checked for uniqueness. The name
     * falls back to the address, then to "". Null fields are stored as "". The table is created if
     * missing on every call, and the database is closed after the insert.
     */
    public String saveUserPoint(String serverId, String name,
                                 String address, String latitude, String longitude)
    {
        String storedServerId = serverId;
        final DbManager userTable = new UserTable(this);
        userTable.createTableIfNotExists();
        ContentValues cv = new ContentValues();
        if (storedServerId == null || storedServerId.equals("")) {
            Random r = new Random();
            int generatedId = r.nextInt();
            storedServerId = String.valueOf(generatedId);
            cv.put("server_id", storedServerId);
        } else {
            cv.put("server_id", storedServerId);
        }
        if (name == null || name.equals("")) {
            if (address != null) {
                cv.put("name", address);
            } else {
                cv.put("name", "");
            }
        } else {
            cv.put("name", name);
        }
        cv.put("country", "");
        cv.put("city", "");
        if (address != null) {
            cv.put("address", address);
        } else {
            cv.put("address", "");
        }
        cv.put("icon_url", "");
        if (latitude != null) {
            cv.put("latitude", latitude);
        } else {
            cv.put("latitude", "");
        }
        if (longitude != null) {
            cv.put("longitude", longitude);
        } else {
            cv.put("longitude", "");
        }
        cv.put("more_info_url", "");
        cv.put("favorite", 0);
        cv.put("user_point", 1);
        cv.put("description", "");
        userTable.insert(cv);
        userTable.closeDatabase();
        return storedServerId;
    }
}
