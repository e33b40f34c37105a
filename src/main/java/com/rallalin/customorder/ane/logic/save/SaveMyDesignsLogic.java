/*
 * Saves a user's design: uploads its images to a storage bucket, writes the resulting URLs into
 * the design JSON and sends a signed POST to the REST API under the user's uuid. proc drives the
 * flow and returns an int status, leaving either the response body or an error message on the base
 * class for the caller. uploadImages returns URLs in a fixed order, images 1, 2, 3, 7, then 4, 5,
 * 6 unless sunGlassFlag is 1, and proc reads them back by that same index. validation checks the
 * same fields that uploadImages reads with getString.
 */
package com.rallalin.customorder.ane.logic.save;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.aws.S3Manager;
import com.rallalin.customorder.ane.common.httpclient.SDKHttpClient;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * マイデザインの保存
 * 
 */
public class SaveMyDesignsLogic extends CommonLogic {

    public int proc(String param) {
        try {
            String uuid = this.getUuid();

            AppConf appConf = this.getAppConf();

            JSONObject obj = new JSONObject(param);

            // 画像のアップロード
            List<String> imageUrls = uploadImages(obj, appConf.getAppId(), appConf.getAppKey(), uuid);

            int rc = 0;
            // An empty list covers a missing sku, a failed connection or any failed upload; all
            // are reported as a network error with the save message.
            if (imageUrls.isEmpty()) {
                // 画像のアップロードに失敗
                rc = STATUSCODE_ERROR_NETWORK;
                this.setMessage(PlistUtil.getString("message.saveMyDesigns.error"));
                return rc;
            }

            // getString throws when myDesignId is missing, which lands in the catch and returns
            // STATUSCODE_FAIL.
            String endPoint = "/users/"
                    + uuid
                    + "/mydesigns/"
                    + obj.getString("myDesignId");

            SDKHttpClient client = new SDKHttpClient();
            client.setSReqMethod("POST");
            client.setSUrl(SDKHttpClient.getRestApiDomain() + endPoint);

            // This one timestamp is used both in the request signature and in the request headers.
            String timestamp = this.createTimestamp();

            // 画像URLをセット
            JSONObject myDesign = obj.getJSONObject("myDesign");
            // Index 3 holds image 7 because uploadImages adds it fourth; with sunGlassFlag 1 the
            // list has only four entries, so indices 4 to 6 are read only in the other branch.
            myDesign.put("myDesignImage1Url", imageUrls.get(0));
            myDesign.put("myDesignImage2Url", imageUrls.get(1));
            myDesign.put("myDesignImage3Url", imageUrls.get(2));
            myDesign.put("myDesignImage7Url", imageUrls.get(3));
            if (myDesign.optInt("sunGlassFlag", 0) != 1) {
                myDesign.put("myDesignImage4Url", imageUrls.get(4));
                myDesign.put("myDesignImage5Url", imageUrls.get(5));
                myDesign.put("myDesignImage6Url", imageUrls.get(6));
            } else {
                // With org.json, putting null removes the key, so images 4 to 6 are dropped from
                // the design rather than sent.
                myDesign.put("myDesignImage4Url", null);
                myDesign.put("myDesignImage5Url", null);
                myDesign.put("myDesignImage6Url", null);
            }

            // API送信用リクエストの作成
            JSONObject req = new JSONObject();
            // Only the myDesign object, now carrying the URLs, is sent; myDesignId travels in the
            // path instead.
            req.put("myDesign", myDesign);

            String jsonStr = req.toString();

            // The signature covers the exact body string that setSBody sends below, so jsonStr
            // must stay unchanged between the two calls.
            String reqSignature = SDKSign.signRequest(
                    "POST",
                    SDKHttpClient.getRestApiFqdn(),
                    endPoint,
                    timestamp,
                    "application/json",
                    jsonStr,
                    appConf.getAppId(),
                    appConf.getAppKey());

            client.addMapRequestHttpHeaders(appConf.getAppId(), timestamp, reqSignature, uuid);
            client.setSBody(jsonStr);

            rc = client.procCallOut();

            // On success the response signature is checked over status, body and headers; a
            // mismatch becomes STATUSCODE_FAIL and the body is not stored.
            if (this.getStatus(rc) == STATUSCODE_SUCCESS) {
                if (!checkResponseSignature(
                        Integer.toString(rc),
                        client.getSResBody(),
                        client.getMapResponseHttpHeaders(),
                        appConf.getAppId(),
                        appConf.getAppKey())) {

                    SDKLogger.error(PlistUtil.getString("message.common.signatureNotEqual"));
                    this.setMessage(PlistUtil.getString("message.saveMyDesigns.error"));

                    rc = STATUSCODE_FAIL;
                    return rc;
                } else {
                    this.setJsonStr(client.getSResBody());
                }
            } else {
                // Non-success bodies are stored as well so the caller can read the API's error,
                // and the raw code is returned.
                this.setJsonStr(client.getSResBody());
            }
            return rc;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            this.setMessage(PlistUtil.getString("message.saveMyDesigns.error"));
            return STATUSCODE_FAIL;
        }
    }

    /**
     * マイデザイン画像をアップロードする
     * @param param
     * @param appId
     * @param appKey
     * @param uuid
     * @return
     */
    private List<String> uploadImages(
            JSONObject param, 
            String appId, 
            String appKey, 
            String uuid) throws Exception {

        JSONObject myDesign = param.getJSONObject("myDesign");
        // getString throws for a missing key, so a design lacking a required path fails in proc's
        // catch rather than as an empty list.
        String myDesignImage1Path = myDesign.getString("myDesignImage1Path");
        String myDesignImage2Path = myDesign.getString("myDesignImage2Path");
        String myDesignImage3Path = myDesign.getString("myDesignImage3Path");
        String myDesignImage7Path = myDesign.getString("myDesignImage7Path");

        String myDesignImage4Path = "";
        String myDesignImage5Path = "";
        String myDesignImage6Path = "";
        // Images 4 to 6 are required only when sunGlassFlag is not 1; a missing flag counts as 0.
        if (myDesign.optInt("sunGlassFlag", 0) != 1) {
            myDesignImage4Path = myDesign.getString("myDesignImage4Path");
            myDesignImage5Path = myDesign.getString("myDesignImage5Path");
            myDesignImage6Path = myDesign.getString("myDesignImage6Path");
        }

        // This check runs after the paths are read, so a missing path key throws before a missing
        // sku is noticed.
        if (!myDesign.has("sku")) {
            return Collections.emptyList();
        }

        List<String> imagePaths = new ArrayList<String>();
        imagePaths.add(myDesignImage1Path);
        imagePaths.add(myDesignImage2Path);
        imagePaths.add(myDesignImage3Path);
        imagePaths.add(myDesignImage7Path);
        // Example: flag 0 gives seven paths ordered 1, 2, 3, 7, 4, 5, 6; flag 1 gives four.
        if (myDesign.optInt("sunGlassFlag", 0) != 1) {
            imagePaths.add(myDesignImage4Path);
            imagePaths.add(myDesignImage5Path);
            imagePaths.add(myDesignImage6Path);
        }

        S3Manager manager = new S3Manager();
        if (!manager.connectS3(appId, appKey, uuid)) {
            return Collections.emptyList();
        }

        // The folder is the uuid's SHA-256 hash, then mydesigns, then a timestamp, e.g.
        // <hash>/mydesigns/<folder>/name.png; only the file name of each local path is kept.
        String s3RootPath = String.format(
                "%s/%s/%s", 
                SDKSign.hashSha256(uuid), 
                "mydesigns",
                createFolderNameTimestamp());
        String s3bucket = PlistUtil.getString("bucket.mydesign");

        List<String> imageUrls = new ArrayList<String>();
        for (String filePath : imagePaths) {
            // An empty path keeps its slot as an empty URL, so later indices still line up with
            // proc's reads.
            if (filePath.isEmpty()) {
                imageUrls.add(filePath);
                continue;
            }
            File file = new File(filePath);
            String s3FilePath = String.format("%s/%s", s3RootPath, file.getName());
            if (!manager.uploadFile(s3bucket, s3FilePath, file)) {
                // 1枚でもアップロード失敗したら、中止
                imageUrls = Collections.emptyList();
                break;
            } else {
                String url = manager.getURL(s3bucket, s3FilePath);
                imageUrls.add(url);
            }
        }

        return imageUrls;
    }

    /**
     * Field checks run only when the myDesign object check adds no message, and images 4 to 6
     * follow the same sunGlassFlag rule as uploadImages.
     */
    public Map<String, String> validation(JSONObject param) throws Exception {
        Map<String, String> messages = new HashMap<String, String>();
        this.validationObject("myDesign", param, messages, null);

        if (messages.isEmpty()) {
            JSONObject myDesign = new JSONObject();
            try {
                // If the lookup fails, the error is logged and an empty object is used, so the
                // string checks below still run.
                myDesign = param.getJSONObject("myDesign");
            } catch (Exception e) {
                SDKLogger.error(e.getMessage(), e);
            }

            this.validationString("sku", myDesign, messages, "myDesign");

            this.validationString("myDesignImage1Path", myDesign, messages, "myDesign");
            this.validationString("myDesignImage2Path", myDesign, messages, "myDesign");
            this.validationString("myDesignImage3Path", myDesign, messages, "myDesign");
            this.validationString("myDesignImage7Path", myDesign, messages, "myDesign");
            if (myDesign.optInt("sunGlassFlag", 0) != 1) {
                this.validationString("myDesignImage4Path", myDesign, messages, "myDesign");
                this.validationString("myDesignImage5Path", myDesign, messages, "myDesign");
                this.validationString("myDesignImage6Path", myDesign, messages, "myDesign");
            }
        }

        return messages;
    }
}
