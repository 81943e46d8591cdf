/*
 * Turns the update check response into an object; DataBean holds the three strings of a newer
 * release.
 */
package com.bralafen.manydollars.model.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update server's answer: {"data":{"version","updateMsg","downloadUrl"}}, data null when there is no newer release.
 */
public class UpdateDto {

    private DataBean data;

    public static UpdateDto fromJson(String json) throws JSONException {
        UpdateDto dto = new UpdateDto();
        // optJSONObject gives null both when data is missing and when it is JSON null, so either
        // case means no update rather than an error.
        JSONObject d = new JSONObject(json).optJSONObject("data");
        if (d != null) {
            // getString throws JSONException if any of the three keys is missing, so a partial
            // data object fails the whole parse.
            dto.data = new DataBean(d.getString("version"), d.getString("updateMsg"), d.getString("downloadUrl"));
        }
        return dto;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private final String version;
        private final String updateMsg;
        private final String downloadUrl;

        DataBean(String version, String updateMsg, String downloadUrl) {
            this.version = version;
            this.updateMsg = updateMsg;
            this.downloadUrl = downloadUrl;
        }

        public String getVersion() {
            return version;
        }

        public String getUpdateMsg() {
            return updateMsg;
        }

        // the package name for the Play Store link
        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
